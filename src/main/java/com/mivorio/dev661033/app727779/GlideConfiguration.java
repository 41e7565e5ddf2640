/*
 * Glide module that asks Glide to prefer decoding images into ARGB_8888 bitmaps;
 * registerComponents adds nothing to Glide's defaults.
 */
package com.mivorio.dev661033.app727779;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override public void registerComponents(Context context, Glide glide) {
    }
}
