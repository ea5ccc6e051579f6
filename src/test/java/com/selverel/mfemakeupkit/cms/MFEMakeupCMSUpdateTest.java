/*
 * Tests MFEMakeupCMS.performUpdate over the network against a web-service process started once for
 * the class. A reader thread echoes that process's output, records the text after each logged GET
 * in requestLog, and releases a latch when the service says it is serving. Each test runs updates
 * through a blocking helper, then checks the cache and the recorded requests. The @After hook
 * clears both, so no test sees another's data or requests.
 */
package com.selverel.mfemakeupkit.cms;

import android.content.Context;

import com.selverel.mfemakeupkit.MFEMakeupEngine;
import com.selverel.mfemakeupkit.effects.MFEMakeupProductCategory;
import com.selverel.mfemakeupkit.test.TestSupport;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * MFEMakeupCMS.performUpdate against the CMS web service stand-in on 127.0.0.1:443.
 */
@RunWith(RobolectricTestRunner.class)
public class MFEMakeupCMSUpdateTest {
    private static Process service;
    /**
     * Synchronized because the reader thread adds entries while the test thread reads and clears
     * the list.
     */
    private static final List<String> requestLog = Collections.synchronizedList(new ArrayList<String>());
    private final Context context = RuntimeEnvironment.getApplication();
    private final MFEMakeupCMS cms = MFEMakeupCMS.sharedInstance();

    /**
     * Runs the service in a JVM of its own, as it would run beside the app, and collects the
     * requests it logs.
     */
    @BeforeClass
    public static void startService() throws Exception {
        // Starts the running JVM's java binary on the compiled test classes, passing a stubs
        // directory, a .p12 keystore and port 443; stderr is merged into stdout so one reader sees
        // every line.
        service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/test-classes",
                "cmswebservice.CmsWebService", "stubs/cms-webservice", "target/cms-webservice.p12", "443")
                .redirectErrorStream(true).start();
        final BufferedReader output = new BufferedReader(new InputStreamReader(service.getInputStream(), StandardCharsets.UTF_8));
        final CountDownLatch serving = new CountDownLatch(1);
        // Reads the child's output without pause, so the child never blocks on a full pipe, and
        // parses each line as it arrives.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (String line; (line = output.readLine()) != null; ) {
                        System.out.println(line);
                        if (line.startsWith("CmsWebService GET ")) {
                            // Stores what follows the prefix, a request path with its query, which
                            // the tests search for brandHashId and timestamp.
                            requestLog.add(line.substring("CmsWebService GET ".length()));
                        } else if (line.startsWith("CmsWebService serving")) {
                            serving.countDown();
                        }
                    }
                } catch (IOException ignored) {
                }
            }
        }).start();
        // Fails the whole class if the service has not announced itself within 30 seconds.
        assertTrue("the service started", serving.await(30, TimeUnit.SECONDS));
    }

    @AfterClass
    public static void stopService() {
        // Ends the child process so the service does not keep running and holding its port after
        // the tests.
        service.destroy();
    }

    @After
    public void clear() {
        cms.clearCache(context);
        // Requests from one test must not count toward another test's assertions, such as the size
        // check of 1 in the options test.
        requestLog.clear();
    }

    /**
     * services takes the Service constants as an int; a value of 0 names no service and is
     * refused.
     */
    private static MFEMakeupCMS.UpdateOptions options(String brand, int services) {
        MFEMakeupCMS.UpdateOptions options = new MFEMakeupCMS.UpdateOptions();
        options.brandHash = brand;
        options.services = services;
        return options;
    }

    /**
     * Runs an update; returns {changed, error} as the handler got them, with success checked
     * against the error.
     */
    private Object[] update(MFEMakeupCMS.UpdateOptions options) throws InterruptedException {
        // result[0] holds changed as a Boolean and result[1] holds the error; the caller casts
        // them back.
        final Object[] result = new Object[2];
        final boolean[] done = new boolean[1];
        cms.performUpdate(context, options, MFEMakeupEngine.Region.US, new MFEMakeupCMS.UpdateCompletionHandler() {
            @Override
            public void onUpdateCompleted(boolean success, boolean changed, MFEMakeupCMSException error) {
                assertEquals(error == null, success);
                result[0] = changed;
                result[1] = error;
                done[0] = true;
            }
        });
        TestSupport.waitUntil("the update", () -> done[0]);
        return result;
    }

    @Test
    public void updateFillsAndSavesThenAsksOnlyForNewerData() throws Exception {
        // The first update has no saved timestamp, so the request omits one, the full catalogue
        // comes back and changed is true.
        Object[] first = update(options("demo-brand", MFEMakeupCMS.Service.Looks));
        assertNull(first[1]);
        assertEquals(true, first[0]);
        assertNotNull(cms.getMakeupProduct("LIP004", MFEMakeupProductCategory.Lip));
        assertEquals(2, cms.getLooks().size());
        assertNotNull("the thumbnail is fetched from the service", cms.getLookForID(2).thumbnail);
        assertTrue(cms.hasCachedData(context, MFEMakeupCMS.Service.Looks));
        // Index 0 is the first request the update made, the catalogue request that carries the
        // brand.
        assertTrue(requestLog.get(0).contains("brandHashId=demo-brand"));
        assertFalse(requestLog.get(0).contains("timestamp"));

        requestLog.clear();
        Object[] second = update(options("demo-brand", MFEMakeupCMS.Service.Looks));
        assertNull(second[1]);
        // The second request carries the timestamp saved from the first response, so only newer
        // data is asked for; the product found next comes from the cached copy.
        assertTrue(requestLog.get(0).contains("&timestamp=1710000000"));
        assertNotNull("kept through the cached copy", cms.getMakeupProduct("LIP004", MFEMakeupProductCategory.Lip));
        assertEquals(2, cms.getLooks().size());

        // Reloading from storage shows the update was saved and not only held in memory: four lip
        // products, one more than the bundled offline set.
        assertNull(MFEMakeupCMSTest.load(cms, context));
        assertEquals(4, cms.getMakeupProducts(MFEMakeupProductCategory.Lip).size());
    }

    @Test
    public void unknownBrandAndBadOptionsComeBackAsErrors() throws Exception {
        Object[] unknown = update(options("no-such-brand", MFEMakeupCMS.Service.Looks));
        // An unknown brand reaches the service, comes back as RequestError and leaves the cache
        // empty.
        assertEquals(CmsErrorCode.RequestError.message, ((MFEMakeupCMSException) unknown[1]).getMessage());
        assertFalse(cms.hasCachedData(context));

        // A null brand and a services value of 0 both fail as InvalidUpdateOptions without a
        // request, so the log holds only the unknown-brand request and its size is 1.
        Object[] noBrand = update(options(null, MFEMakeupCMS.Service.Looks));
        assertEquals(CmsErrorCode.InvalidUpdateOptions.message, ((MFEMakeupCMSException) noBrand[1]).getMessage());
        Object[] noService = update(options("demo-brand", 0));
        assertEquals(CmsErrorCode.InvalidUpdateOptions.message, ((MFEMakeupCMSException) noService[1]).getMessage());
        assertEquals(1, requestLog.size());
    }
}
