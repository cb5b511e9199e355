package com.obdaro.android.mln.ugc;

import com.google.common.base.Optional;
import com.google.common.base.Strings;

/**
 * A story a reader sends in: their e-mail, a title, the story and maybe one attachment. The texts
 * are never null (a null becomes empty), since the upload puts each one into a request.
 */
public class UGCSubmission {

    private final String mEmail;
    private final String mTitle;
    private final String mStory;
    private final Optional<UGCAttachmentInfo> mAttachmentInfo;

    public UGCSubmission(String email, String title, String story, Optional<UGCAttachmentInfo> attachmentInfo) {
        mEmail = Strings.nullToEmpty(email);
        mTitle = Strings.nullToEmpty(title);
        mStory = Strings.nullToEmpty(story);
        mAttachmentInfo = attachmentInfo;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getStory() {
        return mStory;
    }

    public Optional<UGCAttachmentInfo> getAttachmentInfo() {
        return mAttachmentInfo;
    }
}
