/*
 * Stores and reads cached CMS feed text and its timestamp as UTF-8 files, expands a zipped stream
 * of offline images into a flat directory, and downloads a URL into a cache file only when the
 * offline timestamp calls for a refresh. Timestamps are written as decimal text by writeTimestamp
 * and read back by readTimestamp, which yields 0 when they cannot be parsed. getCachedFile
 * compares those two values to choose between download and reuse. Feed save and read failures
 * surface as MFEMakeupCMSException built from a CmsErrorCode.
 */
package com.selverel.mfemakeupkit.cms;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * helpers to download, store, and read cached CMS data
 */
class CmsCache {
    /**
     * Temporary zip written inside the images directory during extraction and deleted once
     * extraction finishes.
     */
    private final static String OFFLINE_IMAGES_ZIP = "offline_images_tmp.zip";

    /**
     * A fixed locale keeps %d output in ASCII digits, e.g. 1500 becomes "1500", which
     * readTimestamp's digit check and Long.parseLong accept.
     */
    private static void writeTimestamp(@NonNull File timeStampFile, long timeStamp) throws IOException {
        FileUtils.writeStringToFile(timeStampFile, String.format(Locale.CANADA, "%d", timeStamp), StandardCharsets.UTF_8);
    }

    /**
     * The feed is written before the timestamp, so a failed feed write leaves the timestamp file
     * untouched, while a null timestampFile is only detected after the feed is already on disk;
     * every failure uses DiskWrite.
     */
    static void saveFeed(final @Nullable File file, final @Nullable File timeStampFile, String data, long timeStamp) throws MFEMakeupCMSException {
        if (null == file)
            throw CmsUtils.buildExceptionWithCause(CmsErrorCode.DiskWrite, new Throwable("cached products file missing"));
        try {
            FileUtils.writeStringToFile(file, data, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw CmsUtils.buildExceptionWithCause(CmsErrorCode.DiskWrite, ex);
        }

        if (null == timeStampFile)
            throw CmsUtils.buildExceptionWithCause(CmsErrorCode.DiskWrite, new Throwable("cached timestamp file missing"));
        try {
            writeTimestamp(timeStampFile, timeStamp);
        } catch (IOException ex) {
            throw CmsUtils.buildExceptionWithCause(CmsErrorCode.DiskWrite, ex);
        }
    }

    /**
     * Reads the whole file as UTF-8; a null path, a missing file or a directory throws EmptyCache,
     * and a read error throws CacheOpen with the IOException as cause.
     */
    static String readCachedFeed(@Nullable File file) throws MFEMakeupCMSException {
        if (null != file && file.exists() && file.isFile())
            try {
                return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
            } catch (IOException ex) {
                throw CmsUtils.buildExceptionWithCause(CmsErrorCode.CacheOpen, ex);
            }
        throw CmsUtils.buildException(CmsErrorCode.EmptyCache);
    }

    /**
     * Returns without reading the stream when the directory is null; the stream is spooled to a
     * file first because ZipFile opens a file on disk, and the stream itself is not closed here.
     */
    static void unzipOfflineImages(@Nullable File cachedImagesDir, @NonNull InputStream dataInputStream)
            throws NullPointerException, IOException, SecurityException, IllegalStateException {
        if (null == cachedImagesDir)
            return;

        FileUtils.forceMkdir(cachedImagesDir);

        // use a quick temporary zip file in the cache dir so we can open it and unzip in files
        File zippedImages = new File(cachedImagesDir, OFFLINE_IMAGES_ZIP);
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(zippedImages);
            IOUtils.copy(dataInputStream, fileOutputStream);
        } finally {
            // Closing in finally releases the handle even when the copy throws; a close error is
            // ignored because the copy has already ended or failed.
            if (null != fileOutputStream) {
                try {
                    fileOutputStream.close();
                } catch (IOException ex) {
                    // nothing to do here, closing down the stream anyways
                }
            }
        }

        // unzip the images
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(zippedImages);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (null == entry || entry.isDirectory())
                    continue;
                String entryName = entry.getName();
                if (TextUtils.isEmpty(entryName))
                    continue;
                // Only the last path component is kept, e.g. "images/a/lip.png" is written as
                // "lip.png" directly under cachedImagesDir, so entries sharing a base name
                // overwrite each other and the later one wins.
                File entryFile = new File(entryName);
                String fileName = entryFile.getName();
                if (TextUtils.isEmpty(fileName))
                    continue;
                File unzippedFile = new File(cachedImagesDir, fileName);

                InputStream is = null;
                FileOutputStream os = null;
                try {
                    is = zipFile.getInputStream(entry);
                    os = new FileOutputStream(unzippedFile);
                    IOUtils.copy(is, os);
                } finally {
                    if (null != is) {
                        try {
                            is.close();
                        } catch (IOException ex) {
                            // nothing to do here
                        }
                    }
                    if (null != os) {
                        try {
                            os.close();
                        } catch (IOException ex) {
                            // nothing to do here
                        }
                    }
                }
            }
        } finally {
            if (null != zipFile) {
                try {
                    zipFile.close();
                } catch (IOException ex) {
                    // nothing to do here
                }
            }
        }

        // Reached only when extraction completes; if an exception propagates earlier the temporary
        // zip stays on disk.
        FileUtils.deleteQuietly(zippedImages);
    }

    /**
     * Yields 0 for a null or missing file, a directory, empty text, a read error, or text with any
     * non-digit character, e.g. "-5" or "12 ".
     */
    static long readTimestamp(File timestampFile) {
        long result = 0L;
        if (null != timestampFile && timestampFile.exists() && timestampFile.isFile()) {
            try {
                String timestampStr = FileUtils.readFileToString(timestampFile, StandardCharsets.UTF_8);
                if (!TextUtils.isEmpty(timestampStr) && TextUtils.isDigitsOnly(timestampStr))
                    result = Long.parseLong(timestampStr);
            } catch (IOException ex) {
                // nothing for us to do really
            }
        }
        return result;
    }

    /**
     * Returns the cached file's absolute path, or null for a null URL or directory, an empty name,
     * or any IOException during directory creation, download or timestamp write.
     */
    static String getCachedFile(URL url, File cacheDir, String fileName, long offlineTimeStamp) {
        if (null == url || null == cacheDir || TextUtils.isEmpty(fileName))
            return null;

        try {
            // ensure the cache directory exists
            FileUtils.forceMkdir(cacheDir);
            File cachedFile = new File(cacheDir, fileName);
            File cachedTimestampFile = new File(cacheDir, fileName + ".timestamp");
            long cachedTimestamp = readTimestamp(cachedTimestampFile);

            // Cached at 100: an offline value of 150 triggers a download, 100 reuses the file, and
            // 0 or below always downloads and records that value, so the next call downloads
            // again.
            if (!cachedFile.exists() || offlineTimeStamp <= 0 || offlineTimeStamp > cachedTimestamp) {
                HttpDownloader.downloadFile(url, cachedFile);
                // Written only after the download returns, so an IOException from the download
                // skips the timestamp update.
                writeTimestamp(cachedTimestampFile, offlineTimeStamp);
            }
            return cachedFile.getAbsolutePath();
        } catch (IOException ex) {
            return null;
        }
    }
}
