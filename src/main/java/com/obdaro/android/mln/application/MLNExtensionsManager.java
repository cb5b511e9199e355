/*
 * Copies a metrics jar from the app's assets into private storage and builds a DexClassLoader over
 * it, with the app's own loader as parent, so classes in that jar can be loaded at run time.
 * initialize copies the jar only when the stored file is missing, and it builds the loader once.
 * purgeExistingExtensions clears the optimized-output directory and the stored jar, copies the jar
 * again and rebuilds the loader. getClassLoader returns null until initialize has run.
 */
package com.obdaro.android.mln.application;

import android.content.Context;
import android.util.Log;

import dalvik.system.DexClassLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;

public class MLNExtensionsManager {
	private static final String TAG = MLNExtensionsManager.class.getSimpleName();
	private static final String MLN_EXTERNAL_METRICS_JAR_NAME = "mln_external_metrics.jar";
	private static final int BUF_SIZE = 8192;
	/**
	 * Null until initialize runs. Once it is set, later initialize calls do nothing.
	 */
	private DexClassLoader mClassLoader = null;

	public MLNExtensionsManager() {
	}

	public void initialize(Context context) {
		if (mClassLoader == null) {
			Log.d(TAG, "Init extension manager");
			File dexInternalStoragePath = getExtensionStorageFile(context);
			Log.d(TAG, "Found storage path: " + dexInternalStoragePath.getAbsolutePath());
			// An existing stored jar is reused unchanged, so a different jar in the assets is
			// picked up only through purgeExistingExtensions.
			if (!dexInternalStoragePath.exists()) {
				Log.d(TAG, "Found storage path did not exist!");
				prepareDex(context, dexInternalStoragePath);
				Log.d(TAG, "Finished preparing dex!");
			} else {
				Log.d(TAG, "Found storage path existed");
			}

			mClassLoader = createClassLoader(context, dexInternalStoragePath);
		}
	}

	private File getExtensionStorageFile(Context context) {
		return new File(context.getDir("external", Context.MODE_PRIVATE), MLN_EXTERNAL_METRICS_JAR_NAME);
	}

	public void purgeExistingExtensions(Context context) {
		Log.d(TAG, "Forcibly reading dex jar from apk");
		File dexInternalStoragePath = getExtensionStorageFile(context);
		try {
			// Clearing the output directory removes optimized files made from the old jar. Any
			// failure here is only printed, and the copy below still runs.
			FileUtils.cleanDirectory(getOutputDirectory(context));
			FileUtils.deleteQuietly(dexInternalStoragePath);
		} catch (Exception e) {
			e.printStackTrace();
		}

		prepareDex(context, dexInternalStoragePath);
		// Reset so that initialize builds a fresh loader instead of returning early. The file now
		// exists, so initialize skips its own copy.
		mClassLoader = null;
		initialize(context);
	}

	public DexClassLoader getClassLoader() {
		Log.d(TAG, "Get extension manager cl");
		return mClassLoader;
	}

	public File getOutputDirectory(Context context) {
		return context.getDir("outdex", Context.MODE_PRIVATE);
	}

	public DexClassLoader createClassLoader(Context context, File dexInternalStoragePath) {
		final File optimizedDexOutputPath = getOutputDirectory(context);
		// The second argument is the directory for optimized dex output. The null library path
		// means no native-library directories are searched.
		return new DexClassLoader(dexInternalStoragePath.getAbsolutePath(), optimizedDexOutputPath.getAbsolutePath(),
				null, context.getClassLoader());
	}

	/**
	 * Returns true only after the whole asset has been written. On an IOException it closes both
	 * streams, deletes the partly written file and returns false.
	 */
	private boolean prepareDex(Context context, File dexInternalStoragePath) {
		boolean result = false;
		BufferedInputStream bis = null;
		OutputStream dexWriter = null;

		Log.d(TAG, "Preparing to copy new extensions dex");
		try {
			bis = new BufferedInputStream(context.getAssets().open("external/" + MLN_EXTERNAL_METRICS_JAR_NAME));
			dexWriter = new BufferedOutputStream(new FileOutputStream(dexInternalStoragePath));
			byte[] buf = new byte[BUF_SIZE];
			int len;
			// Copies up to BUF_SIZE bytes per read until read returns -1 at the end of the stream.
			while ((len = bis.read(buf, 0, BUF_SIZE)) > 0) {
				dexWriter.write(buf, 0, len);
			}
			dexWriter.close();
			bis.close();
			Log.d(TAG, "Finished copy of new extensions dex");

			return true;
		} catch (IOException e) {
			if (dexWriter != null) {
				try {
					dexWriter.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
			Log.d(TAG, "Failed copy of new extensions dex");
			// A partial copy is not left to be loaded now and reused on later launches.
			FileUtils.deleteQuietly(dexInternalStoragePath);
		}
		return result;
	}
}
