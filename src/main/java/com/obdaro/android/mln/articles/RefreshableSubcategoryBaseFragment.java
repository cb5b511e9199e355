package com.obdaro.android.mln.articles;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.categoryviewer.SubcategoryContentBaseFragment;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.content.Article;

import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * A subcategory page built on a list of the subcategory's articles. Pulling the list down asks for
 * fresh content; an empty subcategory shows a message over the list.
 */
public abstract class RefreshableSubcategoryBaseFragment<T extends AbsListView> extends SubcategoryContentBaseFragment
        implements PullToRefreshAttacher.OnRefreshListener {
    private T mRefreshableView;
    private TextView mEmptyView;
    private boolean mRefreshableViewSetUp = false;

    /**
     * The layout holding the list: either the list itself or a layout with the list as @id/list.
     */
    public abstract int getRefreshableViewLayoutId();

    /**
     * Called once per view, after navigation has named the subcategory and before any data.
     */
    public abstract void setupRefreshableView(AbsListView view);

    public abstract void updateRefreshableData(List<Article> data);

    public String getEmptyContentMessage() {
        return getString(R.string.no_content_available_message);
    }

    protected T getRefreshableView() {
        return mRefreshableView;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final FrameLayout result = new FrameLayout(inflater.getContext());
        final View listLayout = inflater.inflate(getRefreshableViewLayoutId(), result, false);
        result.addView(listLayout);
        if (listLayout instanceof AbsListView) {
            mRefreshableView = (T) listLayout;
        } else {
            mRefreshableView = (T) listLayout.findViewById(R.id.list);
        }
        mEmptyView = (TextView) inflater.inflate(R.layout.categoryviewer_empty_list_layout, result, false);
        mEmptyView.setVisibility(View.GONE);
        result.addView(mEmptyView);
        mRefreshableViewSetUp = false;

        getPullToRefreshAttacher().addRefreshableView(mRefreshableView, this);
        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A view made again after navigation was found is set up at once.
        if (getSubcategory() != null) {
            setupRefreshableViewOnce();
        }
    }

    @Override
    public void onDestroyView() {
        getPullToRefreshAttacher().removeRefreshableView(mRefreshableView);
        mRefreshableView = null;
        mEmptyView = null;
        mRefreshableViewSetUp = false;
        super.onDestroyView();
    }

    private PullToRefreshAttacher getPullToRefreshAttacher() {
        return ((ViewCategoryActivity) getActivity()).getPullToRefreshAttacher();
    }

    private void setupRefreshableViewOnce() {
        if (mRefreshableView != null && !mRefreshableViewSetUp) {
            mRefreshableViewSetUp = true;
            setupRefreshableView(mRefreshableView);
        }
    }

    @Override
    public void onRefreshStarted(View view) {
        requestSubcategoryUpdate();
    }

    @Override
    public void onNavigationPresent() {
        setupRefreshableViewOnce();
        super.onNavigationPresent();
    }

    /**
     * The category or subcategory is no longer offered: the page says there is nothing to show.
     */
    @Override
    public void onNavigationNoLongerValid() {
        showEmptyMessage(true);
    }

    @Override
    public void onSubcategoryContentUpdated() {
        if (mRefreshableView != null) {
            setupRefreshableViewOnce();
            updateRefreshableData(getCurrentContent().getArticles());
        }
    }

    @Override
    public void onSubcategoryContentUnchanged() {
    }

    @Override
    public void onSubcategoryContentUpdateFailed() {
    }

    /**
     * Every answer, new, unchanged or failed, ends the pull; the message shows while there is no
     * content.
     */
    @Override
    public void onSubcategoryContentUpdateFinish() {
        super.onSubcategoryContentUpdateFinish();
        if (mRefreshableView != null) {
            getPullToRefreshAttacher().setRefreshComplete();
            showEmptyMessage(getCurrentContent().isEmpty());
        }
    }

    private void showEmptyMessage(boolean show) {
        if (mEmptyView != null) {
            if (show) {
                mEmptyView.setText(getEmptyContentMessage());
                mEmptyView.setVisibility(View.VISIBLE);
            } else {
                mEmptyView.setVisibility(View.GONE);
            }
        }
    }
}
