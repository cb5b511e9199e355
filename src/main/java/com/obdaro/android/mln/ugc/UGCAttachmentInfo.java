package com.obdaro.android.mln.ugc;

import com.google.common.base.Optional;

/**
 * A photo or video copied to a local file, ready to be sent with a submission.
 */
public class UGCAttachmentInfo {

    public enum Type {
        PHOTO, VIDEO
    }

    private final String mFileLocation;
    private final Type mType;
    private final long mLength;
    private final Optional<String> mMimeType;

    /**
     * @param fileLocation Absolute path of the local copy.
     * @param length Size of the copy in bytes.
     * @param mimeType The type the content provider gave, if any.
     */
    public UGCAttachmentInfo(String fileLocation, Type type, long length, Optional<String> mimeType) {
        mFileLocation = fileLocation;
        mType = type;
        mLength = length;
        mMimeType = mimeType;
    }

    public String getFileLocation() {
        return mFileLocation;
    }

    public Type getType() {
        return mType;
    }

    public long getLength() {
        return mLength;
    }

    public Optional<String> getMimeType() {
        return mMimeType;
    }
}
