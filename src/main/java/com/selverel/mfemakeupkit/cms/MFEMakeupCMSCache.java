/*
 * Keeps an in-memory copy of the makeup CMS catalogue, with products in a list and per category
 * and looks in a list, by id and by UPC, and mirrors its JSON feeds on disk under the app's files
 * directory. loadData reads the saved feeds, update downloads fresh ones, and loadOfflineData
 * writes caller-supplied feeds and an image archive straight to disk without touching memory. Both
 * async paths parse on the AsyncTask thread pool against a snapshot of the current products,
 * because looks are resolved against products. They then apply the results on the main thread
 * through restoreProducts and restoreLooks, which is also where every completion handler runs.
 */
package com.selverel.mfemakeupkit.cms;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.SparseArray;

import com.selverel.mfemakeupkit.MFEMakeupEngine;
import com.selverel.mfemakeupkit.effects.MFEMakeupProductCategory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

class MFEMakeupCMSCache {
//  region Private Constants
    private static final String FEED_VERSION = "v3.1";
    private static final String CMS_VERSION = "v3.1";

    /**
     * PLATFORM and SDK_VERSION are sent as query parameters on every update request.
     */
    private static final String PLATFORM = "android";
    /**
     * Directory under Context.getFilesDir() that holds both feeds, their timestamps and the
     * images; clearCache deletes it as a whole.
     */
    private static final String CACHE_DIR_NAME = "MFEMakeupCMS";
    private static final String SDK_VERSION = "4.2.0";

    /**
     * Each feed is paired with a timestamp file; CmsCache.saveFeed writes the two together and
     * update reads the timestamp back to add it to the request.
     */
    private static final String PRODUCTS_FILE_NAME = "products.json";
    private static final String PRODUCTS_TIMESTAMP_FILE_NAME = "products.timestamp";
    private static final String LOOKS_FILE_NAME = "looks.json";
    private static final String LOOKS_TIMESTAMP_FILE_NAME = "looks.timestamp";
    /**
     * Subdirectory passed to both parsers as imagesDir and used as the target when unzipping
     * offline images.
     */
    private static final String IMAGES_DIR_NAME = "CachedImages";
//  endregion

//  region Private Properties
    final static Object LOCK = new Object();

    /**
     * Flat product list in the order the parser returned it; the category scans walk this list, so
     * their results follow that order.
     */
    private ArrayList<MFEMakeupCMSProduct> products;
    /**
     * Per-category maps from product id to product, used for id lookups; the constructor fills one
     * map per enum value and restoreProducts only replaces their contents.
     */
    private EnumMap<MFEMakeupProductCategory, HashMap<String, MFEMakeupCMSProduct>> productsByCategory;
    /**
     * Holds only looks without a UPC, as filled by restoreLooks; looks with a UPC live in
     * looksByUpc instead.
     */
    private ArrayList<MFEMakeupCMSLook> looks;
    /**
     * Keyed by integer look id, separate from looksByUpc.
     */
    private SparseArray<MFEMakeupCMSLook> looksById;
    private HashMap<String, MFEMakeupCMSLook> looksByUpc;

//  endregion

//  region Constructors

    MFEMakeupCMSCache() {
        this.products = new ArrayList<>();
        this.productsByCategory = new EnumMap<>(MFEMakeupProductCategory.class);
        this.looks = new ArrayList<>();
        this.looksById = new SparseArray<>();
        this.looksByUpc = new HashMap<>();

        // Every category gets a map up front. get(category) is never null afterwards, and the
        // lookups, getProductIds, clearCache and restoreProducts dereference it without checks.
        for (MFEMakeupProductCategory category : MFEMakeupProductCategory.values()) {
            this.productsByCategory.put(category, new HashMap<String, MFEMakeupCMSProduct>());
        }
    }

//  endregion

    @Nullable
    MFEMakeupCMSProduct findProduct(@Nullable final String productId, @NonNull final MFEMakeupProductCategory category) {
        // The map is never null because of the constructor, so only the id needs checking: a null
        // or empty id, or one missing from this category's map, yields null.
        final HashMap<String, MFEMakeupCMSProduct> products = this.productsByCategory.get(category);
        if (TextUtils.isEmpty(productId) || !products.containsKey(productId)) {
            return null;
        }

        final MFEMakeupCMSProduct product = products.get(productId);
        // A product filed under this category's map but carrying a different category field is
        // treated as not found, so callers only get products whose category matches the one they
        // asked for.
        if (product == null || product.category != category) {
            return null;
        }

        return product;
    }

    @Nullable
    ArrayList<MFEMakeupCMSProduct> getProductsInCategory(@NonNull final MFEMakeupProductCategory category) {
        final ArrayList<MFEMakeupCMSProduct> result = new ArrayList<>();

        for (final MFEMakeupCMSProduct product : this.products) {
            if (product == null || product.category != category) {
                continue;
            }

            result.add(product);
        }

        return result.isEmpty() ? null : result;
    }

    @Nullable
    ArrayList<MFEMakeupCMSShade> getShades(@Nullable final String productId, @NonNull final MFEMakeupProductCategory category) {
        // Collects the non-null shades of the product found by findProduct; a missing product or
        // one whose shades are all null both give null.
        final ArrayList<MFEMakeupCMSShade> result = new ArrayList<>();

        final MFEMakeupCMSProduct product = this.findProduct(productId, category);
        if (product != null) {
            for (MFEMakeupCMSShade shade : product.shades) {
                if (shade == null) {
                    continue;
                }
                result.add(shade);
            }
        }

        return result.isEmpty() ? null : result;
    }

    @Nullable
    MFEMakeupCMSShade getFirstShade(@Nullable final String productId, @NonNull final MFEMakeupProductCategory category) {
        // Returns the first non-null shade in the product's order, or null when the product is
        // missing or every shade is null.
        final MFEMakeupCMSProduct product = this.findProduct(productId, category);
        if (product != null) {
            for (MFEMakeupCMSShade shade : product.shades) {
                if (shade == null) {
                    continue;
                }
                return shade;
            }
        }

        return null;
    }

    @Nullable
    ArrayList<MFEMakeupCMSShade> getShadesInCategory(@NonNull final MFEMakeupProductCategory category) {
        // Flattens the shades of every product in the category, in list order then shade order,
        // skipping null shades; null when nothing matched.
        final ArrayList<MFEMakeupCMSShade> result = new ArrayList<>();

        for (final MFEMakeupCMSProduct product : this.products) {
            if (product.category != category) {
                continue;
            }

            for (final MFEMakeupCMSShade shade : product.shades) {
                if (shade == null) {
                    continue;
                }

                result.add(shade);
            }
        }

        return result.isEmpty() ? null : result;
    }

    @NonNull
    Set<String> getProductIds() {
        // Union of the ids across all category maps, so an id filed under two categories appears
        // once.
        final HashSet<String> result = new HashSet<>();

        for (final MFEMakeupProductCategory category : MFEMakeupProductCategory.values()) {
            result.addAll(this.productsByCategory.get(category).keySet());
        }

        return result;
    }

    @NonNull
    Set<String> getLookUpcs() {
        final HashSet<String> result = new HashSet<>();
        // These are the keys of looksByUpc, copied so callers cannot change the map.
        result.addAll(this.looksByUpc.keySet());
        return result;
    }

    @Nullable
    MFEMakeupCMSLook findLookById(final int lookId) {
        // SparseArray lookup with an explicit null default for ids that are not present.
        return this.looksById.get(lookId, null);
    }

    @NonNull
    ArrayList<MFEMakeupCMSLook> getLooks() {
        // return a copy of the list
        return new ArrayList<>(this.looks);
    }

    @Nullable
    MFEMakeupCMSLook findLookByUpc(@Nullable final String lookUpc) {
        // Uses HashMap.get directly; a null UPC simply finds nothing unless a null key was stored.
        return this.looksByUpc.get(lookUpc);
    }

    @NonNull
    ArrayList<MFEMakeupCMSLook> getLooksWithUpc() {
        // return a copy of the values
        return new ArrayList<>(this.looksByUpc.values());
    }

    /**
     * The Looks bit wins: when it is set, both the products and looks files must exist as regular
     * files, whatever the Products bit says. With only Products set, the products file alone is
     * enough, and any other value returns false. For example, services = Products | Looks takes
     * the first branch and needs both files.
     */
    boolean hasCachedData(@NonNull final Context context, final int services) {
        if ((services & MFEMakeupCMS.Service.Looks) == MFEMakeupCMS.Service.Looks) {
            final File products = getProductsFile(context);
            final File looks = getLooksFile(context);
            return products != null && products.exists() && products.isFile()
                && looks != null && looks.exists() && looks.isFile();
        } else if ((services & MFEMakeupCMS.Service.Products) == MFEMakeupCMS.Service.Products) {
            final File products = getProductsFile(context);
            return products != null && products.exists() && products.isFile();
        }
        return false;
    }

    void clearCache(@NonNull final Context context) {
        // getCacheDir creates the directory if it is missing, so this always deletes a real
        // directory, images included.
        final File cache = getCacheDir(context);
        if (cache != null) {
            try {
                // A delete failure is swallowed so the in-memory collections below are still
                // cleared.
                FileUtils.forceDelete(cache);
            } catch (IOException e) {}
        }

        // The category maps are cleared in place, not replaced, keeping the invariant that every
        // category has a map.
        this.products.clear();
        for (final MFEMakeupProductCategory category : MFEMakeupProductCategory.values()) {
            this.productsByCategory.get(category).clear();
        }
        this.looks.clear();
        this.looksById.clear();
        this.looksByUpc.clear();
    }

    /**
     * Posts the callback to the main thread so load handlers run there whichever thread reports
     * the result.
     */
    private static void notifyLoadCompleted(@NonNull final MFEMakeupCMS.LoadDataCompletionHandler handler, final boolean success, @Nullable final MFEMakeupCMSException error) {
        CmsUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                handler.onLoadDataCompleted(success, error);
            }
        });
    }

    /**
     * Adds this cache's products and per-category entries into a fresh CmsData built at call time
     * on the calling thread; the background task parses looks against it when no new products come
     * out of the parser.
     */
    private CmsResponseParser.CmsData createProductsSnapshot() {
        CmsResponseParser.CmsData result = new CmsResponseParser.CmsData();

        result.products.addAll(this.products);

        for (final MFEMakeupProductCategory category : MFEMakeupProductCategory.values()) {
            result.productsByCategory.get(category).putAll(this.productsByCategory.get(category));
        }

        return result;
    }

    /**
     * Reads both feeds synchronously on the calling thread and hands parsing to a background task.
     * A read failure is reported through the handler as a failed load, not thrown. The looks file
     * is read only when it exists, so a missing looks feed just means looksJson is null and only
     * products are parsed.
     */
    void loadData(@NonNull final Context context, @NonNull final MFEMakeupCMS.LoadDataCompletionHandler handler) {
        try {
            final File productsFile = getProductsFile(context);
            final File looksFile = getLooksFile(context);
            final String jsonProducts = CmsCache.readCachedFeed(productsFile);
            final String jsonLooks = looksFile != null && looksFile.exists() && looksFile.isFile() ? CmsCache.readCachedFeed(looksFile) : null;

            // The snapshot and images directory are resolved now, before the task starts, so the
            // task needs no further access to this cache until it posts its result.
            new LoadDataTask(this, context, jsonProducts, jsonLooks, createProductsSnapshot(), getImagesDir(context), handler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (final MFEMakeupCMSException ex) {
            notifyLoadCompleted(handler, false, ex);
        }
    }

    /**
     * Same main-thread posting as notifyLoadCompleted, with the extra isChanged flag for update
     * callers.
     */
    private static void notifyUpdateCompleted(@NonNull final MFEMakeupCMS.UpdateCompletionHandler handler, final boolean success, final boolean isChanged, @Nullable final MFEMakeupCMSException error) {
        CmsUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                handler.onUpdateCompleted(success, isChanged, error);
            }
        });
    }

    /**
     * Maps the region to the products endpoint; US and Europe share one host and China has its
     * own, and any other region gives null.
     */
    private static String getProductsUpdateUrl(@NonNull final MFEMakeupEngine.Region region) {
        switch (region) {
            case US:
                return String.format("https://cms-webservice.example/api/%s/makeup/getUpcData", FEED_VERSION);
            case Europe:
                return String.format("https://cms-webservice.example/api/%s/makeup/getUpcData", FEED_VERSION);
            case China:
                return String.format("https://cms-webservice-cn.example/api/%s/makeup/getUpcData", FEED_VERSION);
            default:
                return null;
        }
    }

    /**
     * Same region mapping as the products endpoint, but for the looks feed.
     */
    private static String getLooksUpdateUrl(@NonNull final MFEMakeupEngine.Region region) {
        switch (region) {
            case US:
                return String.format("https://cms-webservice.example/api/%s/look/getLooks", FEED_VERSION);
            case Europe:
                return String.format("https://cms-webservice.example/api/%s/look/getLooks", FEED_VERSION);
            case China:
                return String.format("https://cms-webservice-cn.example/api/%s/look/getLooks", FEED_VERSION);
            default:
                return null;
        }
    }

    /**
     * Every validation failure is delivered through the handler on the main thread as
     * InvalidUpdateOptions, never thrown, so callers only need the callback.
     */
    void update(@NonNull final Context context, @Nullable final MFEMakeupCMS.UpdateOptions updateOptions, @NonNull final MFEMakeupEngine.Region region, @NonNull final MFEMakeupCMS.UpdateCompletionHandler handler) {
        if (updateOptions == null) {
            notifyUpdateCompleted(handler, false, false, CmsUtils.buildException(CmsErrorCode.InvalidUpdateOptions));
            return;
        }

        // All of brand hash, region, a non-zero services mask, country code and environment must
        // be present before any file or network work starts.
        if (TextUtils.isEmpty(updateOptions.brandHash) || region == null || updateOptions.services == 0 || TextUtils.isEmpty(updateOptions.countryCode) || updateOptions.environment == null) {
            notifyUpdateCompleted(handler, false, false, CmsUtils.buildException(CmsErrorCode.InvalidUpdateOptions));
            return;
        }

        // A failed or missing read leaves the JSON null, which later means no timestamp is sent
        // and no cached fallback exists for that feed.
        String jsonProducts = null;
        try {
            jsonProducts = CmsCache.readCachedFeed(getProductsFile(context));
        } catch (Throwable err) {
        }

        String jsonLooks = null;
        try {
            jsonLooks = CmsCache.readCachedFeed(getLooksFile(context));
        } catch (Throwable err) {
        }

        // Timestamps are read even when the matching feed could not be read; the checks below
        // decide whether they are used.
        final long timestampProducts = CmsCache.readTimestamp(getProductsTimestampFile(context));
        final long timestampLooks = CmsCache.readTimestamp(getLooksTimestampFile(context));

        URL productsUrl = null;
        URL looksUrl = null;
        try {
            if ((updateOptions.services & MFEMakeupCMS.Service.Products) == MFEMakeupCMS.Service.Products) {
                // A fixed locale keeps the formatted digits independent of the device locale, so
                // the query string parses the same everywhere.
                String urlProducts = String.format(Locale.CANADA, "%s?brandHashId=%s&platform=%s&countryCode=%s&service=%s&cmsEnvironment=%s&sdkVersion=%s",
                    getProductsUpdateUrl(region),
                    updateOptions.brandHash,
                    PLATFORM,
                    updateOptions.countryCode,
                    updateOptions.serviceTarget,
                    updateOptions.environment.parameterValue,
                    SDK_VERSION
                );
                // The timestamp is added only when the cached feed was readable and the stored
                // timestamp is positive; a timestamp of 0 or a missing feed sends no timestamp
                // parameter.
                if (jsonProducts != null && timestampProducts > 0) {
                    urlProducts += String.format(Locale.CANADA, "&timestamp=%d", timestampProducts);
                }

                productsUrl = new URL(urlProducts);
            }
            // Built exactly like the products URL, from the looks endpoint and the looks
            // timestamp.
            if ((updateOptions.services & MFEMakeupCMS.Service.Looks) == MFEMakeupCMS.Service.Looks) {
                String urlLooks = String.format(Locale.CANADA, "%s?brandHashId=%s&platform=%s&countryCode=%s&service=%s&cmsEnvironment=%s&sdkVersion=%s",
                        getLooksUpdateUrl(region),
                        updateOptions.brandHash,
                        PLATFORM,
                        updateOptions.countryCode,
                        updateOptions.serviceTarget,
                        updateOptions.environment.parameterValue,
                        SDK_VERSION
                );
                if (jsonLooks != null && timestampLooks > 0) {
                    urlLooks += String.format(Locale.CANADA, "&timestamp=%d", timestampLooks);
                }

                looksUrl = new URL(urlLooks);
            }
        } catch (MalformedURLException err) {
            notifyUpdateCompleted(handler, false, false, CmsUtils.buildExceptionWithCause(CmsErrorCode.InvalidUrl, err));
            return;
        }

        // A non-zero services mask with neither the Products nor the Looks bit set leaves both
        // URLs null and is rejected here.
        if (productsUrl == null && looksUrl == null) {
            notifyUpdateCompleted(handler, false, false, CmsUtils.buildException(CmsErrorCode.InvalidUpdateOptions));
            return;
        }

        try {
            // A failure to start the task is reported as PerformUpdateError through the handler.
            new UpdateDataTask(this, context, productsUrl, looksUrl, jsonProducts, jsonLooks, createProductsSnapshot(), getImagesDir(context), handler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (final IllegalStateException err) {
            notifyUpdateCompleted(handler, false, false, CmsUtils.buildExceptionWithCause(CmsErrorCode.PerformUpdateError, err));
        }
    }

    /**
     * Runs synchronously and reports problems by throwing InvalidOfflineData. The existing feeds,
     * timestamps and images are deleted first, so a failure after that point leaves the disk
     * without the old data. The in-memory collections are not touched; a later loadData picks up
     * what was written here.
     */
    void loadOfflineData(@NonNull final Context context, @NonNull final InputStream productsStream, @Nullable final InputStream looksStream, @Nullable final InputStream imagesStream) throws MFEMakeupCMSException {
        final File cachedProducts = getProductsFile(context);
        final File cachedProductsTimestamp = getProductsTimestampFile(context);
        final File cachedLooks = getLooksFile(context);
        final File cachedLooksTimestamp = getLooksTimestampFile(context);
        final File cachedImagesDir = getImagesDir(context);

        // clear any current data.
        FileUtils.deleteQuietly(cachedProducts);
        FileUtils.deleteQuietly(cachedProductsTimestamp);
        FileUtils.deleteQuietly(cachedLooks);
        FileUtils.deleteQuietly(cachedLooksTimestamp);
        FileUtils.deleteQuietly(cachedImagesDir);

        final String offlineProducts;
        String status;
        String cmsVersion;
        long timestamp;
        try {
            // A null stream surfaces as NullPointerException and is turned into InvalidOfflineData
            // like an I/O error.
            offlineProducts = IOUtils.toString(productsStream, StandardCharsets.UTF_8);
        } catch (NullPointerException | IOException err) {
            throw CmsUtils.buildExceptionWithCause(CmsErrorCode.InvalidOfflineData, err);
        }

        try {
            // The feed must be a JSON object with string fields "status" and "cmsVersion" and a
            // "data" object holding a numeric "timestamp"; any missing or mistyped field becomes
            // InvalidOfflineData.
            final JSONObject root = new JSONObject(offlineProducts);
            status = root.getString("status");
            cmsVersion = root.getString("cmsVersion");
            timestamp = root.getJSONObject("data").getLong("timestamp");
        } catch (JSONException err) {
            throw CmsUtils.buildExceptionWithCause(CmsErrorCode.InvalidOfflineData, err);
        }

        // Accepted only with status "success", a cmsVersion equal to CMS_VERSION and a timestamp
        // of 0 or more; a timestamp of 0 is stored but is never sent on a later update.
        if (!TextUtils.equals(status, "success")) {
            throw CmsUtils.buildExceptionWithCause(CmsErrorCode.InvalidOfflineData, new Throwable("Offline products json has feed status (" + status + ") is invalid"));
        }

        if (!TextUtils.equals(cmsVersion, CMS_VERSION)) {
            throw CmsUtils.buildExceptionWithCause(CmsErrorCode.InvalidOfflineData, new Throwable("Offline products json has CMS version " + cmsVersion + ", while this cms can only handle products feed version " + CMS_VERSION));
        }

        if (timestamp < 0) {
            throw CmsUtils.buildExceptionWithCause(CmsErrorCode.InvalidOfflineData, new Throwable("Offline products json timestamp is invalid, got timestamp of: " + timestamp));
        }

        // Products are saved before the looks stream is read, so an invalid looks feed leaves the
        // new products on disk and no looks file.
        CmsCache.saveFeed(cachedProducts, cachedProductsTimestamp, offlineProducts, timestamp);

        // handle looks after products
        if (looksStream != null) {
            final String offlineLooks;
            try {
                offlineLooks = IOUtils.toString(looksStream, StandardCharsets.UTF_8);
            } catch (NullPointerException | IOException err) {
                throw CmsUtils.buildExceptionWithCause(CmsErrorCode.InvalidOfflineData, err);
            }

            try {
                final JSONObject root = new JSONObject(offlineLooks);
                status = root.getString("status");
                cmsVersion = root.getString("cmsVersion");
                timestamp = root.getJSONObject("data").getLong("timestamp");
            } catch (JSONException err) {
                throw CmsUtils.buildExceptionWithCause(CmsErrorCode.InvalidOfflineData, err);
            }

            if (!TextUtils.equals(status, "success")) {
                throw CmsUtils.buildExceptionWithCause(CmsErrorCode.InvalidOfflineData, new Throwable("Offline looks json has feed status (" + status + ") is invalid"));
            }

            if (!TextUtils.equals(cmsVersion, CMS_VERSION)) {
                throw CmsUtils.buildExceptionWithCause(CmsErrorCode.InvalidOfflineData, new Throwable("Offline looks json has CMS version " + cmsVersion + ", while this cms can only handle looks feed version " + CMS_VERSION));
            }

            if (timestamp < 0) {
                throw CmsUtils.buildExceptionWithCause(CmsErrorCode.InvalidOfflineData, new Throwable("Offline looks json timestamp is invalid, got timestamp of: " + timestamp));
            }

            CmsCache.saveFeed(cachedLooks, cachedLooksTimestamp, offlineLooks, timestamp);
        }

        // The archive is unpacked into the images directory that was emptied above; any extraction
        // error, including SecurityException and IllegalStateException, is mapped to
        // InvalidOfflineData.
        if (imagesStream != null) {
            try {
                CmsCache.unzipOfflineImages(cachedImagesDir, imagesStream);
            } catch (NullPointerException | IOException | SecurityException | IllegalStateException err) {
                throw CmsUtils.buildExceptionWithCause(CmsErrorCode.InvalidOfflineData, err);
            }
        }
    }

    /**
     * Creates the cache directory on first use and returns null when it cannot be created. Every
     * file getter below inherits that null, which the callers check before touching the disk.
     */
    private static File getCacheDir(@NonNull final Context context) {
        if (context == null) {
            return null;
        }
        final File result = new File(context.getFilesDir(), CACHE_DIR_NAME);
        if (!result.exists() && !result.mkdir()) {
            return null;
        }
        return result;
    }

    /**
     * Each of these getters resolves one fixed name inside the cache directory and returns null
     * when the directory is unavailable.
     */
    @Nullable
    private static File getProductsFile(@NonNull final Context context) {
        final File cacheDir = getCacheDir(context);
        if (cacheDir != null) {
            return new File(cacheDir, PRODUCTS_FILE_NAME);
        }
        return null;
    }

    @Nullable
    private static File getProductsTimestampFile(@NonNull final Context context) {
        final File cacheDir = getCacheDir(context);
        if (cacheDir != null) {
            return new File(cacheDir, PRODUCTS_TIMESTAMP_FILE_NAME);
        }
        return null;
    }

    @Nullable
    private static File getLooksFile(@NonNull final Context context) {
        final File cacheDir = getCacheDir(context);
        if (cacheDir != null) {
            return new File(cacheDir, LOOKS_FILE_NAME);
        }
        return null;
    }

    @Nullable
    private static File getLooksTimestampFile(@NonNull final Context context) {
        final File cacheDir = getCacheDir(context);
        if (cacheDir != null) {
            return new File(cacheDir, LOOKS_TIMESTAMP_FILE_NAME);
        }
        return null;
    }

    @Nullable
    private static File getImagesDir(@NonNull final Context context) {
        final File cacheDir = getCacheDir(context);
        if (cacheDir != null) {
            return new File(cacheDir, IMAGES_DIR_NAME);
        }
        return null;
    }

    /**
     * Weak references let the cache and context be collected while parsing runs; the posted
     * runnable checks the cache reference before applying anything.
     */
    private static final class LoadDataTask extends AsyncTask<Void, Void, Void> {
        @NonNull
        final WeakReference<MFEMakeupCMSCache> cache;
        @NonNull
        final WeakReference<Context> contextRef;
        final File imagesDir;
        final String productsJson;
        final String looksJson;
        @NonNull
        final CmsResponseParser.CmsData cachedProducts; // snapshot of the current products, used when no new products were parsed
        @NonNull
        final MFEMakeupCMS.LoadDataCompletionHandler handler;

        private LoadDataTask(@NonNull final MFEMakeupCMSCache cache, @NonNull final Context context, @Nullable final String productsJson, @Nullable final String looksJson, @NonNull final CmsResponseParser.CmsData currentCachedProducts, @Nullable final File imagesDir, @NonNull final MFEMakeupCMS.LoadDataCompletionHandler handler) {
            this.cache = new WeakReference<>(cache);
            this.contextRef = new WeakReference<>(context);
            this.productsJson = productsJson;
            this.looksJson = looksJson;
            this.cachedProducts = currentCachedProducts;
            this.imagesDir = imagesDir;
            this.handler = handler;
        }

        @Override
        protected Void doInBackground(Void... aVoids) {
            try {
                // Products are parsed first because looks parsing needs a product set; when
                // products come back null, looks are resolved against the snapshot of what is
                // already in memory.
                final CmsResponseParser.CmsData newProducts = CmsResponseParser.parseCmsData(this.productsJson, this.imagesDir, CMS_VERSION);
                final CmsParser.CmsData newLooks;

                if (this.looksJson != null) {
                    newLooks = CmsParser.parseCmsResponse(this.looksJson, newProducts == null ? this.cachedProducts : newProducts, this.imagesDir, CMS_VERSION);
                } else {
                    newLooks = null;
                }

                // Results are applied on the main thread, where all readers of the collections are
                // expected. If the cache was collected meanwhile, the handler gets CMSLost
                // instead.
                CmsUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        final MFEMakeupCMSCache owner = LoadDataTask.this.cache.get();
                        if (owner == null) {
                            LoadDataTask.this.handler.onLoadDataCompleted(false, CmsUtils.buildException(CmsErrorCode.CMSLost));
                            return;
                        }

                        // A null parse result leaves the matching collections as they were, so a
                        // load with no looks feed keeps the current looks.
                        restoreProducts(owner, newProducts);
                        restoreLooks(owner, newLooks);
                        LoadDataTask.this.handler.onLoadDataCompleted(true, null);
                    }
                });
            } catch (MFEMakeupCMSException error) {
                // A parse failure skips the main-thread apply entirely and is reported through the
                // main-thread notifier, leaving the in-memory data unchanged.
                notifyLoadCompleted(this.handler, false, error);
            }

            return null;
        }
    }

    /**
     * Download-and-parse counterpart of LoadDataTask; on success it also writes the parsed feeds
     * back to disk on the main thread.
     */
    private static final class UpdateDataTask extends AsyncTask<Void, Void, Void> {
        @NonNull
        final WeakReference<MFEMakeupCMSCache> cache;
        @NonNull
        final WeakReference<Context> contextRef;
        final URL productsUrl;
        final URL looksUrl;
        final File imagesDir;
        final String cachedProductsJson;
        final String cachedLooksJson;
        @NonNull
        final CmsResponseParser.CmsData cachedProducts; // snapshot of the current products, used when no new products were parsed
        @NonNull
        final MFEMakeupCMS.UpdateCompletionHandler handler;

        private UpdateDataTask(@NonNull final MFEMakeupCMSCache cache, @NonNull final Context context, @Nullable final URL productsUrl, @Nullable final URL looksUrl, @Nullable final String cachedProductsJson, @Nullable final String cachedLooksJson, @NonNull final CmsResponseParser.CmsData currentCachedProducts, @Nullable final File imagesDir, @NonNull final MFEMakeupCMS.UpdateCompletionHandler handler) {
            this.cache = new WeakReference<>(cache);
            this.contextRef = new WeakReference<>(context);
            this.productsUrl = productsUrl;
            this.looksUrl = looksUrl;
            this.cachedProductsJson = cachedProductsJson;
            this.cachedLooksJson = cachedLooksJson;
            this.cachedProducts = currentCachedProducts;
            this.imagesDir = imagesDir;
            this.handler = handler;
        }

        @Override
        protected Void doInBackground(Void... aVoids) {
            try {
                // update products, falling back to the cached json
                String productsJson;
                CmsResponseParser.CmsData newProducts;
                if (this.productsUrl != null) {
                    // When the downloaded body parses to null, the cached JSON is parsed instead
                    // and productsJson becomes that cached text, so what is saved later matches
                    // what was actually parsed.
                    productsJson = HttpDownloader.fetchResponseBody(this.productsUrl);
                    newProducts = CmsResponseParser.parseCmsData(productsJson, this.imagesDir, CMS_VERSION);
                    if (newProducts == null) {
                        productsJson = this.cachedProductsJson;
                        newProducts = CmsResponseParser.parseCmsData(productsJson, this.imagesDir, CMS_VERSION);
                    }
                } else {
                    productsJson = null;
                    newProducts = null;
                }

                // update looks, falling back to the cached json
                String looksJson;
                CmsParser.CmsData newLooks;
                if (this.looksUrl != null) {
                    looksJson = HttpDownloader.fetchResponseBody(this.looksUrl);
                    // Looks are resolved against the freshly parsed products when there are any,
                    // otherwise against the snapshot taken when update was called.
                    newLooks = CmsParser.parseCmsResponse(looksJson, newProducts == null ? this.cachedProducts : newProducts, this.imagesDir, CMS_VERSION);
                    if (newLooks == null) {
                        looksJson = this.cachedLooksJson;
                        // The cached looks JSON is parsed only when it was readable; otherwise
                        // newLooks stays null and the current looks are kept.
                        newLooks = looksJson == null ? null : CmsParser.parseCmsResponse(looksJson, newProducts == null ? this.cachedProducts : newProducts, this.imagesDir, CMS_VERSION);
                    }
                } else {
                    looksJson = null;
                    newLooks = null;
                }

                // Final copies so the main-thread runnable can capture the results.
                final CmsResponseParser.CmsData updatedProducts = newProducts;
                final CmsParser.CmsData updatedLooks = newLooks;
                final String updatedProductsJson = productsJson;
                final String updatedLooksJson = looksJson;

                CmsUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        final MFEMakeupCMSCache owner = UpdateDataTask.this.cache.get();
                        if (owner == null) {
                            UpdateDataTask.this.handler.onUpdateCompleted(false, false, CmsUtils.buildException(CmsErrorCode.CMSLost));
                            return;
                        }

                        // Memory is updated before anything is saved, so a later save failure
                        // still leaves the new data in memory while the handler reports failure.
                        restoreProducts(owner, updatedProducts);
                        restoreLooks(owner, updatedLooks);

                        // isChanged turns true whenever a feed was parsed, including the cached
                        // fallback. For example, an unparseable download whose cached JSON parses
                        // still reports a change and rewrites that cached JSON with its timestamp.
                        boolean isChanged = false;
                        if (updatedProducts != null) {
                            isChanged = true;

                            // The context is needed only for file paths; if it was collected, the
                            // update is reported as a DiskWrite failure after memory was already
                            // replaced.
                            final Context context = UpdateDataTask.this.contextRef.get();
                            if (context == null) {
                                notifyUpdateCompleted(UpdateDataTask.this.handler, false, false, CmsUtils.buildExceptionWithCause(CmsErrorCode.DiskWrite, new Throwable("missing context")));
                                return;
                            }

                            try {
                                CmsCache.saveFeed(getProductsFile(context), getProductsTimestampFile(context), updatedProductsJson, updatedProducts.timestamp);
                            } catch (MFEMakeupCMSException error) {
                                notifyUpdateCompleted(UpdateDataTask.this.handler, false, false, error);
                                return;
                            }
                        }
                        // Looks are saved only after the products save succeeded; a products save
                        // failure returns before the looks file is written.
                        if (updatedLooks != null) {
                            isChanged = true;

                            final Context context = UpdateDataTask.this.contextRef.get();
                            if (context == null) {
                                notifyUpdateCompleted(UpdateDataTask.this.handler, false, false, CmsUtils.buildExceptionWithCause(CmsErrorCode.DiskWrite, new Throwable("missing context")));
                                return;
                            }

                            try {
                                CmsCache.saveFeed(getLooksFile(context), getLooksTimestampFile(context), updatedLooksJson, updatedLooks.timestamp);
                            } catch (MFEMakeupCMSException error) {
                                notifyUpdateCompleted(UpdateDataTask.this.handler, false, false, error);
                                return;
                            }
                        }

                        // Reached only when every parsed feed was saved, or nothing was parsed, in
                        // which case isChanged stays false.
                        UpdateDataTask.this.handler.onUpdateCompleted(true, isChanged, null);
                    }
                });
            } catch (MFEMakeupCMSException error) {
                notifyUpdateCompleted(handler, false, false, error);
            }

            return null;
        }
    }

    /**
     * Replaces the contents of the existing list and category maps instead of swapping the fields,
     * so each category keeps a non-null map; null input means no change.
     */
    private static void restoreProducts(@NonNull final MFEMakeupCMSCache cache, @Nullable final CmsResponseParser.CmsData newProducts) {
        if (newProducts == null) {
            return;
        }

        cache.products.clear();
        cache.products.addAll(newProducts.products);
        for (final MFEMakeupProductCategory category : MFEMakeupProductCategory.values()) {
            cache.productsByCategory.get(category).clear();
            cache.productsByCategory.get(category).putAll(newProducts.productsByCategory.get(category));
        }
    }

    /**
     * Only looksWithoutUpc goes into the list and only looksByUpc goes into the UPC map. getLooks
     * and getLooksWithUpc therefore return different sets.
     */
    private static void restoreLooks(@NonNull final MFEMakeupCMSCache cache, @Nullable final CmsParser.CmsData newLooks) {
        if (newLooks == null) {
            return;
        }

        cache.looks.clear();
        cache.looks.addAll(newLooks.looksWithoutUpc);
        cache.looksById.clear();
        // SparseArray keys iterate in ascending order, which suits append, since it adds cheaply
        // when each key is larger than the last.
        for (int i=0; i<newLooks.looksById.size(); i++) {
            cache.looksById.append(newLooks.looksById.keyAt(i), newLooks.looksById.valueAt(i));
        }
        cache.looksByUpc.clear();
        // Emptied and refilled like the list and id map, so looks from an earlier feed do not
        // linger.
        cache.looksByUpc.putAll(newLooks.looksByUpc);
    }
}
