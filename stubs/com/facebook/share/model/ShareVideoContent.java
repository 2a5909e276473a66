/*
 * Stand-in for com.facebook.share.model.ShareVideoContent: a video with a title, a description and
 * a preview photo.
 */
package com.facebook.share.model;

public final class ShareVideoContent extends ShareContent<ShareVideoContent, ShareVideoContent.Builder> {
    private final String contentTitle;
    private final String contentDescription;
    private final SharePhoto previewPhoto;
    private final ShareVideo video;

    private ShareVideoContent(Builder builder) {
        this.contentTitle = builder.contentTitle;
        this.contentDescription = builder.contentDescription;
        this.previewPhoto = builder.previewPhoto;
        this.video = builder.video;
    }

    public String getContentTitle() {
        return contentTitle;
    }

    public String getContentDescription() {
        return contentDescription;
    }

    public SharePhoto getPreviewPhoto() {
        return previewPhoto;
    }

    public ShareVideo getVideo() {
        return video;
    }

    /**
     * Only the title, description, preview photo and video are kept; the SDK's content builders
     * also carry common fields such as a content URL and a hashtag.
     */
    public static final class Builder {
        private String contentTitle;
        private String contentDescription;
        private SharePhoto previewPhoto;
        private ShareVideo video;

        public Builder setContentTitle(String contentTitle) {
            this.contentTitle = contentTitle;
            return this;
        }

        public Builder setContentDescription(String contentDescription) {
            this.contentDescription = contentDescription;
            return this;
        }

        public Builder setPreviewPhoto(SharePhoto previewPhoto) {
            this.previewPhoto = previewPhoto;
            return this;
        }

        public Builder setVideo(ShareVideo video) {
            this.video = video;
            return this;
        }

        public ShareVideoContent build() {
            return new ShareVideoContent(this);
        }
    }
}
