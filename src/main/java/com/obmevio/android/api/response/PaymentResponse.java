package com.obmevio.android.api.response;

import java.util.List;

/**
 * Answer of payment/get-list: the ApiResponse shape with a list of {@link PaymentInfo} as data.
 * <pre>{"status":1,"message":"","error_code":0,"data":[{...}]}</pre>
 */
public class PaymentResponse {
    /**
     * Only data is mapped; status and message in the JSON are not read.
     */
    private List<PaymentInfo> data;

    public List<PaymentInfo> getData() {
        return data;
    }
}
