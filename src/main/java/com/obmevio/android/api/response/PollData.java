/*
 * Gson model of one poll. It is Serializable so it can travel as a Bundle or Intent extra, and for
 * that its items list holds PollItem, which is Serializable too.
 */
package com.obmevio.android.api.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * One poll; start_date and end_date are epoch seconds.
 */
public class PollData implements Serializable {
    private int id;
    @SerializedName("trigger_code")
    private String triggerCode;
    private String subject;
    private String description;
    /**
     * Seconds, not milliseconds, so compare them with System.currentTimeMillis() / 1000.
     */
    @SerializedName("start_date")
    private long startDate;
    @SerializedName("end_date")
    private long endDate;
    private List<PollItem> items;

    public int getId() {
        return id;
    }

    public String getTriggerCode() {
        return triggerCode;
    }

    public String getSubject() {
        return subject;
    }

    public String getDescription() {
        return description;
    }

    public long getStartDate() {
        return startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public List<PollItem> getItems() {
        return items;
    }
}
