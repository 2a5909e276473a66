/*
 * Gson model of one entry of the payment list; values come only from parsing, and missing keys
 * read as null or 0. A record without exchange_status therefore reads as 0, in progress.
 */
package com.obmevio.android.api.response;

import com.google.gson.annotations.SerializedName;

/**
 * One pay record; exchange_status is -1 waiting, -2 failed, 0 in progress, 1 done.
 */
public class PaymentInfo {
    @SerializedName("order_pay_id")
    private String orderPayId;
    /**
     * Epoch seconds.
     */
    @SerializedName("exchange_finished_date")
    private long exchangeFinishedDate;
    /**
     * A double, so fractional amounts such as 99.5 parse as well as whole ones.
     */
    @SerializedName("twd_money")
    private double twdMoney;
    @SerializedName("exchange_status")
    private int exchangeStatus;

    public String getOrderPayId() {
        return orderPayId;
    }

    public long getExchangeFinishedDate() {
        return exchangeFinishedDate;
    }

    public double getTwdMoney() {
        return twdMoney;
    }

    public int getExchangeStatus() {
        return exchangeStatus;
    }
}
