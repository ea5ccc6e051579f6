/*
 * Builds a Gson that writes NaN and infinite floats instead of throwing on them.
 */
package com.selverel.mfemakeupkit.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonProvider
{
    public static Gson createGson()
    {
        return new GsonBuilder().serializeSpecialFloatingPointValues().create();
    }
}
