/*
 * Builds a new banner view for a MediatorId, choosing the plain AdView or its DfpAdView subclass
 * by the id's framework number and passing id.getValue() as the view's id string.
 */
package com.obdaro.android.mln.ads.mediation;

import android.app.Activity;

import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.ads.doubleclick.DfpAdView;

public class MediatorFactory {

    private static AdView getAdMobMediator ( final Activity activity, final MediatorId id, final AdSize size ) {
        return new AdView( activity, size, id.getValue());
    }

    private static AdView getDFPMediator ( final Activity activity, final MediatorId id, final AdSize size ) {
        return new DfpAdView( activity, size, id.getValue() );
    }

    /**
     *
     * Returns a newly constructed AdView based on the value of id.
     */
    public static AdView getMediatorForId ( final Activity activity, final MediatorId id, final AdSize size ) {
        final AdView result;
        // Framework 1 gives a DfpAdView. 0 and every other number fall through the default label
        // into the AdView branch.
        switch ( id.getFramework() ) {
            default:
            case 0:
                result = getAdMobMediator( activity, id, size );
                break;
            case 1:
                result = getDFPMediator( activity, id, size );
                break;
        }
        return result;
    }

}
