/*
 * Opens a connection, reads the whole body as UTF-8 text and parses it as one JSON object. Any I/O
 * or JSON error is logged and swallowed. It disconnects whenever a connection was opened.
 */
package com.veldefen.zodiac;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a JSON object with an HTTP GET. Returns null when the download or the parse fails.
 */
public class JsonParser {
    private static final String TAG = "JsonParser";

    public JSONObject getJSONFromUrl(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Connect and read each give up after 15 seconds. The timeout surfaces as an
            // IOException and so as a null result.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            StringBuilder body = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line terminators, so each line gets '\n' back. The JSON parser
                // treats that as whitespace.
                body.append(line).append('\n');
            }
            reader.close();
            // A body that is valid JSON but not an object, such as an array, throws JSONException
            // here and also yields null.
            return new JSONObject(body.toString());
        } catch (IOException | JSONException e) {
            Log.e(TAG, "getJSONFromUrl " + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
