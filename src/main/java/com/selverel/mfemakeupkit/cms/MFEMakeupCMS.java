/*
 * Public facade over MFEMakeupCMSCache, provided as a lazily created single instance per process.
 * The private constructor creates one cache, and every method forwards to it, so loading cached
 * data, updates, offline loading, queries and clearing all act on the same state. The nested types
 * define the completion callbacks, service constants, environment values, service targets and the
 * option set passed to performUpdate.
 */
package com.selverel.mfemakeupkit.cms;

import android.content.Context;

import com.selverel.mfemakeupkit.MFEMakeupEngine;
import com.selverel.mfemakeupkit.effects.MFEMakeupProductCategory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Set;

public class MFEMakeupCMS
{
    /**
     * Callback for loadCachedData, given the success flag and any error.
     */
    public interface LoadDataCompletionHandler
    {
        void onLoadDataCompleted(boolean success, MFEMakeupCMSException error);
    }

    /**
     * Callback for performUpdate; hasChangedData is reported next to the success flag and any
     * error.
     */
    public interface UpdateCompletionHandler
    {
        void onUpdateCompleted(boolean success,
                               boolean hasChangedData,
                               MFEMakeupCMSException error);
    }

    /**
     * Plain int service codes, used in UpdateOptions.services and as the serviceOption argument of
     * hasCachedData.
     */
    @SuppressWarnings("WeakerAccess")
    public static final class Service
    {
        public static final int Products = 1;
        public static final int Looks = 3;
    }

    /**
     * Each constant carries a lowercase parameterValue string that is readable within this
     * package.
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public enum Environment
    {
        Cms("cms"),
        Staging("staging"),
        Production("production");

        final String parameterValue;

        Environment(String parameterValue)
        {
            this.parameterValue = parameterValue;
        }
    }

    /**
     * String values for UpdateOptions.serviceTarget.
     */
    @SuppressWarnings("WeakerAccess")
    public static final class ServiceTarget
    {
        public static final String App = "app";
        public static final String Consultation = "consultation";
        public static final String PointOfSale = "point_of_sale";
        public static final String Web = "web";
    }

    /**
     * Defaults are the Products service, country "GLOBAL", the Production environment and the App
     * target; brandHash stays null unless set.
     */
    public static final class UpdateOptions
    {
        public int services = Service.Products;
        public String countryCode = "GLOBAL";
        public Environment environment = Environment.Production;
        public String brandHash;
        public String serviceTarget = ServiceTarget.App;
    }

    private static MFEMakeupCMS mInstance = null;

    /**
     * Synchronized so that concurrent first calls still create only one instance; nothing here
     * ever resets it.
     */
    public static synchronized MFEMakeupCMS sharedInstance()
    {
        if (mInstance == null)
        {
            mInstance = new MFEMakeupCMS();
        }

        return mInstance;
    }

    /**
     * The single delegate that every public method forwards to.
     */
    private final MFEMakeupCMSCache mCMSInternal;

    private MFEMakeupCMS()
    {
        mCMSInternal = new MFEMakeupCMSCache();
    }

    /**
     * The completion reports whether the load succeeded, plus any error.
     */
    public void loadCachedData(Context context, LoadDataCompletionHandler completion)
    {
        mCMSInternal.loadData(context, completion);
    }

    /**
     * Options, region and completion are passed through to the cache's update unchanged.
     */
    public void performUpdate(Context context,
                              UpdateOptions options,
                              MFEMakeupEngine.Region region,
                              UpdateCompletionHandler completion)
    {
        mCMSInternal.update(context, options, region, completion);
    }

    /**
     * Failures while reading the three streams surface as MFEMakeupCMSException from the cache.
     */
    public void initializeCacheWithOfflineData(Context context,
                                               InputStream lookupData,
                                               InputStream looksData,
                                               InputStream imageData) throws MFEMakeupCMSException
    {
        mCMSInternal.loadOfflineData(context, lookupData, looksData, imageData);
    }

    public MFEMakeupCMSProduct getMakeupProduct(String upc, MFEMakeupProductCategory category)
    {
        return mCMSInternal.findProduct(upc, category);
    }

    public ArrayList<MFEMakeupCMSProduct> getMakeupProducts(MFEMakeupProductCategory category)
    {
        return mCMSInternal.getProductsInCategory(category);
    }

    /**
     * Returns the full shade list for one product, whereas getMakeupShade returns only the cache's
     * first shade.
     */
    public ArrayList<MFEMakeupCMSShade> getMakeupShades(String upc, MFEMakeupProductCategory category)
    {
        return mCMSInternal.getShades(upc, category);
    }

    public MFEMakeupCMSShade getMakeupShade(String upc, MFEMakeupProductCategory category)
    {
        return mCMSInternal.getFirstShade(upc, category);
    }

    public ArrayList<MFEMakeupCMSShade> getMakeupShades(MFEMakeupProductCategory category)
    {
        return mCMSInternal.getShadesInCategory(category);
    }

    public Set<String> getUPCList()
    {
        return mCMSInternal.getProductIds();
    }

    public Set<String> getLooksUPCList()
    {
        return mCMSInternal.getLookUpcs();
    }

    public MFEMakeupCMSLook getLookForID(int lookId)
    {
        return mCMSInternal.findLookById(lookId);
    }

    public MFEMakeupCMSLook getLookForUPC(String lookUpc)
    {
        return mCMSInternal.findLookByUpc(lookUpc);
    }

    public ArrayList<MFEMakeupCMSLook> getLooks()
    {
        return mCMSInternal.getLooks();
    }

    public ArrayList<MFEMakeupCMSLook> getLooksWithUPC()
    {
        return mCMSInternal.getLooksWithUpc();
    }

    /**
     * Defaults the query to Service.Products.
     */
    public boolean hasCachedData(Context context)
    {
        return hasCachedData(context, Service.Products);
    }

    public boolean hasCachedData(Context context, int serviceOption)
    {
        return mCMSInternal.hasCachedData(context, serviceOption);
    }

    public void clearCache(Context context)
    {
        mCMSInternal.clearCache(context);
    }

}
