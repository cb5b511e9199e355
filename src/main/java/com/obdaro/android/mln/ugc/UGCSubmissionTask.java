/*
 * Uploads one user submission as a multipart POST on a background thread and reports start, upload
 * progress and outcome to an observer. AsyncTask calls onPreExecute, then doInBackground, then
 * onPostExecute, and the request's upload callback feeds onProgressUpdate along the way. The body
 * holds an optional file part followed by string fields built from the submission, the detected
 * location and application identifiers. A 2xx status counts as success; any other status, or a
 * request exception, counts as failure.
 */
package com.obdaro.android.mln.ugc;

import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.github.kevinsawicki.http.HttpRequest;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Params are unused, progress values are byte counts as (uploaded, total), and the result is the
 * HTTP status code, or null when the request throws.
 */
public class UGCSubmissionTask extends AsyncTask<Void, Long, Integer> {

    // name of the message parameter for the request
    private static final String MESSAGE_PARAM_KEY = "message";

    // name of the uid parameter for the request
    private static final String UID_PARAM_KEY = "uid";

    // name of the latitude parameter for the request
    private static final String LATITUDE_PARAM_KEY = "lat";

    // name of the longitude parameter for the request
    private static final String LONGITUDE_PARAM_KEY = "lng";

    // name of the title parameter for the request
    private static final String TITLE_PARAM_KEY = "subject";

    // name of the linkid parameter for the request
    private static final String LINKID_PARAM_KEY = "app_id";

    // name of the action for the request
    private static final String ACTION_PARAM_KEY = "act";

    // name of the sender parameter for the request
    private static final String FROM_PARAM_KEY = "from";

    // Value for unused fields
    private static final String EMPTY_PARAM_VALUE = "";

    // Value for unused fields
    private static final String NOT_PROVIDED_PARAM_VALUE = "Not Provided";

    // Value for unused coordinates
    private static final String NULL_LATLONG_PARAM_VALUE = "-999";

    // Action value sent with every submission
    private static final String ACTION_PARAM_VALUE = "1";

    // Sender address of the submission
    private static final String FROM_PARAM_VALUE = "ugc@submissions.example";

    // Message format
    private static final String MESSAGE_FORMAT = "<br>Name: %s<br>Phone Number: %s<br>Email: %s<br>Description: %s";

    // Url of POST request
    private final String url;

    // Reference to UGCSubmission being uploaded
    private UGCSubmission mSubmission;

    // Reference to the UGCSubmissionObserver for UI updates
    private WeakReference<UGCSubmissionObserver> wObserver;

    /**
     * A null URL or submission throws NullPointerException at once; the observer is held weakly,
     * so a discarded screen can be collected and its callbacks are then skipped.
     */
    public UGCSubmissionTask(final String urlIn,
    						 final UGCSubmission submissionIn, 
    						 final UGCSubmissionObserver observerIn) {
        mSubmission = Preconditions.checkNotNull(submissionIn);
        url = Preconditions.checkNotNull(urlIn);
        wObserver = new WeakReference<UGCSubmissionObserver>(observerIn);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (wObserver.get() != null) {
        	wObserver.get().onStarted();
        }
    }

    /**
     * Guava's ImmutableMap builder rejects null values, so a null title, uid hash or app id throws
     * NullPointerException here; duplicate keys would fail at build(), which the distinct key
     * constants avoid.
     */
    private Map<String, String> getUgcStringParameters (UGCSubmission submission) {
    	ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
    	builder.put(ACTION_PARAM_KEY, ACTION_PARAM_VALUE);
    	builder.put(FROM_PARAM_KEY, FROM_PARAM_VALUE);
    	
    	Location loc = MobileLocalNews.getDetectedLocation();
    	if (loc != null) {
	    	builder.put(LATITUDE_PARAM_KEY, Double.toString(loc.getLatitude()));
	    	builder.put(LONGITUDE_PARAM_KEY, Double.toString(loc.getLongitude()));    		
    	} else {
	    	builder.put(LATITUDE_PARAM_KEY, NULL_LATLONG_PARAM_VALUE);
	    	builder.put(LONGITUDE_PARAM_KEY, NULL_LATLONG_PARAM_VALUE);
    	}
        builder.put(UID_PARAM_KEY, MobileLocalNews.getUuidHash());
        builder.put(LINKID_PARAM_KEY, MobileLocalNews.getAppId());
    	// Only the email and story come from the user; the name and phone slots get fixed
    	// placeholder constants, and each value follows an HTML line break.
    	String message = String.format(MESSAGE_FORMAT, 
    			                       NOT_PROVIDED_PARAM_VALUE, 
    			                       EMPTY_PARAM_VALUE, 
    			                       submission.getEmail(), 
    			                       submission.getStory());
    	builder.put(MESSAGE_PARAM_KEY, message);
    	builder.put(TITLE_PARAM_KEY, submission.getTitle());
    	return builder.build();
    }
    
    /**
     * A request that fails (no connection, for example) gives a null result, which is reported as
     * a failure.
     */
    @Override
    protected Integer doInBackground(Void... params) {
        try {
            return upload();
        } catch (HttpRequest.HttpRequestException e) {
            Log.d("NFC", "Upload failed", e);
            return null;
        }
    }

    private Integer upload() {
        HttpRequest request = HttpRequest.post(url);
        // Runs on the background thread; publishProgress hands each (uploaded, total) pair to
        // onProgressUpdate on the UI thread.
        request.progress(new HttpRequest.UploadProgress() {
            @Override
            public void onUpload(final long uploaded, final long total) {
                publishProgress(uploaded, total);
            }
        });

        // The file part is added only when an attachment exists, and it goes ahead of the text
        // fields.
        if (mSubmission.getAttachmentInfo().isPresent()) {
        	UGCAttachmentInfo ugcAttachmentInfo = mSubmission.getAttachmentInfo().get();
        	File tFile = new File(ugcAttachmentInfo.getFileLocation());
        	// The part is named "submission", plus an extension looked up from the MIME type when
        	// one is known, e.g. image/jpeg gives submission.jpg; without a MIME type it is sent
        	// as plain submission with application/octet-stream.
        	String fileName = "submission";
        	String mt = "application/octet-stream";
        	Optional<String> mimeType = ugcAttachmentInfo.getMimeType();
        	if (mimeType.isPresent()) {
            	mt = mimeType.get();
            	MimeTypeMap map = MimeTypeMap.getSingleton();
            	String extension = map.getExtensionFromMimeType(mt);
            	if (extension != null) {
            	    fileName = fileName + "." + extension;
            	}
        	}
        	
        	Log.d("NFC", "Sending " + fileName + " with type: " + mt);
        	
        	request.part("userfile", fileName, mt, tFile);
        }
        
        Map<String, String> otherParams = getUgcStringParameters(mSubmission);
        for (Map.Entry<String, String> entry: otherParams.entrySet()) {
        	String key = entry.getKey();
        	String value = entry.getValue();
        	request.part(key, value);
        	
        }

        // code() completes and sends the multipart body and waits for the status; a connection or
        // I/O error surfaces as HttpRequestException, which doInBackground catches.
        return request.code();
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        super.onProgressUpdate(values);
        // The upload callback publishes exactly two values, and this check enforces that before
        // indexing.
        Preconditions.checkArgument(values.length == 2);
        if (wObserver.get() != null) {
        	wObserver.get().onProgress(values[0], values[1]);
        }
    }

    @Override
    protected void onPostExecute(Integer rc) {
        super.onPostExecute(rc);
        if (wObserver.get() != null) {
            // Success means a status from 200 to 299, e.g. 201; a 404, a 500 or a null result all
            // call onFailed. Nothing is reported once the observer has been collected.
            if (rc != null && rc >= 200 && rc < 300) {
                wObserver.get().onCompleted();
            } else {
                wObserver.get().onFailed();
            }
        }
    }
    
    /**
     * Callbacks arrive on the UI thread: onStarted before the upload, onProgress repeatedly with
     * byte counts, then one of onCompleted or onFailed.
     */
    public interface UGCSubmissionObserver {
    	public void onStarted();
    	public void onCompleted();
    	public void onFailed();
    	public void onProgress(long uploaded, long total);
    }
}
