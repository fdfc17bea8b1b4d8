/*
 * Configures Glide through its module hooks: images are decoded as ARGB_8888, 32 bits per pixel,
 * and registerComponents leaves Glide's default components unchanged.
 */
package com.mivorio.dev628627.app651385;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements GlideModule {
	
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
          // Decode images as ARGB_8888
          builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }

}
