package com.elvenix.GeorgesWassouf;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void a(GlideBuilder builder) {
        // Four bytes per pixel, keeping alpha and full color at a higher memory cost.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
