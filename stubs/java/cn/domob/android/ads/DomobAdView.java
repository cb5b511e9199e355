// Stand-in for the Domob SDK (cn.domob.android.ads.DomobAdView): a banner, reached by reflection
// from com.torroza.android.sdks.DomobProvider (constructor, the setters below and
// INLINE_SIZE_320X50). No ad server is asked: with a publisher id a request fills with a plain
// house ad, without one it fails. The listener is called on the main thread.
package cn.domob.android.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class DomobAdView extends FrameLayout {

    private static final String TAG = "DomobStandIn";

    public static final String INLINE_SIZE_320X50 = "320x50";

    private final String mPublisherId;
    private final String mPlacementId;
    private final String mSize;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private DomobAdEventListener mListener;
    private String mKeyword;
    private boolean mRefreshable;
    private String mUserBirthday;
    private String mUserGender;
    private String mUserPostcode;

    public DomobAdView(Context context, String publisherId, String placementId, String size, boolean refreshable) {
        super(context);
        mPublisherId = publisherId;
        mPlacementId = placementId;
        mSize = size;
        mRefreshable = refreshable;
    }

    public void setAdEventListener(DomobAdEventListener listener) {
        mListener = listener;
    }

    public void setKeyword(String keyword) {
        mKeyword = keyword;
    }

    /**
     * The stand-in never refreshes by itself either way.
     */
    public void setRefreshable(boolean refreshable) {
        mRefreshable = refreshable;
    }

    public void setUserBirthdayStr(String birthday) {
        mUserBirthday = birthday;
    }

    public void setUserGender(String gender) {
        mUserGender = gender;
    }

    public void setUserPostcode(String postcode) {
        mUserPostcode = postcode;
    }

    public void requestRefreshAd() {
        Log.i(TAG, "requestRefreshAd publisher " + mPublisherId + " placement " + mPlacementId + " size " + mSize
                + " refreshable " + mRefreshable + " keyword " + mKeyword + " birthday " + mUserBirthday
                + " gender " + mUserGender + " postcode " + mUserPostcode);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(mPublisherId)) {
                    if (mListener != null) {
                        mListener.onDomobAdFailed(DomobAdView.this, "no publisher id");
                    }
                    return;
                }
                removeAllViews();
                final TextView houseAd = new TextView(getContext());
                houseAd.setText("Domob advertisement");
                houseAd.setGravity(Gravity.CENTER);
                houseAd.setTextColor(Color.rgb(0x33, 0x33, 0x33));
                houseAd.setBackgroundColor(Color.rgb(0xEE, 0xDD, 0xDD));
                addView(houseAd, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                if (mListener != null) {
                    mListener.onDomobAdReturned(DomobAdView.this);
                }
            }
        });
    }
}
