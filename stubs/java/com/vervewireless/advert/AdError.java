// Stand-in for the Verve SDK (com.vervewireless.advert.AdError): a request that failed (the
// server could not be reached or answered with an error status).
package com.vervewireless.advert;

public class AdError {

    private final String mMessage;

    AdError(String message) {
        mMessage = message;
    }

    @Override
    public String toString() {
        return "AdError{" + mMessage + "}";
    }
}
