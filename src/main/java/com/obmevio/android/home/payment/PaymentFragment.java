/*
 * Lists the signed-in user's payment records and offers a button that opens the payment log page
 * in another app. initViews sets up the recycler view with spacing and an empty view. Then, only
 * if the user is logged in, it requests the payment list and hands the result to PaymentAdapter.
 * The adapter keeps its own copy of the records, and each PaymentViewHolder formats one record
 * into order number, finish time, price and status text. A failed request only shows its message
 * and leaves the list empty.
 */
package com.obmevio.android.home.payment;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obmevio.android.R;
import com.obmevio.android.WGSDK;
import com.obmevio.android.api.callback.ApiCallback;
import com.obmevio.android.api.response.PaymentInfo;
import com.obmevio.android.api.response.PaymentResponse;
import com.obmevio.android.api.services.ServiceManager;
import com.obmevio.android.event.EventError;
import com.obmevio.android.home.BaseFragment;
import com.obmevio.android.widget.view.EmptyRecyclerView;
import com.obmevio.android.widget.view.SpacingItemDecoration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PaymentFragment extends BaseFragment {

    /**
     * Shared by every row; formats epoch milliseconds as year-month-day with 24-hour time, using a
     * fixed English locale so the output does not depend on the device locale.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);

    private PaymentAdapter adapter;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_widget_payment;
    }

    @Override
    protected void initViews(View rootView) {
        final EmptyRecyclerView recyclerView = rootView.findViewById(R.id.recyclerview);
        final int space = getResources().getDimensionPixelSize(R.dimen.payment_space);
        recyclerView.addItemDecoration(new SpacingItemDecoration(space));
        adapter = new PaymentAdapter();
        recyclerView.setEmptyView(rootView.findViewById(R.id.textview_empty));
        recyclerView.setAdapter(adapter);
        // Logged-out users send no request, so the adapter stays empty.
        if (WGSDK.get().getUserContext().isLoggedIn()) {
            ServiceManager.getInstance().getApiService()
                    .getPaymentList("", "")
                    .enqueue(new ApiCallback<PaymentResponse>() {
                        @Override
                        public void onSuccess(PaymentResponse data) {
                            onPaymentLoaded(data);
                        }

                        public void onPaymentLoaded(PaymentResponse data) {
                            // A null data list leaves the adapter empty rather than failing.
                            adapter.setItems(data.getData());
                        }

                        @Override
                        public void onFailed(EventError t) {
                            showMessage(t.getMessage());
                        }
                    });
        }
        final Button searchButton = rootView.findViewById(R.id.button_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the payment log URL to any app that can view it; the list itself is not
                // reloaded.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ServiceManager.getInstance().getPayLogUrl())));
            }
        });
    }

    private class PaymentAdapter extends RecyclerView.Adapter {

        private List<PaymentInfo> items = new ArrayList<>();
        private LayoutInflater inflater;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((PaymentViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        public PaymentViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            // The inflater is created from the first parent's context and reused for every later
            // row.
            if (inflater == null) {
                inflater = LayoutInflater.from(parent.getContext());
            }
            return new PaymentViewHolder(inflater.inflate(R.layout.item_payment, parent, false));
        }

        public void bindItem(PaymentViewHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Clears before copying, so a repeated load replaces the rows instead of appending to
         * them; null gives an empty list.
         */
        void setItems(List<PaymentInfo> data) {
            items.clear();
            if (data != null) {
                items.addAll(data);
            }
            notifyDataSetChanged();
        }
    }

    private class PaymentViewHolder extends RecyclerView.ViewHolder {

        private TextView numberView;
        private TextView dateView;
        private TextView priceView;
        private TextView statusView;

        /**
         * Looks up the four text views once per holder, so bind does not search the view tree for
         * each row.
         */
        PaymentViewHolder(View itemView) {
            super(itemView);
            this.numberView = itemView.findViewById(R.id.textview_pay_number);
            this.dateView = itemView.findViewById(R.id.textview_pay_date);
            this.priceView = itemView.findViewById(R.id.textview_pay_price);
            this.statusView = itemView.findViewById(R.id.textview_pay_status);
        }

        void bind(PaymentInfo info) {
            numberView.setText(getString(R.string.wgstring_pay_number, info.getOrderPayId()));
            dateView.setText(getString(R.string.wgstring_pay_date
                    , dateFormat.format(info.getExchangeFinishedDate() * 1000L)));
            // The cast to int drops the fraction, so 99.9 shows as 99.
            priceView.setText(getString(R.string.wgstring_pay_price, (int) info.getTwdMoney()));
            // Status codes map as -1 waiting, -2 failed, 0 in progress and 1 success. Any other
            // code leaves the status empty, and the template is filled with a blank value.
            String status = "";
            switch (info.getExchangeStatus()) {
                case -1: {
                    status = getString(R.string.wgstring_pay_status_waiting);
                    break;
                }
                case -2: {
                    status = getString(R.string.wgstring_pay_status_failed);
                    break;
                }
                case 0: {
                    status = getString(R.string.wgstring_pay_status_doing);
                    break;
                }
                case 1: {
                    status = getString(R.string.wgstring_pay_status_success);
                    break;
                }
            }
            statusView.setText(getString(R.string.wgstring_pay_status, status));
        }
    }
}
