/*
 * Tests the shared MFEMakeupCMS against the bundled offline catalogue: seeding the cache from
 * assets, loading it back, querying products, shades and looks, refusing malformed data, and
 * clearing. Every test uses the same instance, so the @After hook clears the cache to give each
 * test an empty start. load() turns the asynchronous completion handler into a blocking call, and
 * the update tests reuse it.
 */
package com.selverel.mfemakeupkit.cms;

import android.content.Context;
import android.graphics.Color;

import com.selverel.mfemakeupkit.effects.MFEMakeupEyeshadowLayer;
import com.selverel.mfemakeupkit.effects.MFEMakeupProductCategory;
import com.selverel.mfemakeupkit.test.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * MFEMakeupCMS as a caller uses it with the app's bundled catalogue.
 */
@RunWith(RobolectricTestRunner.class)
public class MFEMakeupCMSTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Cached state left by one test would be seen by the next if clear() did not run after each
     * test.
     */
    private final MFEMakeupCMS cms = MFEMakeupCMS.sharedInstance();

    @After
    public void clear() {
        cms.clearCache(context);
    }

    private InputStream asset(String name) throws IOException {
        return context.getAssets().open(name);
    }

    private static InputStream text(String json) {
        return new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Loads the cache and returns the handler's error, null on success.
     */
    static MFEMakeupCMSException load(MFEMakeupCMS cms, Context context) throws InterruptedException {
        // One-element arrays let the anonymous handler store results that this method reads
        // afterwards, because captured locals must be effectively final.
        final MFEMakeupCMSException[] error = new MFEMakeupCMSException[1];
        final boolean[] done = new boolean[1];
        cms.loadCachedData(context, new MFEMakeupCMS.LoadDataCompletionHandler() {
            @Override
            public void onLoadDataCompleted(boolean success, MFEMakeupCMSException loadError) {
                // Checks the handler's contract on every call: success is true exactly when no
                // error is passed.
                assertEquals(loadError == null, success);
                error[0] = loadError;
                done[0] = true;
            }
        });
        // The handler may run after loadCachedData returns, so the error is read only once done
        // has been set.
        TestSupport.waitUntil("the CMS load", () -> done[0]);
        return error[0];
    }

    @Test
    public void offlineDataLoadsAndIsFoundThenCleared() throws Exception {
        // Seeds products, looks and the image zip in one call; the queries below run only after
        // load() has read the cache back.
        cms.initializeCacheWithOfflineData(context, asset("offline_products.json"), asset("offline_looks.json"), asset("offline_images.zip"));
        assertTrue(cms.hasCachedData(context));
        assertTrue(cms.hasCachedData(context, MFEMakeupCMS.Service.Looks));
        assertNull(load(cms, context));

        assertEquals(3, cms.getMakeupProducts(MFEMakeupProductCategory.Lip).size());
        MFEMakeupCMSProduct ruby = cms.getMakeupProduct("LIP001", MFEMakeupProductCategory.Lip);
        assertEquals("Ruby Red", ruby.upcName.get("en"));
        assertEquals(Color.rgb(200, 20, 40), cms.getMakeupShade("LIP001", MFEMakeupProductCategory.Lip).maskLayer.product.color);
        assertEquals(80, ruby.shades.get(0).maskLayer.product.amount);
        // Lookups key on UPC and category together, so a lip UPC asked for under Blush gives null.
        assertNull(cms.getMakeupProduct("LIP001", MFEMakeupProductCategory.Blush));
        assertTrue(cms.getMakeupShade("ES001", MFEMakeupProductCategory.EyeShadow).maskLayer instanceof MFEMakeupEyeshadowLayer);
        assertTrue(cms.getUPCList().contains("BR002"));

        assertEquals(2, cms.getLooks().size());
        MFEMakeupCMSLook glam = cms.getLookForID(1);
        assertEquals("Evening Glam", glam.lookNames.get("en"));
        assertEquals(5, glam.cmsProducts.size());
        assertEquals(5, glam.tutorial.steps.size());
        assertNotNull("the thumbnail comes from the bundled zip", glam.thumbnail);
        // The look's lip layer equals the Ruby Red shade's layer, which ties look products to
        // catalogue entries.
        assertEquals(ruby.shades.get(0).maskLayer, glam.look.lipLayer);

        // After clearing, the product lookup gives null rather than an empty list, while getLooks
        // gives an empty list.
        cms.clearCache(context);
        assertFalse(cms.hasCachedData(context));
        assertNull(cms.getMakeupProducts(MFEMakeupProductCategory.Lip));
        assertTrue(cms.getLooks().isEmpty());
    }

    @Test
    public void badOfflineDataIsRefused() throws Exception {
        // Each entry fails a different check: text that does not parse, a non-success status, an
        // older cmsVersion and a negative timestamp. All four must raise InvalidOfflineData.
        String[] badProducts = {
                "not json",
                "{\"status\": \"failure\", \"cmsVersion\": \"v3.1\", \"data\": {\"timestamp\": 1}}",
                "{\"status\": \"success\", \"cmsVersion\": \"v2\", \"data\": {\"timestamp\": 1}}",
                "{\"status\": \"success\", \"cmsVersion\": \"v3.1\", \"data\": {\"timestamp\": -1}}",
        };
        for (String products : badProducts) {
            try {
                // Looks and images are null here, so the products check alone decides the outcome.
                cms.initializeCacheWithOfflineData(context, text(products), null, null);
                fail("accepted " + products);
            } catch (MFEMakeupCMSException error) {
                assertEquals(CmsErrorCode.InvalidOfflineData.message, error.getMessage());
            }
            // A refused seed must leave nothing cached.
            assertFalse(cms.hasCachedData(context));
        }

        // products are saved before the looks are checked, so bad looks leave the products
        try {
            cms.initializeCacheWithOfflineData(context, asset("offline_products.json"), text("{\"status\": \"success\"}"), null);
            fail("accepted looks without a version");
        } catch (MFEMakeupCMSException error) {
            assertEquals(CmsErrorCode.InvalidOfflineData.message, error.getMessage());
        }
        assertTrue(cms.hasCachedData(context, MFEMakeupCMS.Service.Products));
        assertFalse(cms.hasCachedData(context, MFEMakeupCMS.Service.Looks));
    }

    @Test
    public void loadingAnEmptyCacheFails() throws Exception {
        // With nothing seeded, load reports EmptyCache; the @After hook guarantees this empty
        // start.
        MFEMakeupCMSException error = load(cms, context);
        assertEquals(CmsErrorCode.EmptyCache.message, error.getMessage());
        assertTrue(cms.getLooks().isEmpty());
    }
}
