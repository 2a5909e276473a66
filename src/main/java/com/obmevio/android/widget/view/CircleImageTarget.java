/*
 * Glide target for an ImageView. Its setResource override wraps each loaded bitmap in a circular
 * RoundedBitmapDrawable instead of setting the bitmap directly.
 */
package com.obmevio.android.widget.view;

import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.widget.ImageView;

import com.bumptech.glide.request.target.BitmapImageViewTarget;

/**
 * Glide bitmap target that shows the loaded picture cropped to a circle.
 */
public class CircleImageTarget extends BitmapImageViewTarget {

    public CircleImageTarget(ImageView view) {
        super(view);
    }

    @Override
    protected void setResource(Bitmap resource) {
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(view.getResources(), resource);
        // setCircular draws the bitmap as a centred circle whose diameter is the bitmap's shorter
        // side.
        drawable.setCircular(true);
        view.setImageDrawable(drawable);
    }
}
