/*
 * Holds the outcome of one permission request. It finishes once, with a granted flag, then runs
 * and clears its finish listeners. A listener added after finishing runs at once, so callers may
 * attach listeners at any time. The explanation flag can only be set before finishing.
 */
package jp.valdefen.common;

import java.util.ArrayList;

public class RuntimePermissionRequest {
	public interface OnFinishedListener {
		void onFinished(RuntimePermissionRequest request);
	}

	private ArrayList<OnFinishedListener> onFinishedListener = new ArrayList<>();

	private final Object syncObj = new Object();

	private boolean isFinished = false;
	private boolean isGranted = false;
	private boolean needExplanation = false;

	private String permission;

	/**
	 * Package-private, so code outside jp.valdefen.common cannot create requests.
	 */
	RuntimePermissionRequest(String permission) {
		this.permission = permission;
	}

	public boolean isFinished() {
		return isFinished;
	}

	public boolean isGranted() {
		return isGranted;
	}

	public boolean needExplanation() {
		return needExplanation;
	}

	public String getPermission() {
		return permission;
	}

	void shouldShowExplanation() {
		if (!isFinished) {
			needExplanation = true;
		}
	}

	public void addOnFinishedListener(OnFinishedListener listener) {
		synchronized (syncObj) {
			onFinishedListener.add(listener);
		}
		if (isFinished) this.onFinished();
	}

	/**
	 * Later calls are ignored, so the first outcome, such as a cancel, sticks.
	 */
	void finish(boolean isGranted) {
		if (!isFinished) {
			isFinished = true;
			this.isGranted = isGranted;
			this.onFinished();
		}
	}

	/**
	 * Clearing after the loop means each listener runs at most once.
	 */
	private void onFinished() {
		synchronized (syncObj) {
			for (OnFinishedListener listener: onFinishedListener) {
				listener.onFinished(this);
			}
			onFinishedListener.clear();
		}
	}
}
