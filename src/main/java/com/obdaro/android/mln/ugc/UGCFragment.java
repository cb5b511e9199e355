/*
 * Collects a reader's story and an optional single attachment, then sends them. A dialog reports
 * the chosen file through attachmentAdded or attachmentFailed. showAttachment both stores the
 * choice in mAttachmentInfo and redraws it. submit checks the form, reads the upload url from
 * shared preferences and starts UGCSubmissionTask. The task's onStarted, onProgress, onCompleted
 * and onFailed callbacks lock the button and move the progress bar, then reset the form or keep
 * it.
 */
package com.obdaro.android.mln.ugc;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.Formatter;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obdaro.android.common.TaskUtils;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.categoryviewer.SubcategoryBaseFragment;
import com.obdaro.android.mln.content.Subcategory;
import com.obdaro.android.mln.settings.AppSettings;
import com.google.common.base.Optional;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * The page of a UGC subcategory: a reader writes a story (e-mail, title, text), may attach one
 * photo or video through UGCAttachmentSelectionFragment, and sends it with UGCSubmissionTask to
 * the upload url in the settings.
 */
public class UGCFragment extends SubcategoryBaseFragment implements
        UGCAttachmentSelectionFragment.MediaSelectionController, UGCSubmissionTask.UGCSubmissionObserver {

    /**
     * Built from the class name, so the tag reads "UGCFragment.ATTACHMENT_DIALOG".
     */
    private static final String ATTACHMENT_DIALOG_TAG = UGCFragment.class.getSimpleName() + ".ATTACHMENT_DIALOG";

    /**
     * The largest attachment sent, in bytes; the same limit the video capture screen is given.
     */
    private static final long MAX_ATTACHMENT_LENGTH = 15000000;

    private EditText mEmailText;
    private EditText mTitleText;
    private EditText mContentText;
    private View mSubmitButton;
    private View mNoAttachmentIcon;
    private View mNoAttachmentText;
    private View mAttachmentLayout;
    private ImageView mAttachmentPreview;
    private TextView mAttachmentDescriptionText;
    private ProgressBar mProgressBar;
    /**
     * The attachment that submit will send, absent until one is picked. It is a field rather than
     * view state, so onCreateView redraws it when the view is rebuilt.
     */
    private Optional<UGCAttachmentInfo> mAttachmentInfo = Optional.absent();

    public UGCFragment() {
    }

    public static UGCFragment newInstance(Subcategory subcategory) {
        UGCFragment fragment = new UGCFragment();
        // The arguments hold the parent category id and the subcategory id, so the no-argument
        // constructor plus these arguments is enough to rebuild the page.
        fragment.setArguments(SubcategoryBaseFragment.createArguments(subcategory.getParent().getId(), subcategory.getId()));
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.ugc_layout, container, false);
        mEmailText = (EditText) root.findViewById(R.id.submissionEmail);
        mTitleText = (EditText) root.findViewById(R.id.submissionTitle);
        mContentText = (EditText) root.findViewById(R.id.submissionContent);
        mSubmitButton = root.findViewById(R.id.submitButton);
        mNoAttachmentIcon = root.findViewById(R.id.noAttachmentIcon);
        mNoAttachmentText = root.findViewById(R.id.noAttachmentText);
        mAttachmentLayout = root.findViewById(R.id.attachmentLayout);
        mAttachmentPreview = (ImageView) root.findViewById(R.id.attachmentPreview);
        mAttachmentDescriptionText = (TextView) root.findViewById(R.id.attachmentDescriptionText);
        mProgressBar = (ProgressBar) root.findViewById(R.id.progressBar);

        root.findViewById(R.id.attachmentButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UGCAttachmentSelectionFragment dialog = new UGCAttachmentSelectionFragment(UGCFragment.this);
                // The target survives re-creation, so a re-created dialog still reaches this page.
                dialog.setTargetFragment(UGCFragment.this, 0);
                dialog.show(getFragmentManager(), ATTACHMENT_DIALOG_TAG);
            }
        });
        root.findViewById(R.id.removeAttachmentButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This clears mAttachmentInfo as well as the display, since showAttachment stores
                // what it is given.
                showAttachment(Optional.<UGCAttachmentInfo>absent());
            }
        });
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        // Brings the freshly inflated views in line with mAttachmentInfo, which may already hold
        // an attachment when the view is rebuilt.
        showAttachment(mAttachmentInfo);
        return root;
    }

    @Override
    public void attachmentAdded(UGCAttachmentInfo attachmentInfo) {
        // A file that is too large is refused with a message and any earlier attachment is kept.
        // For example, 15000001 bytes is refused and exactly 15000000 is accepted.
        if (attachmentInfo.getLength() > MAX_ATTACHMENT_LENGTH) {
            showMessage(R.string.attach_size_error);
        } else {
            showAttachment(Optional.of(attachmentInfo));
        }
    }

    @Override
    public void attachmentFailed() {
        showMessage(R.string.attachment_failed);
    }

    @Override
    public void onStarted() {
        // The button stays disabled until onCompleted or onFailed, so it cannot start a second
        // upload while one runs.
        mSubmitButton.setEnabled(false);
        mProgressBar.setProgress(0);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onProgress(long uploaded, long total) {
        if (total > 0) {
            // The value is scaled to the bar's max in long arithmetic, multiplying before
            // dividing. For example, 3000000 of 12000000 bytes with max 100 gives 300000000 /
            // 12000000 = 25. The total > 0 check skips the update when the size is zero or
            // unknown, which also avoids dividing by zero.
            mProgressBar.setProgress((int) (uploaded * mProgressBar.getMax() / total));
        }
    }

    /**
     * The story is sent: the form is cleared for the next one, keeping the e-mail.
     */
    @Override
    public void onCompleted() {
        mProgressBar.setVisibility(View.GONE);
        mSubmitButton.setEnabled(true);
        mTitleText.setText("");
        mContentText.setText("");
        showAttachment(Optional.<UGCAttachmentInfo>absent());
        showMessage(R.string.report_sent);
    }

    /**
     * The form is kept, so the reader can send it again.
     */
    @Override
    public void onFailed() {
        mProgressBar.setVisibility(View.GONE);
        mSubmitButton.setEnabled(true);
        showMessage(R.string.general_error);
    }

    @Override
    protected Subcategory.SubcategoryType getSubcatType() {
        return Subcategory.SubcategoryType.UGC;
    }

    /**
     * Needs a valid e-mail, a title and a story; the upload goes to the url in setting 100023.
     */
    private void submit() {
        // Each field is trimmed first, so a field of only spaces counts as empty.
        String email = mEmailText.getText().toString().trim();
        String title = mTitleText.getText().toString().trim();
        String story = mContentText.getText().toString().trim();
        // The checks run in order and only the first failure is shown. For example, a bad e-mail
        // is reported even when the title is also empty.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showMessage(R.string.invalid_email);
        } else if (title.isEmpty() || story.isEmpty()) {
            showMessage(R.string.missing_info_error);
        } else {
            SharedPreferences prefs = MobileLocalNews.getSharedPreferences(getActivity());
            String url = prefs.getString(AppSettings.UGC_WEBSERVICE_URL_KEY, null);
            // With no saved url the form goes straight to onFailed, which gives the general error
            // and keeps what the reader typed.
            if (url == null) {
                onFailed();
            } else {
                // The submission captures mAttachmentInfo as it is now, so removing the attachment
                // later does not change an upload already started.
                UGCSubmission submission = new UGCSubmission(email, title, story, mAttachmentInfo);
                TaskUtils.execute(new UGCSubmissionTask(url, submission, this));
            }
        }
    }

    /**
     * Shows the attachment (a photo's preview or a video icon, with its kind and size), or the
     * prompt to attach one.
     */
    private void showAttachment(Optional<UGCAttachmentInfo> attachmentInfo) {
        // The field is set before anything is drawn, so every path that changes the display also
        // changes what submit sends.
        mAttachmentInfo = attachmentInfo;
        if (attachmentInfo.isPresent()) {
            UGCAttachmentInfo info = attachmentInfo.get();
            // The size is formatted in short form for the current locale.
            String size = Formatter.formatShortFileSize(getActivity(), info.getLength());
            if (info.getType() == UGCAttachmentInfo.Type.PHOTO) {
                ImageLoader.getInstance().displayImage("file://" + info.getFileLocation(), mAttachmentPreview);
                mAttachmentDescriptionText.setText(getString(R.string.size_image, size));
            } else {
                mAttachmentPreview.setImageResource(R.drawable.video_icn);
                mAttachmentDescriptionText.setText(getString(R.string.size_video, size));
            }
            mNoAttachmentIcon.setVisibility(View.GONE);
            mNoAttachmentText.setVisibility(View.GONE);
            mAttachmentLayout.setVisibility(View.VISIBLE);
        } else {
            mAttachmentLayout.setVisibility(View.GONE);
            mNoAttachmentIcon.setVisibility(View.VISIBLE);
            mNoAttachmentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * An upload can end after the page has left its activity; its message is then dropped.
     */
    private void showMessage(int messageId) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), messageId, Toast.LENGTH_LONG).show();
        }
    }
}
