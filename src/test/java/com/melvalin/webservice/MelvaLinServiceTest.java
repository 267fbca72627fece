/*
 * Tests MelvaLinService, obtained with getInstance, against the dealer JSON in DATA served by
 * TestSupport. It covers the dealer list and API key, categories and products, image downloads
 * from the server's assets folder, plain and geo notifications, and the error path for a dealer
 * the server refuses. Images are written with ImageIO as JPEGs of distinct widths, so each
 * returned drawable can be matched to its file.
 */
package com.melvalin.webservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.melvalin.R;
import com.melvalin.TestSupport;
import com.melvalin.dealer.Category;
import com.melvalin.dealer.Dealer;
import com.melvalin.dealer.Product;
import com.melvalin.notification.Notification;
import com.melvalin.util.MelvaLinException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collection;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MelvaLinServiceTest {
    /**
     * Dealer 7 has categories Trucks (product 42 with two gallery images and product 43 with none)
     * and Vans (product 50), plus one plain and one geo notification. Dealer 9 has nothing.
     */
    private static final String DATA = """
        {"dealers": [
          {"id": "7", "code": "champs", "name": "The Car Champs", "flurry_key": "KEY-7",
           "locations": [{"latitude": 40.5, "longitude": -80.25}],
           "categories": [{"id": 1, "name": "Trucks", "products": [
                             {"id": 42, "name": "Hauler", "gallery_count": 2},
                             {"id": 43, "name": "Tow", "gallery_count": 0}]},
                          {"id": 2, "name": "Vans", "products": [{"id": 50, "name": "Box", "gallery_count": 1}]}],
           "notifications": [{"id": 1, "message": "Sale", "geo": false},
                             {"id": 2, "message": "Welcome in", "geo": true}]},
          {"id": "9", "code": "acme", "name": "Acme Autos", "flurry_key": "KEY-9",
           "locations": [], "categories": [], "notifications": []}]}
        """;

    @Rule
    public TestSupport server = new TestSupport();
    private Context ctx;
    private MelvaLinService service;
    /**
     * Built locally with dealer 7's id, code and name; changing only the code makes the server
     * refuse it.
     */
    private Dealer champs = new Dealer("7", "champs", "The Car Champs");

    @Before
    public void setUp() throws Exception {
        server.startServer(DATA);
        ctx = RuntimeEnvironment.getApplication();
        service = MelvaLinService.getInstance(ctx);
    }

    @Test
    public void dealersComeSortedByNameWithTheirApiKey() throws Exception {
        List<Dealer> dealers = service.getDealers(ctx);

        assertEquals(2, dealers.size());
        // Dealers are sorted by name, so Acme Autos (9) comes first even though DATA lists dealer
        // 7 first.
        assertEquals("9", dealers.get(0).getId());
        assertEquals("acme", dealers.get(0).getCode());
        assertEquals("7", dealers.get(1).getId());
        // The API key is dealer 7's flurry_key, KEY-7.
        assertEquals("KEY-7", service.getDealerApiKey(ctx, dealers.get(1)));
    }

    @Test
    public void categoriesAndTheirProducts() throws Exception {
        Category[] categories = service.getCategories(ctx, champs);
        assertEquals(2, categories.length);
        // Categories keep DATA's order: Trucks, then Vans.
        assertEquals("Vans", categories[1].getName());

        // categories[0] is Trucks, id 1, whose products are 42 and 43.
        Product[] products = service.getProducts(ctx, champs, categories[0].getId());
        assertEquals(2, products.length);
        assertEquals(42, products[0].getId());
        assertEquals("Hauler", products[0].getName());
        assertEquals(2, products[0].getGalleryCount());
    }

    @Test
    public void backgroundIsDownloadedOnceAndPicturesOnePerGalleryImage() throws Exception {
        // Assets sit at <dealer id>/background.jpg and <product id>/gallery/<id>_<n>.jpg, with n
        // counting from 1. Widths 12, 5 and 6 tell them apart.
        File background = asset("7/background.jpg", 12);
        asset("42/gallery/42_1.jpg", 5);
        asset("42/gallery/42_2.jpg", 6);

        assertEquals(12, width(service.getBackground(ctx, champs)));
        // Deleting the file before the second call shows that the background is kept after its
        // first download.
        background.delete();
        assertEquals(12, width(service.getBackground(ctx, champs)));

        // A gallery count of 2 gives 42_1 then 42_2, in that order.
        Drawable[] pics = service.getPics(ctx, new Product(42, "Hauler", 2));
        assertEquals(2, pics.length);
        assertEquals(5, width(pics[0]));
        assertEquals(6, width(pics[1]));
    }

    @Test
    public void notificationsAndGeoNotifications() {
        // getNotifications keeps only the geo false entries, and getGeoNotification only the geo
        // true ones.
        assertArrayEquals(new String[] {"Sale"}, messages(service.getNotifications(ctx, champs)));
        assertArrayEquals(new String[] {"Welcome in"},
            messages(service.getGeoNotification(ctx, champs)));
    }

    @Test
    public void aRefusedDealerFailsWithTheLocalizedMessage() {
        Dealer wrongCode = new Dealer("7", "guess", "The Car Champs");
        try {
            service.getCategories(ctx, wrongCode);
            fail();
        } catch (MelvaLinException e) {
            // The refusal surfaces as a MelvaLinException carrying the error_loading_categories
            // string.
            assertEquals(ctx.getString(R.string.error_loading_categories), e.getMessage());
        }
        // For the same dealer, getNotifications gives null instead of throwing.
        assertNull(service.getNotifications(ctx, wrongCode));
    }

    private File asset(String path, int width) throws Exception {
        File file = new File(server.getAssets(), path);
        file.getParentFile().mkdirs();
        // Writes a 4-pixel-high RGB JPEG; only its width is read back.
        ImageIO.write(new BufferedImage(width, 4, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    private static int width(Drawable drawable) {
        return ((BitmapDrawable) drawable).getBitmap().getWidth();
    }

    private static String[] messages(Collection<Notification> notifications) {
        // Keeps the collection's order, which assertArrayEquals then compares.
        return notifications.stream().map(Notification::getMessage).toArray(String[]::new);
    }
}
