/*
 * Sets the decode format on the GlideBuilder passed to applyOptions to PREFER_ARGB_8888, so Glide
 * prefers full 32-bit ARGB bitmaps when it decodes images.
 */
package com.dalridex.doraemon.ringtones.offline;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Apply options to the builder here.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
