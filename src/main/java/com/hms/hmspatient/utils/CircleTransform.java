package com.hms.hmspatient.utils;

import android.content.Context;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;

/**
 * Crops an image to a circle, using Glide's own circle crop.
 */
public class CircleTransform extends CircleCrop {

    public CircleTransform(Context context) {
        super();
    }
}
