package com.obdaro.android.mln.content;

import android.content.SharedPreferences;
import android.util.Log;

import com.obdaro.android.common.DataUtils;
import com.obdaro.android.common.rcs.ResourceManager;
import com.obdaro.android.common.rcs.ResourceResponse;
import com.obdaro.android.mln.content.warden.NavigationUpdate;
import com.obdaro.android.mln.settings.AppSettings;
import com.fasterxml.jackson.core.JsonParser;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.io.IOUtils;

/**
 * Reads the navigation index (the categories and their subcategories) whose URL the settings hold.
 * Remote requests save the index under its checksum, local ones read the last saved copy. Blocks,
 * so it runs on an executor.
 */
public class NavigationStructureUpdateRequester implements Callable<NavigationUpdate> {

    private static final String TAG = NavigationStructureUpdateRequester.class.getSimpleName();

    private final ResourceManager mResourceManager;
    private final SharedPreferences mPreferences;
    private final boolean mLocal;

    public NavigationStructureUpdateRequester(ResourceManager resourceManager, SharedPreferences preferences,
                                              boolean local) {
        mResourceManager = Preconditions.checkNotNull(resourceManager);
        mPreferences = Preconditions.checkNotNull(preferences);
        mLocal = local;
    }

    @Override
    public NavigationUpdate call() throws Exception {
        final String url = mPreferences.getString(AppSettings.CONTENT_FEEDS_INDEX_URL_KEY, null);
        final File index = getIndexFile(mResourceManager, url, AppSettings.CONTENT_GZ_SAVE_FILE_NAME, mLocal);
        return NavigationUpdate.create(parseIndex(index));
    }

    /**
     * Remote: fetches url and, unless a copy with the same checksum is saved already, replaces the
     * saved copies with it. Local: no request. Either way the newest saved copy is returned.
     *
     * @throws ContentProcessorException if the request fails or nothing is saved
     */
    static File getIndexFile(ResourceManager resourceManager, String url, String saveName, boolean local)
            throws ContentProcessorException, IOException {
        if (!local) {
            if (Strings.isNullOrEmpty(url)) {
                throw new ContentProcessorException("No index url for " + saveName);
            }
            final ResourceResponse response = ContentProcessor.performResourceRequest(resourceManager, url);
            if (response.hadError()) {
                throw new ContentProcessorException("Error requesting index " + url);
            }
            final String checksum = response.getChecksum();
            if (checksum == null || !resourceManager.checkFor(saveName, checksum)) {
                Log.d(TAG, "Saving " + saveName + " checksum: " + checksum);
                resourceManager.removeAll(saveName);
                resourceManager.save(response, saveName);
            } else {
                IOUtils.closeQuietly(response.getInputStream());
            }
        }
        final File saved = resourceManager.getFileFromSave(saveName);
        if (saved == null) {
            throw new ContentProcessorException("No saved index " + saveName);
        }
        return saved;
    }

    static List<Category> parseIndex(File index) throws IOException {
        final InputStream stream = new FileInputStream(index);
        try {
            final JsonParser jp = DataUtils.getJsonFactory().createJsonParser(stream);
            return ContentParser.parseIndexToCategories(jp);
        } finally {
            IOUtils.closeQuietly(stream);
        }
    }
}
