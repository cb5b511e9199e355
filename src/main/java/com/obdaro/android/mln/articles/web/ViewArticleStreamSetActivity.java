/*
 * Shows a subcategory's articles in a swipeable pager, with interstitial ad pages mixed in by the
 * adapter. onCreate records what to start on: an article guid from the target URI, an article id
 * from the intent, or a saved index after recreation. The adapter is only created when the base
 * class reports the first content, and at that point findStart turns the id or guid into an
 * article index. Page selection maps the pager position back to an article index, hides or shows
 * the action bar and banner ad around ad pages, and records swipes once the starting article has
 * been shown. Registered article pages receive content and font-size changes and can block the
 * back press.
 */
package com.obdaro.android.mln.articles.web;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.RadioGroup;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.articles.ArticleViewBaseActivity;
import com.obdaro.android.mln.content.Article;
import com.obdaro.android.mln.content.Articles;
import com.obdaro.android.mln.content.Subcategory;
import com.obdaro.android.mln.content.VersionedSubcategoryContent;
import com.obdaro.android.mln.content.navigation.MlnUri;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.settings.AppSettings;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

public class ViewArticleStreamSetActivity extends ArticleViewBaseActivity implements ViewPager.OnPageChangeListener, ArticlePageManager {

	protected static final String TAG = ViewArticleStreamSetActivity.class.getSimpleName();
	/**
	 * Despite the key name, this stores the article index, not an article id.
	 */
	protected static final String SS_CURRENT_INDEX_KEY = TAG + ".SS_CURRENT_ARTICLE_ID_KEY";
	private ViewPager mArticlePager;
	private ArticleFragmentPagerAdapter mArticlePagerAdapter;
	private RadioGroup fontSizeOverlay = null;
	/**
	 * onTouchEvent hides every view in this list on any touch.
	 */
	private List<View> visibleOverlays = new ArrayList<View>(1);
	/**
	 * Pages that get content from notifyPagesOfContent, font changes from the overlay, and a say
	 * in onBackPressed.
	 */
	private List<ArticlePage> pages = Lists.newArrayList();
	/**
	 * 0 means no starting id. When a guid is present it is used instead, and the id stays 0.
	 */
	private int mStartingArticleId = 0;
	private Optional<String> mStartingArticleGuid = Optional.absent();
	/**
	 * An index into the article list, not a pager position, since ad pages are not counted.
	 */
	private int mCurrentIndex = 0;
	private int mStartingIndex = 0;
	/**
	 * Latches true once the current index equals the starting index; swipe events are recorded
	 * only after that.
	 */
	private boolean mPresentedStart = false;

	@Override
	public void onBackPressed() {
		// Every page is asked, with no early exit, and if any one returns true the default back
		// handling is skipped.
		boolean callSuper = true;
		if (!pages.isEmpty()) {
			for (ArticlePage page : pages) {
				if (page.shouldOverrideBackPressed()) {
					callSuper = false;
				}
			}
		}
		if (callSuper) {
			super.onBackPressed();
		}
	}

	public void onChildEndingFullScreen() {
		getActionBar().show();
	}

	public void onChildGoingFullScreen() {
		getActionBar().hide();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A fresh launch takes its start target from the intent. On recreation, the id and guid
		// are cleared so findStart does not run, and the saved index is used.
		if (savedInstanceState == null) {
			Intent sourceIntent = getIntent();
			MlnUri uri = (MlnUri) sourceIntent.getSerializableExtra(ArticleViewBaseActivity.EXTRA_TARGET_URI);
			if (uri != null && uri.getArticleGuid().isPresent()) {
				mStartingArticleId = 0;
				mStartingArticleGuid = Optional.of(uri.getArticleGuid().get());
			} else {
				mStartingArticleId = sourceIntent.getIntExtra(ArticleViewBaseActivity.EXTRA_START_ARTICLE_ID, 0);
				mStartingArticleGuid = Optional.absent();
			}
		} else {
			mStartingArticleId = 0;
			mStartingArticleGuid = Optional.absent();
			mStartingIndex = savedInstanceState.getInt(SS_CURRENT_INDEX_KEY);
			mCurrentIndex = mStartingIndex;
		}

		setContentView(R.layout.article_pager);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(true);
		getActionBar().setDisplayShowTitleEnabled(false);

		mArticlePager = (ViewPager) findViewById(R.id.articlePager);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		int index = getCurrentIndex();
		List<Article> articleList = getContent().getArticles();
		// Share is offered only when the current article index falls inside the article list and
		// that article has a share link.
		if (index < articleList.size()) {
			Article article = Iterables.get(articleList, index);
			String articleLink = article.getShareLink();
			if (!Strings.isNullOrEmpty(articleLink)) {
				menu.add("Share")
						.setIcon(R.drawable.ic_social_share)
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
		}
		menu.add("Adjust Text")
				.setIcon(R.drawable.size_text_btn)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// Items are matched by title, so these strings must equal the titles added in
		// onCreateOptionsMenu.
		if ("Adjust Text".equals(item.getTitle())) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showFontSizeOverlay();
				}
			});
		} else if ("Share".equals(item.getTitle())) {
			int index = getCurrentIndex();
			Article article = Iterables.get(getContent().getArticles(), index);
			Intent chooser = getShareIntent(article);
			startActivity(chooser);
		} else {
			// Home finishes the activity; home and every unknown item return false.
			if (android.R.id.home == item.getItemId()) {
				finish();
			}
			result = false;
		}
		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (!isExpiring()) {
			getSession().recordScreenChange("Article Web Screen");
		}
	}

	/**
	 * Runs when the first content arrives. The adapter is created here, starting from
	 * getCurrentIndex(), and is then filled with the article ids.
	 */
	protected void onFirstSubcategoryContentUpdate(int startingPosition) {

		if (mArticlePagerAdapter == null) {
			setupArticleAdapter();
		}

		mArticlePagerAdapter.swapArticles(getContent().getArticles());
		mArticlePager.setOnPageChangeListener(this);

		// The pager is already on page 0, so selecting it would report no page change; the index
		// is set directly.
		if (startingPosition == 0) {
			setCurrentIndex(0);
		} else {
			mArticlePager.setCurrentItem(startingPosition);
		}
		// Pages that registered before content arrived get it now.
		notifyPagesOfContent();
		preparedForAds();
	}

	private void setupArticleAdapter() {
		mArticlePagerAdapter = new ArticleFragmentPagerAdapter(getFragmentManager(), this, getCategory(), getSubcategory(), ImmutableList.<Article>of(), getCurrentIndex());
		mArticlePager.setAdapter(mArticlePagerAdapter);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		//don't care
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		//don't care
	}

	@Override
	public void onPageSelected(int index) {
		if (hasPresentedStartingItem()) {
			MLNSession session = getSession();
			Event event = session.getEventFactory().createSwipeArticleEvent();
			session.recordEvent(event);
		}
		// Only the type and arguments of the returned fragment are read.
		Fragment fragment = mArticlePagerAdapter.getItem(index);
		ActionBar bar = getActionBar();
		if (fragment instanceof InterstitialAdFragment) {
			hideAd();
			if (bar != null) {
				bar.hide();
			}
		} else {
			// The pager index counts ad pages too; the page's article id gives the article index.
			int articleId = fragment.getArguments().getInt(WebViewArticlePageFragment.ARG_ARTICLE_ID);
			// For example, with pages [article 10, ad, article 20], selecting pager index 2 reads
			// id 20 and sets article index 1.
			setCurrentIndex(Iterables.indexOf(getContent().getArticles(), Articles.getIdPredicate(articleId)));
			showAd();
			if (bar != null && !bar.isShowing()) {
				bar.show();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!visibleOverlays.isEmpty()) {
			for (View view : visibleOverlays) {
				view.setVisibility(View.GONE);
			}
		}

		return super.onTouchEvent(event);
	}

	@Override
	public void registerArticlePage(ArticlePage page) {
		// A page registered twice is ignored. A page that registers after content arrived gets it
		// at once.
		if (!pages.contains(page)) {
			pages.add(page);
			VersionedSubcategoryContent content = getContent();
			if (!content.isEmpty()) {
				Subcategory subcategory = getSubcategory();
				page.setContent(subcategory, content);
			}
		}
	}

	private void notifyPagesOfContent() {
		VersionedSubcategoryContent content = getContent();
		if (!content.isEmpty()) {
			if (!pages.isEmpty()) {
				Subcategory subcategory = getSubcategory();
				for (ArticlePage page : pages) {
					page.setContent(subcategory, content);
				}
			}
		}
	}

	private void showFontSizeOverlay() {
		final View shield = findViewById(R.id.overlayShield);
		if (fontSizeOverlay == null) {
			View dispOptStub = findViewById(R.id.displayOptionStub);
			fontSizeOverlay = (RadioGroup) ((ViewStub) dispOptStub).inflate();
		} else {
			fontSizeOverlay.setVisibility(View.VISIBLE);
		}

		final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
		int index = prefs.getInt(AppSettings.ARTICLE_FONT_SIZE_INDEX, AppSettings.DEFAULT_ARTICLE_FONT_SIZE_INDEX);
		// Stored indexes 0 to 4 map to size1 to size5; any other value leaves size3 checked.
		int selectedId = R.id.size3;
		switch (index) {
			case 0:
				selectedId = R.id.size1;
				break;
			case 1:
				selectedId = R.id.size2;
				break;
			case 2:
				selectedId = R.id.size3;
				break;
			case 3:
				selectedId = R.id.size4;
				break;
			case 4:
				selectedId = R.id.size5;
				break;

		}

		fontSizeOverlay.check(selectedId);

		// A new listener replaces the old one each time the overlay is shown. An unknown button id
		// falls back to index 2. The choice is committed to preferences before being pushed to
		// each registered page.
		fontSizeOverlay.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int desiredSize = 2;
				switch (checkedId) {
					case R.id.size1:
						desiredSize = 0;
						break;
					case R.id.size2:
						desiredSize = 1;
						break;
					case R.id.size3:
						desiredSize = 2;
						break;
					case R.id.size4:
						desiredSize = 3;
						break;
					case R.id.size5:
						desiredSize = 4;
						break;
				}

				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt(AppSettings.ARTICLE_FONT_SIZE_INDEX, desiredSize);
				editor.commit();

				for (ArticlePage page : pages) {
					page.setFontSizeIndex(desiredSize);
				}
			}
		});

		// Tapping the shield hides both the overlay and the shield itself.
		shield.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				fontSizeOverlay.setVisibility(View.GONE);
				shield.setVisibility(View.GONE);
			}
		});

		shield.setVisibility(View.VISIBLE);

	}

	@Override
	public void unregisterArticlePage(ArticlePage page) {
		if (pages.contains(page)) {
			pages.remove(page);
		}
	}


	/**
	 * Finds the first article whose guid or id matches the start target. An unmatched guid calls
	 * finish(), yet the index is still set to 0 below. The id is cleared after use.
	 */
	private void findStart() {
		int startIndex = -1;
		VersionedSubcategoryContent content = getContent();
		List<Article> articles = content.getArticles();
		if (mStartingArticleGuid.isPresent()) {
			String targetGuid = mStartingArticleGuid.get();
			for (int i = 0; i < articles.size(); i++) {
				Article article = articles.get(i);
				if (targetGuid.equals(article.getGuid())) {
					startIndex = i;
					break;
				}
			}
			if (startIndex == -1) {
				Log.d(TAG, "we will never find the article so we should finish");
				finish();
			}
		} else {
			int articleId = mStartingArticleId;
			mStartingArticleId = 0;
			for (int i = 0; i < articles.size(); i++) {
				Article article = articles.get(i);
				if (article.getId() == articleId) {
					startIndex = i;
					break;
				}
			}
		}
		// A search that finds nothing leaves -1, which becomes 0.
		startIndex = Math.max(0, startIndex);
		mCurrentIndex = startIndex;
		mStartingIndex = startIndex;
	}

	protected void setCurrentIndex(int position) {
		mCurrentIndex = position;
		// Share depends on the current article, so the menu is built again.
		invalidateOptionsMenu();
		// Stays false while the article list is empty, because the comparison is skipped then.
		if (!mPresentedStart) {
			VersionedSubcategoryContent content = getContent();
			if (!content.getArticles().isEmpty()) {
				Log.d(TAG, "Starting index: " + mStartingArticleId + ", current:" + mCurrentIndex);
				mPresentedStart = (position == mStartingIndex);
			} else {
				Log.d(TAG, "Empty article set");
			}
		}
	}

	protected boolean hasPresentedStartingItem() {
		return mPresentedStart;
	}

	protected int getCurrentIndex() {
		return mCurrentIndex;
	}

	protected int getStartingIndex() {
		return mStartingIndex;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the article index, not the pager position, so onCreate can restore it.
		outState.putInt(SS_CURRENT_INDEX_KEY, mCurrentIndex);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected final void onFirstSubcategoryContentUpdate() {
		super.onFirstSubcategoryContentUpdate();
		VersionedSubcategoryContent content = getContent();
		List<Article> articles = content.getArticles();
		if (!articles.isEmpty() && (mStartingArticleId != 0 || mStartingArticleGuid.isPresent())) {
			findStart();
		}
		onFirstSubcategoryContentUpdate(mStartingIndex);
	}
}
