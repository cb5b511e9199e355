// Stand-in for ActionBar-PullToRefresh (uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher),
// with the 0.7-style API the app uses: get(Activity), addRefreshableView, removeRefreshableView,
// setRefreshing, setRefreshComplete and OnRefreshListener. A downward drag that starts with the
// view at its top shows the header (layout default_header over the action bar: ptr_text says
// "pull", then "release"; ptr_progress fills with the drag); letting go past the pull distance
// starts a refresh and calls the view's listener; setRefreshComplete hides the header again.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class PullToRefreshAttacher {

    /**
     * How far, in dp, a view must be pulled down for a refresh.
     */
    private static final float PULL_DISTANCE_DP = 96f;

    public interface OnRefreshListener {

        void onRefreshStarted(View view);
    }

    private final View mHeaderView;
    private final TextView mHeaderText;
    private final ProgressBar mHeaderProgress;
    private final String mPullLabel;
    private final String mReleaseLabel;
    private final String mRefreshingLabel;
    private final float mPullDistance;
    private final int mTouchSlop;
    private boolean mRefreshing = false;

    /**
     * The activity's attacher; made, with its header, on the first call.
     */
    public static PullToRefreshAttacher get(Activity activity) {
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            final Object tag = decor.getChildAt(i).getTag();
            if (tag instanceof PullToRefreshAttacher) {
                return (PullToRefreshAttacher) tag;
            }
        }
        return new PullToRefreshAttacher(activity, decor);
    }

    private PullToRefreshAttacher(Activity activity, ViewGroup decor) {
        final Resources res = activity.getResources();
        final String packageName = activity.getPackageName();
        mHeaderView = LayoutInflater.from(activity).inflate(
                res.getIdentifier("default_header", "layout", packageName), decor, false);
        mHeaderText = (TextView) mHeaderView.findViewById(res.getIdentifier("ptr_text", "id", packageName));
        mHeaderProgress = (ProgressBar) mHeaderView.findViewById(res.getIdentifier("ptr_progress", "id", packageName));
        mPullLabel = res.getString(res.getIdentifier("pull_to_refresh_pull_label", "string", packageName));
        mReleaseLabel = res.getString(res.getIdentifier("pull_to_refresh_release_label", "string", packageName));
        mRefreshingLabel = res.getString(res.getIdentifier("pull_to_refresh_refreshing_label", "string", packageName));
        mPullDistance = PULL_DISTANCE_DP * res.getDisplayMetrics().density;
        mTouchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();

        mHeaderView.setTag(this);
        mHeaderView.setVisibility(View.GONE);
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mHeaderView.getLayoutParams());
        params.gravity = Gravity.TOP;
        decor.addView(mHeaderView, params);
    }

    /**
     * Lets the view be pulled; a pull past the pull distance calls the listener with the view.
     */
    public void addRefreshableView(View view, OnRefreshListener listener) {
        view.setOnTouchListener(new PullListener(listener));
    }

    /**
     * The view can no longer be pulled.
     */
    public void removeRefreshableView(View view) {
        view.setOnTouchListener(null);
    }

    public void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
        if (refreshing) {
            mHeaderText.setText(mRefreshingLabel);
            mHeaderProgress.setIndeterminate(true);
            mHeaderView.setVisibility(View.VISIBLE);
        } else {
            mHeaderView.setVisibility(View.GONE);
        }
    }

    public void setRefreshComplete() {
        setRefreshing(false);
    }

    private void showPull(float distance) {
        mHeaderText.setText(distance >= mPullDistance ? mReleaseLabel : mPullLabel);
        mHeaderProgress.setIndeterminate(false);
        mHeaderProgress.setProgress((int) (100 * Math.max(0f, Math.min(1f, distance / mPullDistance))));
        mHeaderView.setVisibility(View.VISIBLE);
    }

    /**
     * True when the view shows its top, so a downward drag is a pull and not a scroll.
     */
    private static boolean isAtTop(View view) {
        if (view instanceof AbsListView) {
            final AbsListView list = (AbsListView) view;
            return list.getChildCount() == 0
                    || (list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop());
        }
        return !view.canScrollVertically(-1);
    }

    private class PullListener implements View.OnTouchListener {

        private final OnRefreshListener mListener;
        /**
         * Where the drag started, or NaN when the current touch cannot become a pull.
         */
        private float mStartY = Float.NaN;
        private boolean mPulling = false;

        PullListener(OnRefreshListener listener) {
            mListener = listener;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mPulling = false;
                    mStartY = !mRefreshing && isAtTop(view) ? event.getY() : Float.NaN;
                    return false;
                case MotionEvent.ACTION_MOVE: {
                    if (Float.isNaN(mStartY)) {
                        return false;
                    }
                    final float distance = event.getY() - mStartY;
                    if (!mPulling) {
                        if (distance < -mTouchSlop) {
                            // An upward scroll: this touch is not a pull.
                            mStartY = Float.NaN;
                            return false;
                        }
                        if (distance <= mTouchSlop) {
                            return false;
                        }
                        // The pull takes over the gesture: the view forgets its own.
                        mPulling = true;
                        final MotionEvent cancel = MotionEvent.obtain(event);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        view.onTouchEvent(cancel);
                        cancel.recycle();
                    }
                    showPull(distance);
                    return true;
                }
                case MotionEvent.ACTION_UP: {
                    final boolean wasPulling = mPulling;
                    final float distance = event.getY() - mStartY;
                    mPulling = false;
                    mStartY = Float.NaN;
                    if (!wasPulling) {
                        return false;
                    }
                    if (distance >= mPullDistance) {
                        setRefreshing(true);
                        mListener.onRefreshStarted(view);
                    } else {
                        mHeaderView.setVisibility(View.GONE);
                    }
                    return true;
                }
                case MotionEvent.ACTION_CANCEL:
                    if (mPulling) {
                        mHeaderView.setVisibility(View.GONE);
                    }
                    mPulling = false;
                    mStartY = Float.NaN;
                    return false;
                default:
                    return mPulling;
            }
        }
    }
}
