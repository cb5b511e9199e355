/*
 * Builds the HTML for article pages by loading two template documents once and splicing a script
 * snippet into them. getInstance creates the single instance lazily under a lock: it reads the two
 * template URLs from shared preferences and fetches each through the ResourceManager, blocking on
 * the Future. Any failure is rethrown as a RuntimeException and leaves the instance null, so a
 * later call tries again. A missing URL or an error response gives a null template string.
 * getDisplayableContent formats an application JSON object and the article's JSON into two
 * JavaScript var declarations and puts them in place of the marker comment.
 */
package com.obdaro.android.mln.articles.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obdaro.android.common.rcs.ResourceManager;
import com.obdaro.android.common.rcs.ResourceResponse;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.Article;
import com.obdaro.android.mln.settings.AppSettings;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.commons.io.IOUtils;

public class ArticleTemplate {

	public static final String TAG = ArticleTemplate.class.getSimpleName();
	/**
	 * The placeholders are filled in order by getDisplayableContent. The font index and debug flag
	 * are left unquoted, so they read as a JSON number and boolean; the other four values are
	 * placed inside quotes.
	 */
	private static final String APP_VALUE_FMT = "{\"currentFontIndex\":%s, \"debug\":%s, \"appVersion\":\"%s\", \"appID\":\"%s\", \"linkID\":\"%s\", \"appName\":\"%s\"}";
	/**
	 * Gives two lines, such as var application={...}; followed by var article= and the article's
	 * JSON.
	 */
	private static final String ARTICLE_INSERTION_FMT = "var application=%s;\n var article=%s;\n";
	/**
	 * String.replace swaps every occurrence of this marker; a template without it is returned
	 * unchanged.
	 */
	private static final String ARTICLE_INSERTION_TAG = "<!--MLN_ARTICLE-->";

	/**
	 * Read and written only while sLock is held.
	 */
	private static ArticleTemplate sInstance;
	private static final Object sLock = new Object();
	private final String articleStreamTemplateContent;
	private final String articleTemplateContent;

	public static ArticleTemplate getInstance(Context context) {
		synchronized (sLock) {
			if (sInstance == null) {
				// Throws ClassCastException if the application context is not a MobileLocalNews.
				MobileLocalNews mln = Preconditions.checkNotNull((MobileLocalNews) context.getApplicationContext());
				ResourceManager resourceManager = mln.getResourceManager();
				SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
				try {
					String articleSourceTemplateUrl = prefs.getString(AppSettings.ARTICLE_HTML_TEMPLATE_URL, null);
					String articleTmpContent = getTemplateFromUrlAsString(resourceManager, articleSourceTemplateUrl);
					String articleStreamSourceTemplateUrl = prefs.getString(AppSettings.ARTICLE_STREAM_HTML_TEMPLATE_URL, null);
					String articleStreamTmpContent = getTemplateFromUrlAsString(resourceManager, articleStreamSourceTemplateUrl);
					sInstance = new ArticleTemplate(articleTmpContent, articleStreamTmpContent);
				} catch (Exception e) {
					// sInstance stays null here, so the next getInstance call fetches both
					// templates again.
					throw new RuntimeException("Cannot create article template", e);
				}
			}
			return sInstance;
		}
	}

	/**
	 * Reads the whole stream into a string and closes it even if reading throws; returns null when
	 * no stream was obtained.
	 */
	private static String getTemplateFromUrlAsString(ResourceManager resourceManager, String articleSourceTemplateUrl) throws InterruptedException, ExecutionException, IOException {
		String result = null;
		Optional<InputStream> articleStream = updateArticleTemplate(resourceManager, articleSourceTemplateUrl);

		if (articleStream.isPresent()) {
			try {
				result = IOUtils.toString(articleStream.get());
			} finally {
				IOUtils.closeQuietly(articleStream.get());
			}
		}
		return result;
	}

	/**
	 * Blocks the calling thread on futureResponse.get() until the request finishes. Returns absent
	 * for a null or empty URL or an error response; the caller must close any stream returned.
	 */
	public static Optional<InputStream> updateArticleTemplate(ResourceManager resourceManager, String articleSourceTemplateUrl) throws InterruptedException, ExecutionException, IOException {
		Optional<InputStream> result = Optional.absent();
		if(!Strings.isNullOrEmpty(articleSourceTemplateUrl)) {
			Future<ResourceResponse> futureResponse = resourceManager.requestResource(articleSourceTemplateUrl);

			ResourceResponse resourceResponse = futureResponse.get();
			if(!resourceResponse.hadError()) {
				result = Optional.of(resourceResponse.getInputStream());
			}else{
				Log.d(TAG, "Update template request returned error");
			}
		}else{
			Log.d(TAG, "Template url was (" + articleSourceTemplateUrl + ") so will not update or download.");
		}
		return result;
	}

	private ArticleTemplate(String articleTemplateContent, String articleStreamTemplateContent) {
		this.articleStreamTemplateContent = articleStreamTemplateContent;
		this.articleTemplateContent = articleTemplateContent;
	}

	public String getDisplayableContentForArticle(Article article, int fontSize, boolean debugMode, String linkId){
		return getDisplayableContent(articleTemplateContent, article, fontSize, debugMode, linkId);
	}

	public String getDisplayableContentForArticleStream(Article article, int fontSize, boolean debugMode, String linkId){
		return getDisplayableContent(articleStreamTemplateContent, article, fontSize, debugMode, linkId);
	}

	/**
	 * fontSize is written as currentFontIndex. For example, fontSize 2 and debugMode false give
	 * "currentFontIndex":2, "debug":false.
	 */
	public String getDisplayableContent(String articleTemplate, Article article, int fontSize, boolean debugMode, String linkId){
		Preconditions.checkNotNull(article);
		String appValue = String.format(APP_VALUE_FMT,
				Integer.toString(fontSize),
				Boolean.toString(debugMode),
				MobileLocalNews.getAppVersion(),
				MobileLocalNews.getAppId(),
				linkId,
				MobileLocalNews.getAppName());
		String articleValue = String.format(ARTICLE_INSERTION_FMT, appValue, article.getJson());
		// Throws NullPointerException when the chosen template is null, which happens when its URL
		// was missing or its fetch returned an error.
		String articleTemplateUpdate = Preconditions.checkNotNull(articleTemplate).replace(ARTICLE_INSERTION_TAG, articleValue);
		Log.d(TAG, "Adding the following to the article: " + articleValue);
		return articleTemplateUpdate;
	}

}
