package com.selverel.mfemakeupkit.cms;

import android.support.annotation.NonNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * HttpDownloader will send http requests and save the response.
 */
class HttpDownloader {
    /**
     * fetchResponseBody will send a GET request to the given url and return its text response.
     *
     * @param requestUrl url address to fetch response from
     * @return response body
     * @throws MFEMakeupCMSException if the request fails or the response code is not 200
     */
    static String fetchResponseBody(URL requestUrl) throws MFEMakeupCMSException {

        // Every failure in this method, from opening the connection through reading the body, is
        // reported as RequestError.
        HttpURLConnection connection;
        try {
            connection = (HttpURLConnection)requestUrl.openConnection();
        } catch (IOException e) {
            throw CmsUtils.buildExceptionWithCause(CmsErrorCode.RequestError, e);
        }

        final int code;
        try {
            code = connection.getResponseCode();
        } catch (IOException e) {
            throw CmsUtils.buildExceptionWithCause(CmsErrorCode.RequestError, e);
        }

        String output;
        if (code == HttpURLConnection.HTTP_OK) {
            // Closing the reader closes the stream, which lets the connection go.
            try (InputStream is = connection.getInputStream();
                // The body is decoded with the platform default charset, not any charset the
                // response declares.
                BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    // Every line, including the last, ends in '\n', and "\r\n" line endings come
                    // out as '\n'.
                    sb.append(line).append('\n');
                }

                output = sb.toString();
            } catch (IOException e) {
                throw CmsUtils.buildExceptionWithCause(CmsErrorCode.RequestError, e);
            }
        } else {
            String responseMsg;
            try {
                responseMsg = connection.getResponseMessage();
            } catch (IOException e) {
                // If the status message cannot be read, the numeric code is reported instead.
                responseMsg = "invalid response code: " + code;
            }
            connection.disconnect();
            throw CmsUtils.buildExceptionWithCause(CmsErrorCode.RequestError,
                    new Throwable(responseMsg));
        }

        return output;
    }

    /**
     * downloadFile will read file from the given url and save as target file.
     *
     * @param url     url of the requested file to read from.
     * @param target  path of file to write to.
     * @throws IOException if the request fails or the response code is not 200
     */
    static void downloadFile(@NonNull URL url, @NonNull File target) throws IOException {

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        int responseCode = connection.getResponseCode();
        // Only exactly 200 is accepted; other 2xx codes also fail.
        if (responseCode != HttpURLConnection.HTTP_OK){
            connection.disconnect();
            throw new IOException("request response code is not 200, but " + responseCode + ".");
        }
        // FileUtils.openOutputStream creates missing parent directories and overwrites an existing
        // target. The output is closed first, so the file is complete once this returns; both
        // are closed on an error too.
        try (InputStream inputStream = connection.getInputStream();
             OutputStream outputStream = FileUtils.openOutputStream(target)) {
            IOUtils.copy(inputStream, outputStream);
        }
    }
}
