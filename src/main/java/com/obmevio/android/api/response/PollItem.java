/*
 * Gson model of one answer button. It is Serializable so a PollData holding it can be serialized
 * whole, and its values come only from parsing.
 */
package com.obmevio.android.api.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One answer button of a poll; button_type tells what a tap does besides submitting.
 */
public class PollItem implements Serializable {
    private int id;
    private String title;
    private String message;
    /**
     * 0 when the key is absent.
     */
    @SerializedName("button_type")
    private int buttonType;
    /**
     * Null when the key is absent.
     */
    @SerializedName("external_link")
    private String externalLink;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public int getButtonType() {
        return buttonType;
    }

    public String getExternalLink() {
        return externalLink;
    }
}
