package com.obdaro.android.mln.content;

/**
 * A content request or its parsing failed. The constructors are public because Guava's
 * Futures.get creates this type reflectively to wrap a task's failure.
 */
public class ContentProcessorException extends Exception {

    private static final long serialVersionUID = 4630164744871626170L;

    public ContentProcessorException(String message) {
        super(message);
    }

    public ContentProcessorException(String message, Throwable cause) {
        super(message, cause);
    }

    public ContentProcessorException(Throwable cause) {
        super(cause);
    }
}
