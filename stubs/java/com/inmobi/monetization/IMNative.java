// Stand-in for the InMobi SDK (com.inmobi.monetization.IMNative): a native ad, whose content is
// the JSON text the ad server returned. The app names no InMobi host, so the URL to ask is a
// setting: the system property inmobi.native.url (in a run or a test, a URL the stand-in server
// answers). A GET of it: 200 with a body is the content; 204, an empty body or no URL set is
// NO_FILL; anything else is NETWORK_ERROR. loadAd answers on its own background thread.
package com.inmobi.monetization;

import android.util.Log;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class IMNative {

    private static final String TAG = "InMobiStandIn";

    static final String URL_PROPERTY = "inmobi.native.url";

    private final IMNativeListener mListener;
    private volatile String mContent;

    public IMNative(IMNativeListener listener) {
        mListener = listener;
    }

    public void loadAd() {
        final String url = System.getProperty(URL_PROPERTY);
        if (url == null || url.isEmpty()) {
            Log.i(TAG, "No " + URL_PROPERTY + " set: no fill");
            mListener.onNativeRequestFailed(IMErrorCode.NO_FILL);
            return;
        }
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                load(url);
            }
        }, TAG);
        thread.setDaemon(true);
        thread.start();
    }

    private void load(String url) {
        int status;
        String body = null;
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) {
                    body = read(connection.getInputStream());
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            Log.i(TAG, url + " failed: " + e);
            mListener.onNativeRequestFailed(IMErrorCode.NETWORK_ERROR);
            return;
        }
        Log.i(TAG, url + " answered HTTP " + status);
        if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_NO_CONTENT) {
            mListener.onNativeRequestFailed(IMErrorCode.NETWORK_ERROR);
        } else if (body == null || body.trim().isEmpty()) {
            mListener.onNativeRequestFailed(IMErrorCode.NO_FILL);
        } else {
            mContent = body;
            mListener.onNativeRequestSucceeded(this);
        }
    }

    public String getContent() {
        return mContent;
    }

    public void handleClick(HashMap<String, String> params) {
        Log.i(TAG, "Click on native ad " + params);
    }

    public void attachToView(ViewGroup view) {
        Log.i(TAG, "Native ad shown in " + view.getClass().getName());
    }

    private static String read(InputStream in) throws IOException {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
