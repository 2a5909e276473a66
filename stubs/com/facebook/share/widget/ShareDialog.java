/*
 * Stand-in for com.facebook.share.widget.ShareDialog: opens the stand-in share screen
 * (ShareActivity) for a result from the given fragment, listing the content and, when the content
 * can't be shared, why. The host hands the result to the CallbackManager, which tells the
 * registered callback (success with a post id, cancel, or the error).
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareMedia;
import com.facebook.share.model.ShareMediaContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;

import java.io.InputStream;
import java.util.ArrayList;

public class ShareDialog {
    public static final int REQUEST_CODE = 0xFB02;
    private final Fragment fragment;

    /**
     * Only a framework Fragment host is accepted here; the SDK's dialog can also be built from an
     * Activity.
     */
    public ShareDialog(Fragment fragment) {
        this.fragment = fragment;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        callbackManager.registerHandler(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK || data == null) {
                    callback.onCancel();
                } else if (data.hasExtra(ShareActivity.EXTRA_ERROR)) {
                    callback.onError(new FacebookException(data.getStringExtra(ShareActivity.EXTRA_ERROR)));
                } else {
                    callback.onSuccess(new Sharer.Result(data.getStringExtra(ShareActivity.EXTRA_POST_ID)));
                }
            }
        });
    }

    public void show(ShareContent content) {
        ArrayList<String> lines = new ArrayList<>();
        String error = describe(content, lines);
        Intent intent = new Intent(fragment.getActivity(), ShareActivity.class);
        intent.putStringArrayListExtra(ShareActivity.EXTRA_LINES, lines);
        if (error != null) {
            intent.putExtra(ShareActivity.EXTRA_ERROR, error);
        }
        fragment.startActivityForResult(intent, REQUEST_CODE);
    }

    /** Adds a line per item to lines; returns why the content can't be shared, or null. */
    private String describe(ShareContent content, ArrayList<String> lines) {
        if (content instanceof ShareLinkContent) {
            Uri url = ((ShareLinkContent) content).getContentUrl();
            lines.add("link: " + url);
            if (url == null || !("http".equals(url.getScheme()) || "https".equals(url.getScheme()))) {
                return "Content URL must be an http(s) URL: " + url;
            }
            return null;
        }
        ArrayList<ShareMedia> media = new ArrayList<>();
        if (content instanceof SharePhotoContent) {
            media.addAll(((SharePhotoContent) content).getPhotos());
        } else if (content instanceof ShareMediaContent) {
            media.addAll(((ShareMediaContent) content).getMedia());
        } else if (content instanceof ShareVideoContent) {
            ShareVideoContent videoContent = (ShareVideoContent) content;
            lines.add("title: " + videoContent.getContentTitle());
            lines.add("description: " + videoContent.getContentDescription());
            if (videoContent.getVideo() == null) {
                return "ShareVideoContent must have a video";
            }
            media.add(videoContent.getVideo());
            if (videoContent.getPreviewPhoto() != null) {
                media.add(videoContent.getPreviewPhoto());
            }
        } else {
            // Any other ShareContent, such as the SDK's Open Graph content, is reported as
            // unshareable by this stub.
            return "Unsupported content: " + content;
        }
        if (media.isEmpty()) {
            return "Must specify at least one photo or video";
        }
        String error = null;
        for (ShareMedia medium : media) {
            String itemError;
            if (medium instanceof SharePhoto) {
                Bitmap bitmap = ((SharePhoto) medium).getBitmap();
                Uri url = ((SharePhoto) medium).getImageUrl();
                lines.add(bitmap != null ? "photo: bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() : "photo: " + url);
                itemError = bitmap != null ? null : checkUri(url, "photo");
            } else {
                Uri url = ((ShareVideo) medium).getLocalUrl();
                lines.add("video: " + url);
                itemError = checkUri(url, "video");
            }
            if (error == null) {
                error = itemError;
            }
        }
        return error;
    }

    /** A local (file or content) address must be readable; other addresses are taken as given. */
    private String checkUri(Uri url, String kind) {
        if (url == null || url.getScheme() == null) {
            return "A " + kind + " needs a bitmap or an address with a scheme: " + url;
        }
        if ("file".equals(url.getScheme()) || "content".equals(url.getScheme())) {
            try {
                InputStream in = fragment.getActivity().getContentResolver().openInputStream(url);
                if (in == null) {
                    return "Cannot read " + kind + ": " + url;
                }
                in.close();
            } catch (Exception e) {
                return "Cannot read " + kind + ": " + url;
            }
        }
        return null;
    }
}
