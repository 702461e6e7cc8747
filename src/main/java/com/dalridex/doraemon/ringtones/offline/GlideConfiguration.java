/*
 * Sets the decode format on the GlideBuilder passed to a to PREFER_ARGB_8888, so Glide prefers
 * full 32-bit ARGB bitmaps when it decodes images.
 */
package com.dalridex.doraemon.ringtones.offline;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void a(GlideBuilder builder) {
        // Apply options to the builder here.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
