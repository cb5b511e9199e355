/*
 * Offers a dialog for picking or recording a photo or video, copies the chosen media to a
 * temporary file and reports it to a controller. Each button starts another activity with its own
 * request code. onActivityResult maps the code and result to a content URI and media type, then
 * AttachmentTask copies the content in the background. The task calls handleSuccessfulAttachment
 * or handleFailedAttachment, which notify the controller and dismiss the dialog. For camera photos
 * a MediaStore entry is made first and its URI is kept in pendingImageUri, which is saved and
 * restored so a result arriving after re-creation can still find the photo.
 */
package com.obdaro.android.mln.ugc;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obdaro.android.common.TaskUtils;
import com.obdaro.android.mln.R;
import com.google.common.base.Optional;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class UGCAttachmentSelectionFragment extends DialogFragment {

    /**
     * At most one of these is called for each finished copy, and only while the controller is
     * still reachable.
     */
    public interface MediaSelectionController {
        void attachmentAdded(UGCAttachmentInfo attachmentInfo);

        void attachmentFailed();
    }

    /**
     * The request codes tell onActivityResult which button started the returned activity; any
     * unknown code falls to the photo-selection handling.
     */
    static final int RC_CAPTURE_PHOTO = 10;
    static final int RC_SELECT_PHOTO = 20;
    static final int RC_CAPTURE_VIDEO = 30;
    static final int RC_SELECT_VIDEO = 40;

    /**
     * Held weakly so the dialog does not keep its owner alive. It starts as an empty reference so
     * get() returns null instead of throwing.
     */
    private WeakReference<MediaSelectionController> wController = new WeakReference<MediaSelectionController>(null);
    /**
     * Set before a camera capture when a MediaStore entry could be created, and cleared after each
     * finished attachment.
     */
    private Optional<Uri> pendingImageUri = Optional.absent();

    private static final String UGC_PREFIX = "UGC_";
    private static final String SS_PENDING_IMAGE_URI = UGC_PREFIX + "PENDING_IMAGE_URI";

    /**
     * Keeps the controller only weakly. After the system re-creates the dialog this reference is
     * empty, and onCreate looks to the target fragment instead.
     */
    public UGCAttachmentSelectionFragment(MediaSelectionController controller) {
        wController = new WeakReference<MediaSelectionController>(controller);
    }

    /**
     * Used when the system re-creates the dialog; the controller is then its target fragment.
     */
    public UGCAttachmentSelectionFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to the target fragment only when no controller is held and the target
        // implements the interface; otherwise results are dropped.
        if (wController.get() == null && getTargetFragment() instanceof MediaSelectionController) {
            wController = new WeakReference<MediaSelectionController>((MediaSelectionController) getTargetFragment());
        }
        // The photo the camera is writing to, when the dialog was re-created while it was open.
        if (savedInstanceState != null) {
            pendingImageUri = Optional.fromNullable((Uri) savedInstanceState.getParcelable(SS_PENDING_IMAGE_URI));
        }
        // Dialog without a title bar, using the light Holo dialog theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Absent becomes null here, and fromNullable on restore turns it back into absent.
        outState.putParcelable(SS_PENDING_IMAGE_URI, pendingImageUri.orNull());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Optional<Uri> mediaUri = Optional.absent();
        UGCAttachmentInfo.Type mediaType = UGCAttachmentInfo.Type.PHOTO;
        // With no reachable controller no case runs, the URI stays absent and the dialog just
        // dismisses.
        if (wController.get() != null) {
            switch (requestCode) {
                case RC_CAPTURE_PHOTO:
                    // If the user cancelled the camera, mediaUri stays absent and the dialog
                    // closes.
                    if (resultCode == Activity.RESULT_OK) {
                        // Without a pre-made entry the camera hands back where it put the photo.
                        mediaUri = pendingImageUri.isPresent() || data == null ? pendingImageUri : Optional.fromNullable(data.getData());
                    }
                    break;

                case RC_CAPTURE_VIDEO:
                case RC_SELECT_VIDEO:
                    // Recording and picking a video both need RESULT_OK and a returned URI, and
                    // the type is forced to VIDEO.
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        mediaUri = Optional.fromNullable(data.getData());
                        mediaType = UGCAttachmentInfo.Type.VIDEO;
                    }
                    break;

                case RC_SELECT_PHOTO:
                default:
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        mediaUri = Optional.fromNullable(data.getData());
                        if (mediaUri.isPresent()) {
                            // Guesses the type from the URI path: a path such as
                            // /external/video/media/7 contains "video" and is marked VIDEO, while
                            // anything else stays PHOTO.
                            String path = mediaUri.get().getEncodedPath();
                            if (path.contains("Video") || path.contains("video")) {
                                mediaType = UGCAttachmentInfo.Type.VIDEO;
                            }
                        }
                    }
                    break;
            }
        }

        // Absent covers cancelled pickers, missing data and a lost controller.
        if (mediaUri.isPresent()) {
            showAttachingProgress();
            AttachmentTask task = new AttachmentTask(this, mediaUri.get(), mediaType);
            TaskUtils.execute(task);
        } else {
            hideAttachingProgress();
            dismiss();
        }
    }

    /**
     * Needs the dialog's view to exist; getView() is null before onCreateView and after the view
     * is destroyed.
     */
    private void showAttachingProgress() {
        View root = getView();
        View attachGroup = root.findViewById(R.id.attachSelectionLayout);
        View progressGroup = root.findViewById(R.id.attachProgressLayout);

        attachGroup.setVisibility(View.GONE);
        progressGroup.setVisibility(View.VISIBLE);
    }

    /**
     * Brings back the button group, used when no media came back.
     */
    private void hideAttachingProgress() {
        View root = getView();
        View attachGroup = root.findViewById(R.id.attachSelectionLayout);
        View progressGroup = root.findViewById(R.id.attachProgressLayout);

        attachGroup.setVisibility(View.VISIBLE);
        progressGroup.setVisibility(View.GONE);
    }

    /**
     * Optional.of rejects null, so a null URI throws here instead of being stored.
     */
    private void preallocateImageUri(Uri photoUri) {
        pendingImageUri = Optional.of(photoUri);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.ugc_attachment_layout, container, false);

        Button selectExistingPhotoButton = (Button) v.findViewById(R.id.selectExistingPhoto);
        Button selectExistingVideoButton = (Button) v.findViewById(R.id.selectExistingVideo);
        selectExistingPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picking uses ACTION_GET_CONTENT with a MIME filter, so any installed content
                // provider may answer.
                Intent mediaChooser = new Intent(Intent.ACTION_GET_CONTENT);
                mediaChooser.setType("image/*");
                UGCAttachmentSelectionFragment.this.startActivityForResult(mediaChooser, RC_SELECT_PHOTO);
            }
        });
        selectExistingVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mediaChooser = new Intent(Intent.ACTION_GET_CONTENT);
                mediaChooser.setType("video/*");
                UGCAttachmentSelectionFragment.this.startActivityForResult(mediaChooser, RC_SELECT_VIDEO);
            }
        });

        Button photoButton = (Button) v.findViewById(R.id.selectPhoto);
        PackageManager pkgMgr = getActivity().getPackageManager();
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Checked once when the view is built; a camera app installed later shows no button until
        // the view is inflated again.
        List<ResolveInfo> intentInfo = pkgMgr.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
        if (!intentInfo.isEmpty()) {
            photoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri photoUri = null;
                    // Creates an empty public image entry titled UGC_ plus the current time in
                    // milliseconds, so the camera writes straight into the media store.
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.IS_PRIVATE, false);

                    String name = getNewAttachmentName();
                    values.put(MediaStore.Images.Media.TITLE, name);
                    // If insert fails or returns null, the catch leaves pendingImageUri as it was.
                    // The camera then starts without EXTRA_OUTPUT, so the photo's URI must come
                    // back in the result data.
                    try {
                        ContentResolver resolver = getActivity().getContentResolver();
                        photoUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        preallocateImageUri(photoUri);
                    } catch (Exception e) {
                        //it's ok, we will just have to do without
                    }

                    Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    if (photoUri != null) {
                        i.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    }

                    startActivityForResult(i, RC_CAPTURE_PHOTO);
                }
            });
        } else { //does not have photo capture, so no point showing the button
            photoButton.setVisibility(View.GONE);
        }

        Button videoButton = (Button) v.findViewById(R.id.selectVideo);
        Intent videoCheckIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        List<ResolveInfo> videoIntent = pkgMgr.queryIntentActivities(videoCheckIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (!videoIntent.isEmpty()) {
            videoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    // Quality 0 asks the recorder for low quality, and the size limit is in bytes,
                    // here 15,000,000.
                    i.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                    i.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 15000000);
                    startActivityForResult(i, RC_CAPTURE_VIDEO);
                }
            });
        } else {//does not have video capture, so no point showing the button
            videoButton.setVisibility(View.GONE);
        }

        Button cancelButton = (Button) v.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                UGCAttachmentSelectionFragment.this.dismiss();
            }
        });

        return v;
    }

    /**
     * Clearing pendingImageUri first keeps a later camera result from reusing this photo's entry.
     */
    private void handleFailedAttachment() {
        pendingImageUri = Optional.absent();
        MediaSelectionController controller = wController.get();
        if (controller != null) {
            controller.attachmentFailed();
        }

        dismiss();
    }

    /**
     * Same order as the failure path: clear the pending entry, tell the controller if it is still
     * reachable, then close the dialog.
     */
    private void handleSuccessfulAttachment(UGCAttachmentInfo ugcAttachmentInfo) {
        pendingImageUri = Optional.absent();
        MediaSelectionController controller = wController.get();
        if (controller != null) {
            controller.attachmentAdded(ugcAttachmentInfo);
        }

        dismiss();
    }

    /**
     * Two calls within the same millisecond return the same name.
     */
    public static String getNewAttachmentName() {
        return UGC_PREFIX + System.currentTimeMillis();
    }

    /**
     * Holds the fragment weakly as well; if it is gone, the copy is skipped and nothing is
     * reported.
     */
    private class AttachmentTask extends AsyncTask<Void, Void, UGCAttachmentInfo> {

        private WeakReference<UGCAttachmentSelectionFragment> wFragment;
        private Uri mediaUri;
        private UGCAttachmentInfo.Type mediaType;

        private AttachmentTask(UGCAttachmentSelectionFragment fragment, Uri mediaUri, UGCAttachmentInfo.Type mediaType) {
            this.mediaUri = mediaUri;
            this.mediaType = mediaType;
            this.wFragment = new WeakReference<UGCAttachmentSelectionFragment>(fragment);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            UGCAttachmentSelectionFragment fragment = wFragment.get();
            if (fragment != null) {
                fragment.showAttachingProgress();
            }
        }

        @Override
        protected UGCAttachmentInfo doInBackground(Void... params) {
            UGCAttachmentInfo result = null;
            UGCAttachmentSelectionFragment fragment = wFragment.get();
            if (fragment != null) {
                // Copies the content to a file in the default temp directory and returns that
                // file's path, its byte count and the resolver's MIME type.
                ContentResolver resolver = fragment.getActivity().getContentResolver();
                InputStream mediaIs = null;
                FileOutputStream fileOutputStream = null;
                try {
                    mediaIs = resolver.openInputStream(mediaUri);
                    //copy this stuff to a temp location
                    File tFile = File.createTempFile("ugc_", "m" + System.currentTimeMillis());
                    fileOutputStream = new FileOutputStream(tFile);
                    long len = ByteStreams.copy(mediaIs, fileOutputStream);
                    // Closed before the result is built so all bytes are flushed; the second,
                    // quiet close in finally then does nothing more.
                    fileOutputStream.close();

                    // The provider may report no type, which becomes absent.
                    Optional<String> mimeGuess = Optional.fromNullable(resolver.getType(mediaUri));
                    result = new UGCAttachmentInfo(tFile.getAbsolutePath(), mediaType, len, mimeGuess);
                } catch (Exception e) {
                    Log.d(TAG, "Unable to complete attachment");
                } finally {
                    IOUtils.closeQuietly(mediaIs);
                    IOUtils.closeQuietly(fileOutputStream);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(UGCAttachmentInfo ugcAttachmentInfo) {
            super.onPostExecute(ugcAttachmentInfo);
            UGCAttachmentSelectionFragment fragment = wFragment.get();
            if (fragment != null) {
                // Runs on the main thread; a null result from doInBackground goes to the failure
                // path, which still dismisses the dialog.
                if (ugcAttachmentInfo != null) {
                    fragment.handleSuccessfulAttachment(ugcAttachmentInfo);
                } else {
                    fragment.handleFailedAttachment();
                }
            }
        }
    }

    private static final String TAG = UGCAttachmentSelectionFragment.class.getSimpleName();

}
