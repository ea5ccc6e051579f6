/*
 * Lists the CMS failure categories, each paired with a fixed human-readable message.
 */
package com.selverel.mfemakeupkit.cms;

/**
 * Error codes used to describe what went wrong with the CMS activities
 */
enum CmsErrorCode {
    CMSLost("MFEMakeupCMS instance is lost"),
    EmptyCache("Cache is empty"),
    CMSStatus("Failed to access cached data"),
    DataFormat("Error with the format of the returned data"),
    DiskWrite("Error trying to write the cached data to disk"),
    CacheOpen("Could not open the cache data"),
    InvalidUrl("Invalid request url to fetch data from server"),
    RequestError("Error in performing request to fetch data from server"),
    InvalidUpdateOptions("Error in the choice of update options, such as a missing field"),
    CachedCMSVersionMismatch("Cached data does not has a CMS feed version that this SDK is designed to handle"),
    PerformUpdateError("Failed to perform updates for the CMS"),
    LoadCachedDataError("Failed to load cached data for the CMS"),
    InvalidOfflineData("Offline data is invalid and cannot be used to initialize the cache"),
    OfflineCMSVersionMismatch("Offline data does not has a CMS feed version that this SDK is designed to handle")
    ;

    /**
     * Fixed description for each constant, assigned once by the constructor and never changed.
     */
    final String message;

    CmsErrorCode(String message) {
        this.message = message;
    }
}
