/*
 * Sends one GET request to the URL plus query passed to execute. Sends are limited to one per
 * two-minute window, and every instance shares that window through the static prevTime. The
 * response is only read and logged, and doInBackground always returns null.
 */
package com.evribex.bhapticsmanger.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

class DefaultHttpRequestTask extends AsyncTask<String, Integer, String> {
    public static final String TAG = DefaultHttpRequestTask.class.getSimpleName();
    /**
     * Time in milliseconds of the last send attempt, or -1 before the first one.
     */
    private static long prevTime = -1;

    /**
     * Decodes the stream as UTF-8 in chunks of 1024 characters until read reports no more data.
     */
    private String read(InputStream inputStream) throws IOException {
        final int bufferSize = 1024;
        final char[] buffer = new char[bufferSize];
        final StringBuilder out = new StringBuilder();
        final Reader in = new InputStreamReader(inputStream, Charset.forName("UTF-8"));
        for (; ; ) {
            int rsz = in.read(buffer, 0, buffer.length);
            if (rsz <= 0)
                break;
            out.append(buffer, 0, rsz);
        }
        return out.toString();
    }

    @Override
    protected String doInBackground(String... urlAndQuery) {
        String url = urlAndQuery[0];
        String query = urlAndQuery[1];

        long time = System.currentTimeMillis();

        // Send at most once every two minutes.
        if (prevTime >= 0 && time - prevTime < 1000 * 120) {
            return null;
        }

        // On the first call prevTime takes this time, so the first request carries a p_time equal
        // to its time.
        if (prevTime < 0) {
            prevTime = time;
        }


        try {
            Map<String, String> params = new HashMap<>();
            params.put("time", "" + time);
            params.put("p_time", "" + prevTime);
            // Starts with "&" because the caller's query already begins with "?" and holds
            // parameters.
            String timeQuery = "&" + HttpUtils.urlEncodeUTF8(params);

            query += timeQuery;
            url += query;
            Log.d(TAG, "DefaultHttpRequestTask doInBackground : " + url);
            HttpURLConnection urlConnection = (HttpURLConnection) (new URL(url).openConnection());
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setConnectTimeout(5000);

            try {
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                String response = read(in);

                Log.d(TAG, "DefaultHttpRequestTask doInBackground : " + urlConnection.getResponseCode() + ", " + urlConnection.getResponseMessage());
                Log.d(TAG, "response: " + response);

            } catch (Exception e) {
                Log.e(TAG, "doInBackground: " + e.getMessage(), e);
            } finally {
                Log.d(TAG, "DefaultHttpRequestTask disconnect: ");
                urlConnection.disconnect();
                // Set after success and failure alike, so a failed attempt also starts a new
                // window: after an attempt at t=0, a call at t=90000 is skipped, and one at
                // t=130000 is sent with p_time=0.
                prevTime = time;
            }

        } catch (Exception e) {
            Log.w(TAG, "DefaultHttpRequestTask exception: " + e.getMessage(), e);
            // Failures before the request runs, such as a malformed URL, also reset the window.
            prevTime = time;
        }


        return null;
    }
}
