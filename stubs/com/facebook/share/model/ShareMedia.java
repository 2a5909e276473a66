/*
 * Stand-in for com.facebook.share.model.ShareMedia: a photo or a video of a ShareMediaContent.
 */
package com.facebook.share.model;

public abstract class ShareMedia {
}
