/*
 * A Glide module that makes Glide decode images as ARGB_8888, keeping full colour and alpha, and
 * registers no extra components.
 */
package com.dorvavia.Disco.Radio;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(final Context context, final GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide's default components stay in use.
     */
    @Override
    public final void registerComponents(final Context context, final Glide glide) {
    }
}
