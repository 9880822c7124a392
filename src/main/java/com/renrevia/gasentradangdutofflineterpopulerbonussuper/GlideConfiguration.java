/*
 * Glide module whose only setting makes Glide prefer ARGB_8888 bitmaps when decoding, which keeps
 * full colour and alpha at a higher memory cost; registerComponents adds nothing.
 */
package com.renrevia.gasentradangdutofflineterpopulerbonussuper;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }

}
