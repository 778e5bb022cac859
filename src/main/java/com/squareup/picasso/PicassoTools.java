package com.squareup.picasso;

/**
 * Lives in Picasso's package to reach its package-private memory cache (picasso 2.5.2).
 */
public class PicassoTools {

    public static void clearCache(Picasso p) {
        p.cache.clear();
    }
}
