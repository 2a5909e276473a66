/*
 * Builds a titled header row by inflating its layout into itself and reading the title from the
 * wg_title XML attribute. Only the XML-inflation constructor exists, and the image is set
 * afterwards through setImageResource.
 */
package com.obmevio.android.widget.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obmevio.android.R;

public class Header extends LinearLayout {
    private ImageView imageView;

    public Header(Context context, AttributeSet attrs) {
        super(context, attrs);
        View view = LayoutInflater.from(context).inflate(R.layout.layout_header, this);
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.Header, 0, 0);

        TextView textView = view.findViewById(R.id.textview_header);
        imageView = view.findViewById(R.id.imageview_header);

        // A missing wg_title gives null, which TextView shows as empty. recycle returns the
        // TypedArray and must come after the last read.
        textView.setText(styledAttributes.getString(R.styleable.Header_wg_title));
        styledAttributes.recycle();
    }

    public void setImageResource(@DrawableRes int id) {
        imageView.setImageResource(id);
    }
}
