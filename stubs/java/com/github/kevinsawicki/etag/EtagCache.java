// Stand-in for com.github.kevinsawicki.etag.EtagCache (kevinsawicki's etag cache, not served by any
// registry here): a disk cache of response bodies and their ETags, keyed by URL, kept under a size cap.
package com.github.kevinsawicki.etag;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

public class EtagCache {

    private static final String BODY_SUFFIX = ".body";
    private static final String ETAG_SUFFIX = ".etag";

    private final File mDirectory;
    private final long mMaxSize;

    private EtagCache(File directory, long maxSize) {
        mDirectory = directory;
        mMaxSize = maxSize;
    }

    public static EtagCache create(File directory, long maxSize) {
        directory.mkdirs();
        return new EtagCache(directory, maxSize);
    }

    /** The ETag stored for the URL with its body, or null when nothing is stored. */
    synchronized String getETag(String url) throws IOException {
        File tag = new File(mDirectory, key(url) + ETAG_SUFFIX);
        if (!tag.isFile() || !new File(mDirectory, key(url) + BODY_SUFFIX).isFile()) {
            return null;
        }
        return new String(Files.readAllBytes(tag.toPath()), StandardCharsets.UTF_8);
    }

    synchronized File getBody(String url) {
        File body = new File(mDirectory, key(url) + BODY_SUFFIX);
        // A read counts as a use, so the least recently used entries are evicted first.
        body.setLastModified(System.currentTimeMillis());
        return body;
    }

    /** Stores the body read from the stream with its ETag, then trims the cache to its size cap. */
    synchronized File put(String url, String eTag, InputStream body, boolean flushToDisk) throws IOException {
        File bodyFile = new File(mDirectory, key(url) + BODY_SUFFIX);
        write(bodyFile, body, flushToDisk);
        write(new File(mDirectory, key(url) + ETAG_SUFFIX),
                new ByteArrayInputStream(eTag.getBytes(StandardCharsets.UTF_8)), flushToDisk);
        trim(bodyFile);
        return bodyFile;
    }

    private static void write(File file, InputStream in, boolean flushToDisk) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            if (flushToDisk) {
                out.getFD().sync();
            }
        } finally {
            out.close();
        }
    }

    private void trim(File keep) {
        File[] bodies = mDirectory.listFiles((dir, name) -> name.endsWith(BODY_SUFFIX));
        if (bodies == null) {
            return;
        }
        long size = 0;
        for (File body : bodies) {
            size += body.length();
        }
        Arrays.sort(bodies, Comparator.comparingLong(File::lastModified));
        for (File body : bodies) {
            if (size <= mMaxSize) {
                break;
            }
            if (!body.equals(keep)) {
                size -= body.length();
                body.delete();
                String name = body.getName();
                new File(mDirectory, name.substring(0, name.length() - BODY_SUFFIX.length()) + ETAG_SUFFIX).delete();
            }
        }
    }

    private static String key(String url) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
