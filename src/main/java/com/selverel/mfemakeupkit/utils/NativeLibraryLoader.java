/*
 * A single point through which the kit loads its native libraries by their bare names.
 */
package com.selverel.mfemakeupkit.utils;

public class NativeLibraryLoader
{
    /**
     * Loads lib&lt;name&gt;.so from the library path; a missing library throws UnsatisfiedLinkError.
     */
    public static void loadLibrary(String name)
    {
        System.loadLibrary(name);
    }
}
