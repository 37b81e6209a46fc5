package com.evronor.XnetPro;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Configures Glide to prefer ARGB_8888 bitmaps.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(GlideBuilder builder) {
        // Glide is asked to decode bitmaps as ARGB_8888 where it can.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
