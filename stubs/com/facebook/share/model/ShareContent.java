/*
 * Stand-in for com.facebook.share.model.ShareContent: the base of every content the share dialog
 * takes.
 */
package com.facebook.share.model;

public abstract class ShareContent<P extends ShareContent, E> {
}
