package com.mivorio.dev661033.app727779;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override public final void a(f_2 builder) {
        // Prefers ARGB_8888 decoding, which uses four bytes per pixel with a full alpha channel.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
