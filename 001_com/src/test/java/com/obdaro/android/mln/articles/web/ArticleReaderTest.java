package com.obdaro.android.mln.articles.web;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.TextView;

import com.obdaro.android.mln.MlnTestCase;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.frontpage.FrontPageActivity;

import org.junit.Test;

public class ArticleReaderTest extends MlnTestCase {

    @Test
    public void explore() {
        FrontPageActivity frontPage = launchUntil(FrontPageActivity.class);
        click(frontPage, "News");
        ViewCategoryActivity category = host.runUntil(ViewCategoryActivity.class, 10000);
        assertNotNull(category);
        View card = null;
        for (int i = 0; i < 200 && card == null; i++) {
            host.run(50);
            card = find(category.getWindow().getDecorView(), "Library extends weekend hours");
        }
        assertNotNull(card);
        View item = card;
        while (!(item.getParent() instanceof AbsListView)) {
            item = (View) item.getParent();
        }
        AbsListView list = (AbsListView) item.getParent();
        int position = list.getPositionForView(item);
        list.performItemClick(item, position, list.getItemIdAtPosition(position));
        ViewArticleStreamSetActivity reader = host.runUntil(ViewArticleStreamSetActivity.class, 10000);
        assertNotNull(reader);
        host.run(3000);
        dump(reader.getWindow().getDecorView(), "");
    }

    private void dump(View view, String indent) {
        String extra = "";
        if (view instanceof WebView) {
            org.robolectric.shadows.ShadowWebView shadow = shadowOf((WebView) view);
            extra = " url=" + shadow.getLastLoadedUrl() + " data=" + (shadow.getLastLoadDataWithBaseURL() == null ? null : shadow.getLastLoadDataWithBaseURL().baseUrl + " " + shadow.getLastLoadDataWithBaseURL().data);
        } else if (view instanceof TextView) {
            extra = " \"" + ((TextView) view).getText() + "\"";
        }
        System.out.println("DUMP " + indent + view.getClass().getSimpleName() + " vis=" + view.getVisibility() + extra);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    private void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
