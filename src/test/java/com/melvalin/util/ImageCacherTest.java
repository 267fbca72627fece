/*
 * Exercises ImageCacher's cache of a product's icon and gallery pictures under product id 42,
 * telling the pictures apart by bitmap width. It stores an icon, then a two-picture gallery, then
 * sends the storage-low broadcast that must wipe both. It finally checks that a cacher made before
 * clearImageCache can still cache.
 */
package com.melvalin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import com.melvalin.dealer.Product;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageCacherTest {

    @Test
    public void cachesIconAndGalleryUntilStorageRunsLow() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ImageCacher cacher = new ImageCacher(ctx);
        // The gallery count is 2, so load(ctx, product) needs both pictures cached.
        Product product = new Product(42, "Hauler", 2);

        assertTrue(cacher.cache(ctx, 42, picture(ctx, 7), "icon"));
        assertEquals(7, width(cacher.load(ctx, 42, "icon")));
        // An icon alone does not count as cached pictures.
        assertFalse(cacher.picsCached(42));
        assertNull(cacher.load(ctx, product));

        assertTrue(cacher.cache(ctx, 42, new Drawable[] {picture(ctx, 3), picture(ctx, 4)}));
        assertTrue(cacher.picsCached(42));
        Drawable[] pics = cacher.load(ctx, product);
        // Pictures come back in the order cached: width 3, then 4.
        assertEquals(3, width(pics[0]));
        assertEquals(4, width(pics[1]));

        // The broadcast BaseApplication registers the cache for.
        ctx.sendBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(cacher.picsCached(42));
        assertNull(cacher.load(ctx, 42, "icon"));
        // A fresh cacher finds nothing either, so the clear is not held only in the first
        // instance.
        assertNull(new ImageCacher(ctx).load(ctx, product));

        // A cacher built before the clear goes on caching.
        ImageCacher.clearImageCache(ctx);
        assertTrue(cacher.cache(ctx, 42, picture(ctx, 5), "icon"));
        assertEquals(5, width(cacher.load(ctx, 42, "icon")));
    }

    private static Drawable picture(Context ctx, int width) {
        // Only the width is read back; the height of 2 is arbitrary.
        return new BitmapDrawable(ctx.getResources(), Bitmap.createBitmap(width, 2, Bitmap.Config.ARGB_8888));
    }

    private static int width(Drawable drawable) {
        return ((BitmapDrawable) drawable).getBitmap().getWidth();
    }
}
