package com.ixlerel.dev14189.app877130;

public class GlideConfiguration implements com.bumptech.glide.d.a {

    @Override
    public final void a(com.bumptech.glide.GlideBuilder builder) {
        // Decode images as 32-bit ARGB for quality rather than memory savings.
        builder.decodeFormat = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }

}
