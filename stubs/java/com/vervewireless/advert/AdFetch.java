// Stand-in for the Verve SDK: its request to the Verve ad server. A GET of the URL the app gives
// (in a run or a test the stand-in server answers it): 200 with a body is an ad (its HTML), 204
// or an empty body is no ad, anything else is an error. Fetched off the main thread; answered on
// it.
package com.vervewireless.advert;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

final class AdFetch {

    static final String TAG = "VerveStandIn";

    interface Callback {

        void onAd(AdResponse response);

        void onNoAd(AdResponse response);

        void onError(AdError error);
    }

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            final Thread thread = new Thread(runnable, TAG);
            thread.setDaemon(true);
            return thread;
        }
    });
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private AdFetch() {
    }

    static void fetch(final String url, AdRequest request, final Callback callback) {
        Log.i(TAG, "Requesting " + url + " with " + request);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                int status = -1;
                String body = null;
                String failure = null;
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
                    failure = e.toString();
                }
                final int statusCode = status;
                final String content = body;
                final String error = failure != null ? failure
                        : (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_NO_CONTENT
                                ? "HTTP " + status : null);
                Log.i(TAG, url + " answered " + (error != null ? error : "HTTP " + status));
                MAIN_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        if (error != null) {
                            callback.onError(new AdError(error));
                        } else if (content == null || content.trim().isEmpty()) {
                            callback.onNoAd(new AdResponse(statusCode, null));
                        } else {
                            callback.onAd(new AdResponse(statusCode, new Ad(content)));
                        }
                    }
                });
            }
        });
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
