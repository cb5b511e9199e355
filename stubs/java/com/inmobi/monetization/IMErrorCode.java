// Stand-in for the InMobi SDK (com.inmobi.monetization.IMErrorCode): why a native ad request
// failed.
package com.inmobi.monetization;

public enum IMErrorCode {
    NO_FILL,
    NETWORK_ERROR
}
