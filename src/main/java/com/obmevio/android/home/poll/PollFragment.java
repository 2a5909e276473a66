/*
 * Runs a single poll read from the "EXTRA_POLL" argument. It shows the subject and description,
 * lists the first three items as choice rows and turns the fourth into a skip link. Choosing a row
 * shows a thank-you dialog and sends the vote at once. Skipping asks for confirmation first, then
 * sends the skip item's vote and leaves. A successful submit stores the returned polled IDs in
 * userContext. The dialog field holds whichever dialog was shown last, so a failed vote can close
 * it.
 */
package com.obmevio.android.home.poll;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obmevio.android.R;
import com.obmevio.android.api.callback.ApiCallback;
import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.api.response.PollData;
import com.obmevio.android.api.response.PollItem;
import com.obmevio.android.api.services.ServiceManager;
import com.obmevio.android.event.EventError;
import com.obmevio.android.home.BaseFragment;
import com.obmevio.android.utility.DialogHelper;
import com.obmevio.android.widget.view.SpacingItemDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment itself listens only to the skip text view; choice rows use their own holder
 * listener.
 */
public class PollFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Last dialog shown by either a choice or the skip link; the choice submit's failure callback
     * dismisses it.
     */
    private Dialog dialog;
    private OptionAdapter adapter;
    /**
     * Copied from the arguments once and sent with every submitPoll call from this screen.
     */
    private int pollId;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_widget_questionnaire;
    }

    @Override
    protected void initViews(View view) {
        // The arguments must hold a PollData under "EXTRA_POLL" for the reads below to work.
        PollData pollData = (PollData) getArguments().getSerializable("EXTRA_POLL");
        pollId = pollData.getId();

        TextView subjectView = view.findViewById(R.id.textview_subject);
        subjectView.setText(pollData.getSubject());

        TextView descView = view.findViewById(R.id.textview_desc);
        descView.setText(pollData.getDescription());

        RecyclerView pollList = view.findViewById(R.id.recyclerview);

        SpacingItemDecoration itemDecoration = new SpacingItemDecoration(getResources().getDimensionPixelSize(R.dimen.choose_space));
        pollList.addItemDecoration(itemDecoration);

        adapter = new OptionAdapter();
        pollList.setAdapter(adapter);

        // the first three items are the choices, the fourth one is the skip option
        for (int i = 0; i < 3; i++) {
            // getItems must hold at least four entries; with fewer, this loop or the get(3) below
            // throws IndexOutOfBoundsException.
            adapter.addItem(pollData.getItems().get(i));
        }
        // addItem does not notify, so one refresh after all three additions makes them appear.
        adapter.notifyDataSetChanged();

        PollItem item = pollData.getItems().get(3);
        TextView textview = view.findViewById(R.id.textview_skip);
        textview.setOnClickListener(this);
        textview.setText(item.getMessage());
        // The tag carries the skip item to onClick(View), which reads its message and id from
        // there.
        textview.setTag(item);
    }

    /**
     * Each row stores its PollItem as the view tag in bind and reads it back in onClick, so a row
     * is clickable with the item it currently shows.
     */
    private class OptionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        OptionViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        void bind(PollItem item) {
            TextView textView = (TextView) itemView;
            textView.setText(item.getTitle());
            itemView.setTag(item);
        }

        @Override
        public void onClick(final View view) {
            final PollItem item = (PollItem) view.getTag();

            // Button type 1 gets the "back to game" label; any other type gets "confirm". For
            // example, type 2 shows "confirm" and then opens the store page.
            int positiveLable = R.string.wgstring_back_game;
            if (item.getButtonType() != 1)
                positiveLable = R.string.wgstring_confirm;

            // Not cancelable, so the positive button is the only way out of the dialog, and it
            // always closes the poll.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.wgstring_thanks)
                    .setMessage(item.getMessage())
                    .setCancelable(false)
                    .setPositiveButton(positiveLable, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Type 2 opens this app's store page and type 3 opens the item's
                            // external link; other types only dismiss, as do these when no app
                            // on the device opens them.
                            try {
                                switch (item.getButtonType()) {
                                    case 2:
                                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                                Uri.parse("market://details?id=" + getActivity().getPackageName()));
                                        startActivity(intent);
                                        break;
                                    case 3:
                                        startActivity(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse(item.getExternalLink())));
                                        break;
                                }
                            } catch (ActivityNotFoundException e) {
                                // Nothing to open; the poll closes all the same.
                            }
                            // Runs after any button type, including after an external screen has
                            // been started.
                            popBackStack();
                        }
                    });

            // The dialog is shown before the vote is sent, so the user sees thanks before the
            // server has answered.
            dialog = DialogHelper.showDialog(builder);

            // Sends the poll id and the chosen item's id; the two leading arguments are passed as
            // empty strings.
            ServiceManager.getInstance()
                    .getApiService()
                    .submitPoll("", "", pollId, item.getId())
                    .enqueue(new ApiCallback<ApiResponse>() {
                        @Override
                        public void onSuccess(ApiResponse response) {
                            // The server's list of polled IDs replaces what userContext keeps, so
                            // this poll is recorded as answered.
                            userContext.savePolledIds(response.getData().getPolledIds());
                        }

                        @Override
                        public void onFailed(EventError error) {
                            // On failure the thank-you dialog is closed and the error shown, since
                            // the vote was not recorded; a poll already closed shows nothing.
                            if (dialog != null)
                                dialog.dismiss();
                            if (isAdded()) {
                                popBackStack();
                                showMessage(error.getMessage());
                            }
                        }
                    });
        }
    }


    /**
     * The skip link asks for confirmation with a warning. The negative button has no listener, so
     * it only dismisses the dialog and keeps the poll open.
     */
    @Override
    public void onClick(View view) {
        final PollItem item = (PollItem) view.getTag();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.wgstring_warning)
                .setMessage(item.getMessage())
                .setCancelable(false)
                .setPositiveButton(R.string.wgstring_back_game, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The skip item's vote is sent and the fragment is popped at once, without
                        // waiting for the answer; a failure is not reported.
                        ServiceManager.getInstance()
                                .getApiService()
                                .submitPoll("", "", pollId, item.getId())
                                .enqueue(new ApiCallback<ApiResponse>() {
                                    @Override
                                    public void onSuccess(ApiResponse response) {
                                        userContext.savePolledIds(response.getData().getPolledIds());
                                    }

                                    @Override
                                    public void onFailed(EventError error) {

                                    }
                                });
                        popBackStack();
                    }
                })
                .setNegativeButton(R.string.wgstring_pre_step, null);

        dialog = DialogHelper.showDialog(builder);
    }

    /**
     * Holds the three choice items in order; addItem appends without notifying, so the caller
     * refreshes.
     */
    private class OptionAdapter extends RecyclerView.Adapter<OptionViewHolder> {
        private List<PollItem> items = new ArrayList<>();
        private LayoutInflater inflater;

        @NonNull
        @Override
        public OptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The inflater is created from the first parent's context and reused for every later
            // row.
            if (inflater == null)
                inflater = LayoutInflater.from(parent.getContext());

            // attachToRoot is false because the RecyclerView adds the row itself. The layout's
            // root must be a TextView, since bind casts itemView to one.
            View item = inflater.inflate(R.layout.item_choose, parent, false);
            return new OptionViewHolder(item);
        }

        @Override
        public void onBindViewHolder(@NonNull final OptionViewHolder holder, final int position) {
            holder.bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        void addItem(PollItem item) {
            items.add(item);
        }
    }

}
