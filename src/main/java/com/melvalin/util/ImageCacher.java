package com.melvalin.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.melvalin.R;
import com.melvalin.dealer.Product;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Handles caching of product pictures.
 */
public class ImageCacher extends BroadcastReceiver {
    private static final String LOG_TAG = ImageCacher.class.getName();
    
    /**
     * Static and shared by every instance, and each constructor resets it. Until one ImageCacher
     * has been built it is null, and clearImageCache then deletes nothing.
     */
    private static File cacheDir;
    /**
     * Kept only in memory, so it starts empty in each process even when files remain on disk. Only
     * gallery caching adds to it; icons and backgrounds never do.
     */
    private static Set<Integer> cachedProducts = new HashSet<Integer>();
    
    public ImageCacher(Context ctx) {
        // getDir creates the private "pics" directory if it is missing.
        cacheDir = ctx.getDir("pics", Context.MODE_PRIVATE);
    }
    
    /**
     * Caches product icon drawable.
     * 
     * @param ctx The applications context.
     * @param productId The integer ID of the product.
     * @param icon The product's icon.
     * @param iconUrl The label used in the cached file's name.
     * 
     * @return True if the icon was successfully cached, else false.
     * 
     * @throws MelvaLinException
     */
    public boolean cache(Context ctx, int productId, Drawable icon, String iconUrl) throws MelvaLinException {
        Logger.logDebug(LOG_TAG, "Caching images from cache for product id " + productId);
        
        boolean cached = false;
        
        if (icon != null) {
            String filepath = getImageFilepath(productId, iconUrl);
            FileOutputStream fos = null;
            try {
                // The icon must be a BitmapDrawable. Any other Drawable fails the cast and comes
                // out as MelvaLinException.
                Bitmap productIcon = ((BitmapDrawable) icon).getBitmap();
                fos = new FileOutputStream(filepath);
                // Written as PNG under a name ending in .jpg. BitmapFactory decodes by content, so
                // load still reads it.
                productIcon.compress(Bitmap.CompressFormat.PNG, 100, fos);
                cached = true;
            } catch (Exception e) {
                throw new MelvaLinException(ctx.getString(R.string.error_caching_image), e);
            } finally {
                // An exception from close replaces any exception from the try block. It also fails
                // the call even after the bitmap was fully written.
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (Exception e2) {
                    throw new MelvaLinException(ctx.getString(R.string.error_caching_image), e2);
                }
            }
        }
        
        return cached;
    }
    
    /**
     * Caches an array of Drawables representing a product's pictures.
     * 
     * @param ctx The applications context.
     * @param productId The integer ID of the product.
     * @param pics The product's gallery pictures.
     * 
     * @return True if the pictures were successfully cached, else false.
     * 
     * @throws MelvaLinException
     */
    public boolean cache(Context ctx, int productId, Drawable[] pics) throws MelvaLinException {
        Logger.logDebug(LOG_TAG, "Caching images from cache for product id " + productId);
        
        boolean picsCached = false;
        
        if (pics != null && pics.length > 0) {            
            int count = 0;
            
            for (Drawable pic : pics) {
                // Cache files are numbered from 0. For product 42 with three pictures this gives
                // 42_0.jpg, 42_1.jpg and 42_2.jpg.
                String filepath = getImageFilepath(productId, count++);
                FileOutputStream fos = null;
                try {
                    Bitmap bitmap = ((BitmapDrawable) pic).getBitmap();
                    fos = new FileOutputStream(filepath);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                } catch (Exception e) {
                    throw new MelvaLinException(ctx.getString(R.string.error_caching_images), e);
                } finally {
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (Exception e2) {
                        throw new MelvaLinException(ctx.getString(R.string.error_caching_images), e2);
                    }
                }
            }
            
            // Reached only after every picture is written, so the product is recorded only then.
            // A null or empty array returns false without touching disk.
            cachedProducts.add(productId);
            picsCached = true;
        }
        
        return picsCached;
    }
    
    /**
     * Caches a dealer's background image.
     *  
     * @param ctx The application's context.  
     * @param bgUrl The dealer's background URL.
     * @param bg The dealer's background as a Drawable.
     * 
     * @return True if the background image was successfully cached, else false.
     * 
     * @throws MelvaLinException if an error has occurred.
     */
    public boolean cacheDealerBackground(Context ctx, String bgUrl, Drawable bg) throws MelvaLinException {
        FileOutputStream fos = null;        
        try {
            // The file name comes from the URL's hash, not the URL itself.
            String filepath = getImageFilepath(bgUrl);
            Bitmap bitmap = ((BitmapDrawable) bg).getBitmap();
            fos = new FileOutputStream(filepath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            return true;
        } catch (Exception e) {
            throw new MelvaLinException(ctx.getString(R.string.error_caching_images), e);
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e2) {
                throw new MelvaLinException(ctx.getString(R.string.error_caching_images), e2);
            }
        }
    }
    
    /**
     * @return The filepath of the cached image (with .jpg extension) 
     *  for the given product and image ID.
     */
    private String getImageFilepath(int productId, int imageId) {
        StringBuilder filename = new StringBuilder();
        filename.append(cacheDir.getAbsolutePath());
        // For example, product 42 and image 0 give "<cacheDir>/42_0.jpg".
        filename.append("/").append(productId).append("_").append(imageId);
        filename.append(".jpg");
        return filename.toString();
    }
    
    /**
     * @return The filepath of the cached image (with .jpg extension) 
     *  for the given product and label.
     */
    private String getImageFilepath(int productId, String iconUrl) {
        StringBuilder filename = new StringBuilder();
        filename.append(cacheDir.getAbsolutePath());
        // iconUrl is inserted as given. Product 42 with label "a" gives "<cacheDir>/42_a.jpg".
        filename.append("/").append(productId).append("_").append(iconUrl);
        filename.append(".jpg");
        return filename.toString();
    }
    
    /**
     * @return The filepath for the cached dealer background with the given name.
     */
    private String getImageFilepath(String name) {
        StringBuilder filepath = new StringBuilder();
        filepath.append(cacheDir.getAbsolutePath());
        // hashCode may be negative, giving names like "-1234.jpg". Two URLs with the same hash
        // share one file.
        filepath.append("/").append(name.hashCode());
        filepath.append(".jpg");
        return filepath.toString();
    }
    
    /**
     * Load a product's icon that was previously cached.
     */
    public Drawable load(Context ctx, int productId, String iconUrl) {        
        Logger.logDebug(LOG_TAG, "Loading icon from cache for product ID " + productId);
        
        BitmapDrawable icon = null;
        
        String filepath = getImageFilepath(productId, iconUrl);
        File imageFile = new File(filepath);
        
        // Returns null when nothing is cached, so the caller has to fetch the icon.
        if (imageFile.exists()) {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // RGB_565 uses 2 bytes per pixel and has no alpha channel, so any transparency in a
            // cached PNG is lost.
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            opt.inPurgeable = true;
            opt.inDither = true;
            Bitmap bitmap = BitmapFactory.decodeFile(filepath, opt);
            icon = new BitmapDrawable(bitmap);
        }
    
        return icon;
    }
    
    /**
     * Loads product images that were previously cached.
     */
    public Drawable[] load(Context ctx, Product product) {
        Logger.logDebug(LOG_TAG, "Loading images from cache for product " + product.getName());
        
        int galleryCount = product.getGalleryCount();
        Drawable[] images = new Drawable[galleryCount];
        int productId = product.getId();
        
        // Indices are 0-based, matching the names written by cache(ctx, productId, pics).
        for (int imageId = 0; imageId < galleryCount; imageId++) {
            String filepath = getImageFilepath(productId, imageId);
            File imageFile = new File(filepath);
            // The load is all or nothing: one missing file makes the whole result null. A
            // galleryCount of 0 returns an empty array.
            if (!imageFile.exists()) {
                images = null;
                break;
            }
            
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            opt.inPurgeable = true;
            opt.inDither = true;
            Bitmap bitmap = BitmapFactory.decodeFile(filepath, opt);
            images[imageId] = new BitmapDrawable(ctx.getResources(), bitmap);
        }
        
        return images;
    }
    
    /**
     * Loads a dealer background that's already been cached.
     */
    public Drawable load(Context ctx, String bgUrl) {
        BitmapDrawable bg = null;
        
        String filepath = getImageFilepath(bgUrl);
        File imageFile = new File(filepath);

        if (imageFile.exists()) {            
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            opt.inPurgeable = true;
            opt.inDither = true;
            Bitmap bitmap = BitmapFactory.decodeFile(filepath, opt);
            bg = new BitmapDrawable(ctx.getResources(), bitmap);            
        }
        
        return bg;
    }
    
    /**
     * Clears the image cache.
     */
    public static void clearImageCache(Context ctx) {
        try {            
            if (cacheDir != null && cacheDir.isDirectory()) {
                // This removes the pics directory itself, so it is made again for the instances
                // that still use it.
                deleteDir(ctx, cacheDir);
                cacheDir.mkdirs();
            }
            // Skipped if deletion throws, so the set may still name products whose files are gone.
            cachedProducts.clear();
        } catch (Exception e) {
            Logger.logException(LOG_TAG, ctx.getString(R.string.error_clearing_cache), e);
        }
    }
    
    /**
     * Recursively deletes all files in a given directory.
     *
     * @param dir The directory.
     * @return True if successful, else false.
     */
    public static boolean deleteDir(Context ctx, File dir) {
        
        // Depth-first. The first failed delete stops the walk and leaves the remaining entries in
        // place.
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(ctx, new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        // A directory can only be deleted once its children are gone, so this runs after the loop.
        return dir.delete();
    }
    
    /**
     * @param productId The integer ID of the product.
     * 
     * @return True if the product's pictures are in cache, else false.
     */
    public boolean picsCached(int productId) {
        return cachedProducts.contains(productId);
    }
    
    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Any broadcast delivered to this receiver clears the whole image cache.
        clearImageCache(ctx);
    }
}
