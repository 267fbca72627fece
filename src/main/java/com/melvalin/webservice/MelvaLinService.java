/*
 * Builds request URLs for the dealer web API from a configured root and fetches dealers,
 * categories, products, notifications and images through a shared WebService, handing text
 * responses to a ResponseParser. Each fetch builds its URL, reads the response and parses it. Most
 * fetches wrap any failure in a MelvaLinException with a localized message, but the two
 * notification fetches log it and return null instead. The dealer background is read from the
 * ImageCacher first and is only downloaded and written to it on a miss. The API root and
 * WebService are static fields set by the constructor, so each new instance replaces them for
 * every instance.
 */
package com.melvalin.webservice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.melvalin.R;
import com.melvalin.dealer.Category;
import com.melvalin.dealer.Dealer;
import com.melvalin.dealer.Product;
import com.melvalin.notification.Notification;
import com.melvalin.notification.NotificationProvider;
import com.melvalin.util.MelvaLinException;
import com.melvalin.util.ErrorUtil;
import com.melvalin.util.IOUtils;
import com.melvalin.util.ImageCacher;
import com.melvalin.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Access to MelvaLin web services.
 */
public class MelvaLinService implements NotificationProvider {    
    private static final String TAG = MelvaLinService.class.getSimpleName();
    
    /**
     * Holds the shared instance handed out by getInstance. The create method does not use or
     * update it.
     */
    private static MelvaLinService amtvService = null;
    private static WebService webService;
    private static String apiRoot;
    
    /**
     * Unlike the static fields, each instance gets its own parser.
     */
    private ResponseParser parser;
    
    private MelvaLinService(Context ctx) {
        apiRoot = ctx.getString(R.string.apiRoot);
        parser = ResponseParser.create();
        webService = WebService.create(ctx);        
    }
    
    /**
     * Always builds a new service, which also resets the static root and WebService that all
     * instances share.
     */
    public static MelvaLinService create(Context ctx) {
        return new MelvaLinService(ctx);
    }
    
    /**
     * Creates the shared instance on first use only. On later calls the context is ignored.
     */
    public static MelvaLinService getInstance(Context ctx) {
        if (amtvService == null) {
            amtvService = MelvaLinService.create(ctx);
        }        
        return amtvService;
    }
    
    /**
     * Returns a list of dealers.
     */
    public List<Dealer> getDealers(Context ctx) 
        throws MelvaLinException {    
        // Any failure, including parsing, is rethrown as MelvaLinException with a localized
        // message.
        try {
            String url = getDealersUrl(ctx);
            String data = webService.getResponseData(url);
            List<Dealer> dealers = parser.parseDealers(ctx, webService, data);            
            // Orders the dealers by Dealer's own comparison before returning them.
            Collections.sort(dealers);            
            return dealers;
        } catch (Exception e) {
            String msg = ctx.getString(R.string.error_loading_dealers);            
            throw new MelvaLinException(msg, e);
        }
    }
    
    /**
     * Fetches a Flurry API key for the given dealer.
     * 
     * @param ctx Application context.
     * @param dealer The dealer.
     * 
     * @return The dealer's Flurry API key.
     * 
     * @throws MelvaLinException
     */
    public String getDealerApiKey(Context ctx, Dealer dealer) 
        throws MelvaLinException {    
        try {
            String url = getDealerApiKeyUrl(ctx, dealer);
            String data = webService.getResponseData(url);
            // The response is parsed for the dealer's Flurry key. Any failure, including a parse
            // failure, is wrapped below.
            String apiKey = parser.parseFlurryApiKey(ctx, webService, data);            
            return apiKey;        
        } catch (Exception e) {
            String msg = ctx.getString(R.string.error_loading_flurry_api_key);            
            throw new MelvaLinException(msg, e);
        }        
    }
    
    /**
     * Returns a dealer's background image.
     */
    public Drawable getBackground(Context ctx, Dealer dealer) 
        throws MelvaLinException {

        try {
            // Cache-first lookup: the cached file is keyed on the hash of the background URL. On a
            // miss the image is downloaded and written to the cache. If the cache write fails, the
            // whole call fails even though the download succeeded.
            ImageCacher ic = new ImageCacher(ctx);
            String bgUrl = getBackgroundUrl(ctx, dealer);
            Drawable bg = ic.load(ctx, bgUrl);
            if (bg == null) {
                bg = getImage(ctx, bgUrl);
                ic.cacheDealerBackground(ctx, bgUrl, bg);
            }
            return bg;
        } catch (Exception e) {
            String msg = ctx.getString(R.string.error_loading_background);
            throw new MelvaLinException(msg, e);
        }        
    }
    
    /**
     * Returns a list of dealer categories.
     */
    public Category[] getCategories(Context ctx, Dealer dealer) 
        throws MelvaLinException {
        
    	try {
    		String url = getCategoriesUrl(ctx, dealer);
    		String data = webService.getResponseData(url);
    		// Categories are returned in the order the parser produces them, with no sorting.
    		return parser.parseCategories(ctx, webService, data);
    	} catch (Exception e) {
            String msg = ctx.getString(R.string.error_loading_categories);
            throw new MelvaLinException(msg, e);
    	}
    }
    
    /**
     * Returns products for dealer.
     */
    public Product[] getProducts(Context ctx, Dealer dealer, int categoryId) 
        throws MelvaLinException {
        
    	try {
    		String url = getProductsUrl(ctx, dealer, categoryId);
    		String data = webService.getResponseData(url);
    		// Products are limited to one category by the template_compid parameter that
    		// getProductsUrl adds.
    		return parser.parseProducts(ctx, webService, data);
    	} catch (Exception e) {
            String msg = ctx.getString(R.string.error_loading_products);
            throw new MelvaLinException(msg, e);
    	}
    }
    
    /**
     * Returns user notifications for the dealer provided.
     */
    @Override
    public Collection<Notification> getNotifications(Context ctx, Dealer dealer) {
        
        // Stays null if any step fails. Callers get null rather than an exception and must handle
        // that case.
        Collection<Notification> notifications = null;
        
        try {            
            String url = getNotificationsUrl(ctx, dealer);
            String data = webService.getResponseData(url);
            notifications = parser.parseNotifications(ctx, webService, data);
        } catch (Exception e) {
            Logger.logError(TAG, "Error loading notifications: " + e.getLocalizedMessage());            
        }
        
        return notifications;
    }
    
    /**
     * Returns Geo-aware user notifications for the dealer provided.
     */
    @Override
    public Collection<Notification> getGeoNotification(Context ctx, Dealer dealer) {
        Collection<Notification> notifications = null;
        
        try {
            // The same request as getNotifications, with geo=true added to the query.
            String url = getNotificationsUrl(ctx, dealer, true);
            String data = webService.getResponseData(url);
            notifications = parser.parseNotifications(ctx, webService, data);
        } catch (Exception e) {
            Logger.logError(TAG, "Error loading notifications: " + e.getLocalizedMessage());
        }
        
        return notifications;
    }
    
    /**
     * Given an image URL this method returns a Drawable object.
     */
    private Drawable getImage(Context ctx, String url) 
    	throws MelvaLinException {
    	
        // Opened outside the try, so a failure here is neither reported nor wrapped by the catch
        // below.
        InputStream is = webService.getResponseStream(url);
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inPurgeable = true;
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            // decodeStream returns null when the data cannot be decoded as an image; that fails
            // the call like any other error here.
            Bitmap image = BitmapFactory.decodeStream(is, null, opt);
            if (image == null) {
                throw new IOException("No image could be decoded from " + url);
            }
            Drawable drawable = new BitmapDrawable(image);
            is.close();
            return drawable;
        } catch (Exception e) {
            String logMsg = ctx.getResources().getString(R.string.error_creating_image_from_url);
            // Logs and reports the failure with a technical message, then rethrows with a message
            // meant for the user.
            ErrorUtil.logAndReportException(TAG, logMsg, e);
            String userMsg = ctx.getString(R.string.error_loading_image);
            throw new MelvaLinException(userMsg, e);
        } finally {
            // Runs on the error path too, so the stream is closed even when decoding fails.
            IOUtils.close(is);
        }
    }
    
    /**
     * Get the product's gallery images.
     */
    public Drawable[] getPics(Context ctx, Product product)
        throws MelvaLinException {
        	
		try {
	        // A gallery count of zero gives an empty array. Any single failed download fails the
	        // whole call, and no partial array is returned.
	        int galleryCount = product.getGalleryCount();
	        Drawable[] pics = new Drawable[galleryCount];
	        for (int i = 0; i < galleryCount; i++) {
	            // The server numbers gallery images from 1. For a product with id 42 and a count
	            // of 3, slots 0 to 2 hold the files ending in 42_1.jpg, 42_2.jpg and 42_3.jpg.
	            String imgUrl = getProductImageUrl(ctx, product, i + 1);
	            pics[i] = getImage(ctx, imgUrl);
	        }	
			return pics;
        } catch (Exception e) {
            String msg = ctx.getString(R.string.error_loading_product_pics);
            throw new MelvaLinException(msg, e);
        }
    }

    public String getDealersUrl(Context ctx) {
		// Gives the API root, then the flash data path, then "?mode=get_all_accounts".
		return apiRoot + ctx.getString(R.string.flashDataPath) + "?"
			+ getParameterString("mode", "get_all_accounts");
    }

    private String getDealerApiKeyUrl(Context ctx, Dealer dealer) {
        // This is the only URL builder that checks the dealer for null. The others fail on the
        // dealer's first getter call instead.
        if (dealer == null)
            throw new IllegalArgumentException("dealer=null");
            
        StringBuilder url = new StringBuilder();
        url.append(apiRoot);
        url.append(ctx.getString(R.string.flashDataPath));
        url.append("?");
        url.append(getParameterString("mode", "get_flurry_code1"));
        url.append("&").append(getParameterString("id", dealer.getId()));
        url.append("&").append(getParameterString("code", dealer.getCode()));
        
        return url.toString();
    }
    
    private String getBackgroundUrl(Context ctx, Dealer dealer) {
    	StringBuilder url = new StringBuilder();
    	url.append(apiRoot);
    	url.append(ctx.getString(R.string.assetPath));
    	// The background resource string is appended directly after the dealer id, with no
    	// separator added here.
    	url.append("/").append(dealer.getId()).append(ctx.getString(R.string.background));
    	return url.toString();
    }
    
    private String getProductImageUrl(Context ctx, Product product, int imageIndex) {
    	StringBuilder url = new StringBuilder();
    	url.append(apiRoot);
    	url.append(ctx.getString(R.string.assetPath));
    	url.append("/").append(product.getId());
    	url.append(ctx.getString(R.string.gallery));
    	// The product id appears twice: once as the folder before the gallery path and once as the
    	// file-name prefix, for example "/42" + gallery + "/42_3.jpg".
    	url.append("/").append(product.getId()).append("_");
    	url.append(Integer.toString(imageIndex));
    	url.append(".jpg");
		return url.toString();
    }
    
    public String getProduct360Url(Context ctx, Product product) {
    	StringBuilder url = new StringBuilder();
    	url.append(apiRoot);
    	url.append(ctx.getString(R.string.product360Path));
    	// Writes the parameter by hand rather than through getParameterString, which gives the
    	// same "id=value" form.
    	url.append("?id=").append(product.getId());
		return url.toString();
    }
    
    public String getProductVideoUrl(Context ctx, Product product) {
    	StringBuilder url = new StringBuilder();
    	url.append(apiRoot);
    	url.append(ctx.getString(R.string.assetPath));
    	url.append("/").append(product.getId());
    	// The video suffix follows the product id directly, as the background suffix does for
    	// dealers.
    	url.append(ctx.getString(R.string.product_video_suffix));
    	return url.toString();
    }
    
    private String getCategoriesUrl(Context ctx, Dealer dealer) {
        StringBuilder url = new StringBuilder();
    	url.append(apiRoot);
    	url.append(ctx.getString(R.string.flashDataPath));
    	url.append("?");
    	url.append(getParameterString("id", dealer.getId()));
    	url.append("&").append(getParameterString("code", dealer.getCode()));
    	// Parameters appear in the order id, code, mode. Callers that compare URLs rely on this
    	// exact order.
    	url.append("&").append(getParameterString("mode", "get_template_list_iphone"));
    	return url.toString();
    }
    
    private String getProductsUrl(Context ctx, Dealer dealer, int categoryId) {
        StringBuilder url = new StringBuilder();
    	url.append(apiRoot);
    	url.append(ctx.getString(R.string.flashDataPath));
    	url.append("?");
    	url.append(getParameterString("id", dealer.getId()));
    	url.append("&").append(getParameterString("code", dealer.getCode()));
    	url.append("&").append(getParameterString("mode", "get_display_data_iphone"));
    	// Identical to the categories query, except for a different mode and the extra category id
    	// parameter.
    	url.append("&").append(getParameterString("template_compid", Integer.toString(categoryId)));
    	return url.toString();
    }
    
    private String getNotificationsUrl(Context ctx, Dealer dealer, boolean isGeo) {
        StringBuilder url = new StringBuilder();
    	url.append(apiRoot);
    	url.append(ctx.getString(R.string.flashDataPath));
    	url.append("?");
    	url.append(getParameterString("id", dealer.getId()));
    	url.append("&").append(getParameterString("code", dealer.getCode()));
    	url.append("&").append(getParameterString("mode", "get_notifications"));
    	
    	// Only geo requests add the geo flag. Plain requests leave it out altogether rather than
    	// sending false.
    	if (isGeo)
    		url.append("&").append(getParameterString("geo", "true"));
    	
    	return url.toString();    
    }
    
    private String getNotificationsUrl(Context ctx, Dealer dealer) {
        // Builds the plain, non-geo notification URL.
        return getNotificationsUrl(ctx, dealer, false);
    }
    
    /**
     * Values are inserted as given, with no URL encoding. For example, ("mode",
     * "get_notifications") gives "mode=get_notifications".
     */
    private String getParameterString(String paramName, String paramValue) {
    	return paramName + "=" + paramValue;
    }
}
