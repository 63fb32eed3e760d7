package uk.dralarix.charles.stanley;

import com.bumptech.glide.f_2;

/**
 * A class that allows us to override config values that Glide uses.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    /**
     * PREFER_ARGB_8888 favours full 32-bit colour with alpha over lower-memory formats.
     */
    @Override
    public final void a(f_2 builder) {
        // Decode images as ARGB_8888.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
