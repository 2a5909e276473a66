/*
 * Shows a spaced list of text rows built from a fixed list of three identical strings. initViews
 * finds the recycler view, adds spacing taken from a dimension resource, attaches an
 * ActivityAdapter and then fills it. The adapter creates one ActivityViewHolder per row from the
 * item layout, and each holder writes its string into its row.
 */
package com.obmevio.android.home.activity;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obmevio.android.R;
import com.obmevio.android.home.BaseFragment;
import com.obmevio.android.widget.view.EmptyRecyclerView;
import com.obmevio.android.widget.view.SpacingItemDecoration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ActivityFragment extends BaseFragment {

    private ActivityAdapter adapter;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_widget_activity;
    }

    @Override
    protected void initViews(View rootView) {
        final EmptyRecyclerView recyclerView = rootView.findViewById(R.id.recyclerview);
        final int space = getResources().getDimensionPixelSize(R.dimen.activity_space);
        recyclerView.addItemDecoration(new SpacingItemDecoration(space));
        adapter = new ActivityAdapter();
        recyclerView.setAdapter(adapter);
        // setItems copies the entries into the adapter's own ArrayList, so the fixed-size list
        // from Arrays.asList is not kept by the adapter.
        adapter.setItems(Arrays.asList("最新優惠", "最新優惠", "最新優惠"));
    }

    private class ActivityAdapter extends RecyclerView.Adapter {

        private List<String> items = new ArrayList<>();
        private LayoutInflater inflater;

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindItem((ActivityViewHolder) holder, position);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        @NonNull
        public ActivityViewHolder createItemViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The inflater is created once from the first parent's context and reused for every
            // later row.
            if (inflater == null) {
                inflater = LayoutInflater.from(parent.getContext());
            }
            return new ActivityViewHolder(inflater.inflate(R.layout.item_activity, parent, false));
        }

        public void bindItem(@NonNull ActivityViewHolder holder, int position) {
            // position must be below getItemCount; a stale position throws from the list.
            holder.bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Replaces the whole list, and null leaves it empty; notifyDataSetChanged makes the view
         * rebind every row.
         */
        void setItems(List<String> data) {
            items.clear();
            if (data != null) {
                items.addAll(data);
            }
            notifyDataSetChanged();
        }
    }

    private class ActivityViewHolder extends RecyclerView.ViewHolder {

        ActivityViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Casts the whole row view, so the root of the item layout must be a TextView or this
         * throws ClassCastException.
         */
        void bind(String s) {
            ((TextView) itemView).setText(s);
        }
    }
}
