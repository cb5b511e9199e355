package com.obdaro.android.common.rcs;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.github.kevinsawicki.etag.CacheRequest;
import com.github.kevinsawicki.etag.EtagCache;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * 
 * Encapsulates obtaining resources, either from a network cache, or from "save" location.
 *
 */
public class ResourceManager {
	private static final String TAG = ResourceManager.class.getSimpleName();
	private static final boolean DEBUG = false;
	
	/**
	 * Saved files are named <escaped name>-<checksum>; lookups match on the escaped name as a
	 * prefix.
	 */
	private static final String RESOURCE_SAVE_FMT = "%s-%s";
	
	private final Context mAppContext;
	private final ListeningExecutorService mExecutor;
	private File mCacheRootDir;
	private File mSaveRootDir;
	private EtagCache mCache;
	
	public ResourceManager(Context applicationContext, ListeningExecutorService executor) {
		// Holds the application context so a passed Activity is not retained.
		mAppContext = applicationContext.getApplicationContext();
		mExecutor = executor; 
		// Must run before the cache is created, since the cache needs mCacheRootDir.
		determineStorageLocation(); // Find a place to store our stuff
        // Cache cap of 1024 * 1024 * 5 = 5,242,880 bytes.
        mCache = EtagCache.create(mCacheRootDir, 1024 * 1024 * 5);
	}
	
	/**
	 * Empties both directories. If that fails they are deleted outright, then recreated, and a
	 * fresh cache is opened.
	 */
	public void clear() {
		try {
			FileUtils.cleanDirectory(mCacheRootDir);
			FileUtils.cleanDirectory(mSaveRootDir);
		} catch (Exception e) {
			e.printStackTrace();
			FileUtils.deleteQuietly(mCacheRootDir);
			FileUtils.deleteQuietly(mSaveRootDir);
		}
		// Needed because the fallback may have deleted the directories; a different storage root
		// may be chosen.
		determineStorageLocation(); // Re-create the root cache and save dirs
        mCache = EtagCache.create(mCacheRootDir, 1024 * 1024 * 5);
	}
	
    /**
     * Get me the file based on the filename in the save table/directory.
     * 
     * @param fileName The name of the file that you would like to lookup
     *   
     * @return The requested file, or {@code null} if none exists
     * @throws java.io.IOException
     */
    public File getFileFromSave(String fileName) throws IOException {
    	// listFiles returns null if the directory is gone; that is treated as no match and returns
    	// null.
    	File[] files = mSaveRootDir.listFiles();
    	String modFileName = escapeFileName(fileName);
    	return findFileLatestVersionByName(files, modFileName);
    }
    
    /**
     * Picks the match with the newest modification time. A file whose lastModified is 0 is never
     * chosen.
     */
    private File findFileLatestVersionByName(File[] files, String modFileName) {
    	File result = null;
    	List<File> fileMatches = findAllVersionsForFileName(files, modFileName);
    	if (fileMatches.size() > 0) {
    		long mostRecentTime = 0;
	    	for (File f : fileMatches) {
	    		if (f.lastModified() > mostRecentTime) {
	    			result = f;
	    			mostRecentTime = f.lastModified();
	    		}
	    	}
    	}
    	return result;
    }
    
    private List<File> findAllVersionsForFileName(File[] files, String modFileName) {
    	List<File> fileMatches = new ArrayList<File>();
    	if (files != null) {
	    	for (File f : files) {
	    		// Every checksum suffix of one escaped name counts as a version of that file. The
	    		// delimiter is part of the match, so a longer name that starts with this one is not.
	    		if (f.getName().startsWith(modFileName + "-")) {
	    			fileMatches.add(f);
	    		}
	    	}
    	}
    	return fileMatches;
    }
    
    // Check to see if we have the file already
    public boolean checkFor(String fileName, String checksum) {
    	Preconditions.checkNotNull(fileName);
    	Preconditions.checkNotNull(checksum);
    	// Presence is keyed by name and checksum, so a changed checksum reads as missing.
    	String modName = getSaveFileInternalName(checksum, fileName);
    	File target = new File(mSaveRootDir, modName);
    	return target.exists();
    }
    
    // Removes all versions of file (if they exist)
    public void removeAll(String fileName) {
    	Preconditions.checkNotNull(fileName);
    	String modFileName = escapeFileName(fileName);
    	File[] files = mSaveRootDir.listFiles();
    	List<File> fileMatches = findAllVersionsForFileName(files, modFileName);
    	for (File f : fileMatches) {
    		FileUtils.deleteQuietly(f);
    	}
    }
    
    /**
     * Saves the content of the ResourceResponse and closes its {@link InputStream}.
     * 
     * @param response
     * @param fileName
     * @return The file of the saved object.
     * @throws java.io.IOException
     */
    public File save(ResourceResponse response, String fileName) throws IOException {
    	Preconditions.checkNotNull(fileName);
    	// Versions saved under other checksums are kept; removeAll deletes them.
    	File target = new File(mSaveRootDir, getSaveFileInternalName(response.getChecksum(), fileName));
    	InputStream stream = response.getInputStream();
		FileUtils.copyInputStreamToFile(stream, target);
		// The response stream is consumed here and must not be read afterward.
		IOUtils.closeQuietly(stream);
		return target;
    }
    
    private String getSaveFileInternalName(String checksum, String fileName) {
    	// For example, "my-logo.png" with checksum "abc" becomes "my_logo.png-abc"; a null
    	// checksum becomes "NONE".
    	return String.format(RESOURCE_SAVE_FMT, escapeFileName(fileName), Objects.firstNonNull(checksum, "NONE"));
    }
    
    private String escapeFileName(String fileName) {
    	return fileName.replace('-', '_'); // Dash is used for delimiter, so change those for safety
    }
    
    /**
     * Runs the fetch on the given executor; if the request throws, the future fails.
     */
    public ListenableFuture<ResourceResponse> requestResource(String url) {
    	return mExecutor.submit(new ResourceRequestCallable(url));
    }

	private class ResourceRequestCallable implements Callable<ResourceResponse> {
		private final String url;
		
		public ResourceRequestCallable(String url) {
			this.url = url;
		}

		@Override
		public ResourceResponse call() throws Exception {
			CacheRequest request = CacheRequest.get(url, mCache);
			request.setFlushToDisk(true);
			ResourceResponse response = new ResourceResponse(url);
			response.setInputStream(request.stream());
			// Updated is true only when the body came from the network rather than the ETag cache.
			response.setUpdated(!request.cached());
			response.setError(!request.ok());
			String eTag = request.eTag();
			if (!Strings.isNullOrEmpty(eTag)) {
				// HTTP ETags are quoted; stripping the quotes and turning slashes into '_' lets the
				// value serve as a checksum in file names, e.g. "abc" becomes abc, W/"abc" W_abc.
				eTag = eTag.replace("\"", "").replace('/', '_');
			}
			response.setChecksum(eTag);
			return response;
		}
	}
    
	private void determineStorageLocation() {
        Log.d(TAG, "Setting up disk storage");
		File rootCacheDir = null;
		File rootSavesDir = null;
        // Preference order: external cache, internal cache, then a private app directory. The
        // first root where both subdirectories can be made wins.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // First look in external storage
            File extDir = mAppContext.getExternalCacheDir();
            if (isValidDiskRoot(extDir)) {
            	String rootCacheDirPath = extDir.getAbsolutePath() + "/Android/data/" +
            			mAppContext.getPackageName() + "/resource-cache";
            	String rootSavesDirPath = extDir.getAbsolutePath() + "/Android/data/" +
            			mAppContext.getPackageName() + "/resource-saves";
	            rootCacheDir = createStorageDirectory(rootCacheDirPath);
	            rootSavesDir = createStorageDirectory(rootSavesDirPath);
            }
        }     
        
        // If only one of the pair was created, both are chosen again from the next root.
        if (rootCacheDir == null || rootSavesDir == null) {
        	// Now check the internal storage for app
        	File internalCacheDir = mAppContext.getCacheDir();
            if (isValidDiskRoot(internalCacheDir)) {
                String rootCacheDirPath = internalCacheDir.getAbsolutePath() + "/resource-cache";
            	String rootSavesDirPath = internalCacheDir.getAbsolutePath() + "/resource-saves";
                rootCacheDir = createStorageDirectory(rootCacheDirPath);
                rootSavesDir = createStorageDirectory(rootSavesDirPath);
            }
        }
        
        if (rootCacheDir == null || rootSavesDir == null) {
        	// Last resort
        	File appDir = mAppContext.getDir("mln-cache", Context.MODE_PRIVATE);
            if (isValidDiskRoot(appDir)) {
                String rootCacheDirPath = appDir.getAbsolutePath()  + "/resource-cache";
                String rootSavesDirPath = appDir.getAbsolutePath()  + "/resource-saves";
                
                rootCacheDir = createStorageDirectory(rootCacheDirPath);
                rootSavesDir = createStorageDirectory(rootSavesDirPath);
            }
        }
        
        // The manager cannot work without both directories, so construction fails here.
        if (rootCacheDir == null || rootSavesDir == null) {
            throw new RuntimeException("Could not find storage location on device");
        }
        
        mCacheRootDir = rootCacheDir;
        mSaveRootDir = rootSavesDir;
	} 
	
	/**
	 * Returns null unless the directory ends up existing, readable and writable; a mkdirs failure
	 * is caught by the recheck.
	 */
	private File createStorageDirectory(String rootDir) {
		File result = null;
		File f = new File(rootDir);
        if (!isValidDiskRoot(f)) {
            f.mkdirs();
            if (isValidDiskRoot(f)) { // I.e. - directory creation worked
            	result = f;
            }
        } else {
        	result = f;
        }
        return result;
	}
	
    /*
     * No nulls, Dir must exist, Must have read/write access
     */
    private boolean isValidDiskRoot(File existingRootDir) {
        return existingRootDir != null && existingRootDir.exists() &&
                existingRootDir.isDirectory() && existingRootDir.canRead() &&
                existingRootDir.canWrite();
    }
}
