/*
 * Shared string constants plus hex digest helpers and a "1"-means-true test. md5 and sha1 reject
 * null, then both pass through hash, which returns the digest as a lowercase hexadecimal string.
 */
package com.obdaro.android.common;

import com.google.common.base.Preconditions;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

/**
 * Common class that helps with String operations
 */
public class StringUtils {
    public static final String TEXT_PLAIN_MIME = "text/plain";
    public static final String CAT_ID_KEY = "catId";
    public static final String SUBCAT_ID_KEY = "subCatId";
    public static final String MD5 = "MD5";
    public static final String SHA1 = "SHA-1";
    public static final String GZIP = "gzip";
    public static final String EMPTY_VALUE = "";
    /**
     * Boolean flags written as integer text; testIntegerTruth reads only TRUE_VALUE.
     */
    public static final String TRUE_VALUE = "1";
    public static final String FALSE_VALUE = "0";
    public static final String FAKE_KEY = "FAKE_KEY";
    public static final String FAKE_VALUE = "FAKE_VALUE";
    /**
     * One whitespace character, the no-break space included, as a regex character class; append
     * a quantifier such as "{2,}".
     */
    public static final String WHITESPACE_CHARCLASS = "[\\s\\u00A0]";

    public static String md5(String value) {
        // Null fails here with NullPointerException instead of inside the hasher.
        Preconditions.checkNotNull(value);
        //noinspection deprecation
        HashFunction function = Hashing.md5();
        return hash(function, value);
    }

    public static String sha1(String value) {
        Preconditions.checkNotNull(value);
        //noinspection deprecation
        HashFunction function = Hashing.sha1();
        return hash(function, value);
    }

    private static String hash(HashFunction hf, String value) {
        // An MD5 digest gives 32 hex characters, SHA-1 gives 40.
        return hf.newHasher().putString(value).hash().toString();
    }

    /**
     * Exact match only: null, "0", "true" and " 1" all give false.
     */
    public static boolean testIntegerTruth(String value) {
        return TRUE_VALUE.equals(value);
    }

}
