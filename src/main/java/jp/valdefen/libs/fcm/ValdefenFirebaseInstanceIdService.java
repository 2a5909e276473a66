/*
 * Receives the platform callback when the Firebase Instance ID token changes, reads the new token
 * and forwards it through ValdefenFCMHelper.onTokenRefresh, which passes it on to the Unity side.
 */
package jp.valdefen.libs.fcm;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import jp.valdefen.util.Util;

public class ValdefenFirebaseInstanceIdService extends FirebaseInstanceIdService {
    
	protected static final String TAG = "ValdefenFirebaseInstan";

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Util.dLog(TAG, "Refreshed token: " + refreshedToken);

        ValdefenFCMHelper.onTokenRefresh(refreshedToken);
    }
}
