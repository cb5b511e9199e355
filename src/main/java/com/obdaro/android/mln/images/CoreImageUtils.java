package com.obdaro.android.mln.images;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obdaro.android.common.rcs.ResourceManager;
import com.obdaro.android.common.rcs.ResourceResponse;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.settings.AppSettings;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

/**
 * The app's core images named by the settings: the splash image shown while loading and the logo
 * shown on tablets and the About screen. Downloads are saved through the ResourceManager under fixed
 * names, so the newest saved copy is the one shown.
 */
public class CoreImageUtils {

    private static final String TAG = CoreImageUtils.class.getSimpleName();

    public static final String SPLASH_IMAGE_SAVE_FILE_NAME = "SPLASH_IMAGE";
    public static final String TABLET_LOGO_SAVE_FILE_NAME = "TABLET_LOGO";

    /**
     * Preference holding the splash mode: SPLASH_MODE_DOWNLOADED shows the saved splash image,
     * SPLASH_MODE_DEFAULT the app's own.
     */
    private static final String SPLASH_MODE_KEY = TAG + ".SPLASH_MODE";
    public static final int SPLASH_MODE_DOWNLOADED = 0;
    public static final int SPLASH_MODE_DEFAULT = 1;

    private static final long DOWNLOAD_TIMEOUT_MS = 8000;

    public static Optional<String> getTabletImageUrl(Context context) {
        return getUrl(context, AppSettings.TABLET_LOGO_KEY);
    }

    /**
     * The high resolution splash image if the settings name one, else the regular one.
     */
    public static Optional<String> getSplashImageUrl(Context context) {
        return getUrl(context, AppSettings.SPLASH_IMAGE_HIRES_KEY).or(getUrl(context, AppSettings.SPLASH_IMAGE_KEY));
    }

    public static Runnable getTabletImageDownloadRunnable(Context context, String url, ResourceManager resourceManager) {
        return new ImageDownloadRunnable(context, url, resourceManager, TABLET_LOGO_SAVE_FILE_NAME);
    }

    /**
     * Once the image is saved, the splash mode becomes SPLASH_MODE_DOWNLOADED.
     */
    public static Runnable getSplashImageDownloadRunnable(Context context, String url, ResourceManager resourceManager) {
        return new ImageDownloadRunnable(context, url, resourceManager, SPLASH_IMAGE_SAVE_FILE_NAME);
    }

    public static void setSplashMode(Context context, int mode) {
        final SharedPreferences.Editor editor = MobileLocalNews.getSharedPreferences(context).edit();
        editor.putInt(SPLASH_MODE_KEY, mode);
        editor.commit();
    }

    /**
     * SPLASH_MODE_DEFAULT until a splash image has been saved.
     */
    public static int getSplashMode(Context context) {
        return MobileLocalNews.getSharedPreferences(context).getInt(SPLASH_MODE_KEY, SPLASH_MODE_DEFAULT);
    }

    /**
     * The saved splash image, or null if there is none.
     */
    public static Bitmap getSplashBitmap(Context context) {
        return getSavedBitmap(context, SPLASH_IMAGE_SAVE_FILE_NAME);
    }

    /**
     * The saved tablet logo, else the app's own R.drawable.tablet_logo.
     */
    public static Bitmap getTabletLogoBitmap(Context context) {
        Bitmap result = getSavedBitmap(context, TABLET_LOGO_SAVE_FILE_NAME);
        if (result == null) {
            result = BitmapFactory.decodeResource(context.getResources(), R.drawable.tablet_logo);
        }
        return result;
    }

    private static Optional<String> getUrl(Context context, String key) {
        final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
        return Optional.fromNullable(Strings.emptyToNull(prefs.getString(key, null)));
    }

    private static Bitmap getSavedBitmap(Context context, String saveName) {
        Bitmap result = null;
        try {
            final ResourceManager resourceManager =
                    ((MobileLocalNews) context.getApplicationContext()).getResourceManager();
            final File saved = resourceManager.getFileFromSave(saveName);
            if (saved != null) {
                result = BitmapFactory.decodeFile(saved.getAbsolutePath());
            }
        } catch (Exception e) {
            Log.d(TAG, "Could not read saved " + saveName + ": " + e);
        }
        return result;
    }

    /**
     * Fetches the image and, unless a copy with the same checksum is saved already, replaces the
     * saved copies with it. Failures are only logged: the previous image stays.
     */
    private static class ImageDownloadRunnable implements Runnable {
        private final Context mAppContext;
        private final String mUrl;
        private final ResourceManager mResourceManager;
        private final String mSaveName;

        ImageDownloadRunnable(Context context, String url, ResourceManager resourceManager, String saveName) {
            mAppContext = context.getApplicationContext();
            mUrl = url;
            mResourceManager = resourceManager;
            mSaveName = saveName;
        }

        @Override
        public void run() {
            try {
                final ResourceResponse response = mResourceManager.requestResource(mUrl)
                        .get(DOWNLOAD_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                if (response.hadError()) {
                    IOUtils.closeQuietly(response.getInputStream());
                    Log.d(TAG, "Could not download " + mSaveName + " from " + mUrl);
                    return;
                }
                final String checksum = response.getChecksum();
                if (checksum == null || !mResourceManager.checkFor(mSaveName, checksum)) {
                    mResourceManager.removeAll(mSaveName);
                    mResourceManager.save(response, mSaveName);
                } else {
                    IOUtils.closeQuietly(response.getInputStream());
                }
                if (SPLASH_IMAGE_SAVE_FILE_NAME.equals(mSaveName)) {
                    setSplashMode(mAppContext, SPLASH_MODE_DOWNLOADED);
                }
            } catch (Exception e) {
                Log.d(TAG, "Could not download " + mSaveName + " from " + mUrl + ": " + e);
            }
        }
    }
}
