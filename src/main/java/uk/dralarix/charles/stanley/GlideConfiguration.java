package uk.dralarix.charles.stanley;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * A class that allows us to override config values that Glide uses.
 */
public class GlideConfiguration implements GlideModule {
    /**
     * PREFER_ARGB_8888 favours full 32-bit colour with alpha over lower-memory formats.
     */
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Decode images as ARGB_8888.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
