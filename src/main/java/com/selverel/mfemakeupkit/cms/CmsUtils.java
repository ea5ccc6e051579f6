/*
 * Package-private, stateless helpers for the CMS code: posting work to the main thread, building
 * MFEMakeupCMSException from a CmsErrorCode, mapping raw category strings to
 * MFEMakeupProductCategory, and reading optional strings from a JSONObject.
 */
package com.selverel.mfemakeupkit.cms;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.selverel.mfemakeupkit.effects.MFEMakeupProductCategory;

import org.json.JSONObject;

class CmsUtils {

    /**
     * A new main-looper Handler queues the runnable, so it runs later on the main thread and not
     * inline, even when the caller is already on it.
     */
    static void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static MFEMakeupCMSException buildException(CmsErrorCode code) {
        return buildExceptionWithCause(code, null);
    }

    /**
     * The message always comes from code.message; a cause is attached only when one is given.
     */
    static MFEMakeupCMSException buildExceptionWithCause(CmsErrorCode code, Throwable cause) {
        if (cause != null) {
            return new MFEMakeupCMSException(code.message, cause);
        } else {
            return new MFEMakeupCMSException(code.message);
        }
    }

    //region Parsing
    static MFEMakeupProductCategory parseCategory(String categoryRaw) {
        // Matching is exact and case-sensitive. TextUtils.equals accepts null, so null or any
        // unlisted string such as "Lipcolor" maps to Undefined.
        if (TextUtils.equals(categoryRaw, "lipcolor")) {
            return MFEMakeupProductCategory.Lip;
        } else if (TextUtils.equals(categoryRaw, "eyeshadow")) {
            return MFEMakeupProductCategory.EyeShadow;
        } else if (TextUtils.equals(categoryRaw, "eyeliner")) {
            return MFEMakeupProductCategory.EyeLiner;
        } else if (TextUtils.equals(categoryRaw, "foundation")) {
            return MFEMakeupProductCategory.Foundation;
        } else if (TextUtils.equals(categoryRaw, "highlight")) {
            return MFEMakeupProductCategory.Highlight;
        } else if (TextUtils.equals(categoryRaw, "contour")) {
            return MFEMakeupProductCategory.Contour;
        } else if (TextUtils.equals(categoryRaw, "blush")) {
            return MFEMakeupProductCategory.Blush;
        } else if (TextUtils.equals(categoryRaw, "concealer")) {
            return MFEMakeupProductCategory.Concealer;
        } else if (TextUtils.equals(categoryRaw, "mascara")) {
            return MFEMakeupProductCategory.Mascara;
        } else if (TextUtils.equals(categoryRaw, "lipliner")) {
            return MFEMakeupProductCategory.LipLiner;
        } else if (TextUtils.equals(categoryRaw, "brow")) {
            return MFEMakeupProductCategory.Brow;
        } else {
            return MFEMakeupProductCategory.Undefined;
        }
    }
    //endregion

    //region JSONObject helpers

    static String getStringOrDefault(@NonNull JSONObject jsonObject, String key, String def) {
        // isNull is true both for a missing key and for JSON null, so both return def. Otherwise
        // optString converts non-string values, so a number 5 comes back as "5".
        if (jsonObject.isNull(key)) {
            return def;
        } else {
            return jsonObject.optString(key, def);
        }
    }

    /**
     * Returns null for a missing key or a JSON null value.
     */
    static String getString(@NonNull JSONObject jsonObject, String key) {
        return getStringOrDefault(jsonObject, key, null);
    }
    //endregion
}
