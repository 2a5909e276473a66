package com.obmevio.android.widget.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * ArrayAdapter for a Spinner whose row 0 shows the spinner's prompt as a hint; the added items
 * start at row 1, and getItem(0) is null.
 */
public class HintArrayAdapter<T> extends ArrayAdapter<T> {

    private CharSequence hint;
    private int resource;
    private int dropDownResource;

    public HintArrayAdapter(Context context, int resource, CharSequence hint) {
        super(context, resource);
        this.hint = hint;
        this.resource = resource;
        this.dropDownResource = resource;
    }

    @Override
    public void setDropDownViewResource(int resource) {
        super.setDropDownViewResource(resource);
        // The hint row is built here rather than by ArrayAdapter, so it keeps its own copy of the
        // drop-down layout.
        this.dropDownResource = resource;
    }

    @Override
    public int getCount() {
        // One extra row holds the hint, so an adapter with no items still shows the hint.
        return super.getCount() + 1;
    }

    @Override
    public T getItem(int position) {
        // Row n shows item n-1; e.g. getItem(3) gives the third item added.
        return position == 0 ? null : super.getItem(position - 1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView gets the unshifted position because it reads the row's item through the
        // overridden getItem, which does the shift.
        return position == 0 ? hintView(resource, convertView, parent) : super.getView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return position == 0 ? hintView(dropDownResource, convertView, parent) : super.getDropDownView(position, convertView, parent);
    }

    /**
     * The row layouts are TextView roots, so the hint goes straight into the row.
     */
    private View hintView(int layout, View convertView, ViewGroup parent) {
        // A recycled view may come from an item row, so it must also be a TextView; its text is
        // replaced.
        TextView view = (TextView) (convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layout, parent, false));
        view.setText(hint);
        return view;
    }
}
