package com.veldefen.zodiac;

import android.util.Log;

import org.w3c.dom.Document;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Downloads an XML document with an HTTP GET. Whitespace text nodes are kept, as the weather walk
 * counts them. Returns null when the download or the parse fails.
 */
public class MyXmlParser {
    private static final String TAG = "MyXmlParser";

    public Document getXMLFromUrl(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            InputStream in = connection.getInputStream();
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            in.close();
            return document;
        } catch (Exception e) {
            Log.e(TAG, "getXMLFromUrl " + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
