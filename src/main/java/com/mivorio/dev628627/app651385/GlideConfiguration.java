package com.mivorio.dev628627.app651385;

import com.bumptech.glide.d.a;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements a {
	
    /**
     * ARGB_8888 takes four bytes per pixel, so a 1000 x 1000 image needs about 4 MB.
     */
    @Override
    public final void a(GlideBuilder builder) {
          // Decode images as ARGB_8888
          builder.decodeFormat = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }

}
