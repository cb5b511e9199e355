package com.obdaro.android.mln.content;

import android.content.SharedPreferences;

import com.obdaro.android.common.rcs.ResourceManager;
import com.obdaro.android.mln.content.warden.NavigationUpdate;
import com.obdaro.android.mln.settings.AppSettings;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * Reads the images index, which gives categories and subcategories their images by id. It is
 * optional: with no images index URL in the settings (or, locally, none saved) the update is empty,
 * so the navigation still loads.
 */
public class NavigationImagesUpdateRequester implements Callable<NavigationUpdate> {

    private final ResourceManager mResourceManager;
    private final SharedPreferences mPreferences;
    private final boolean mLocal;

    public NavigationImagesUpdateRequester(ResourceManager resourceManager, SharedPreferences preferences,
                                           boolean local) {
        mResourceManager = Preconditions.checkNotNull(resourceManager);
        mPreferences = Preconditions.checkNotNull(preferences);
        mLocal = local;
    }

    @Override
    public NavigationUpdate call() throws Exception {
        final String url = mPreferences.getString(AppSettings.IMAGE_INDEX_URL_KEY, null);
        final String saveName = AppSettings.IMAGES_GZ_SAVE_FILE_NAME;
        final boolean available = mLocal ? mResourceManager.getFileFromSave(saveName) != null
                : !Strings.isNullOrEmpty(url);
        if (!available) {
            return NavigationUpdate.create(ImmutableList.<Category>of());
        }
        final File index = NavigationStructureUpdateRequester.getIndexFile(mResourceManager, url, saveName, mLocal);
        return NavigationUpdate.create(NavigationStructureUpdateRequester.parseIndex(index));
    }
}
