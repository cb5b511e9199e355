/*
 * Shows the front page list of regular categories, with a weather row and, when the ad fill option
 * allows, a front-page box ad. The host must be a FrontPageActivity. On resume the fragment
 * registers on the activity's content and services buses and fills the list from its current
 * categories; on pause it unregisters. When no ad is held, contentUpdated starts an ad request. A
 * received ad is stored and the list rebuilt with it, and links tapped inside the ad open through
 * the ad's click intent.
 */
package com.obdaro.android.mln.frontpage;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obdaro.android.common.TaskUtils;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.AdNetworkFillOption;
import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.ads.adagogo.AdagogoAdType;
import com.obdaro.android.mln.ads.adagogo.AdagogoRequestAsyncTask;
import com.obdaro.android.mln.ads.adagogo.AdagogoRequestCallback;
import com.obdaro.android.mln.ads.adagogo.ImpressionScrollChecker;
import com.obdaro.android.mln.ads.adagogo.web.AdagogoWebView;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.bus.services.WeatherUpdatedEvent;
import com.obdaro.android.mln.content.Categories;
import com.obdaro.android.mln.content.Category;
import com.obdaro.android.mln.settings.AppSettings;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.List;

public class CategorySelectorFragment extends Fragment implements AdagogoRequestCallback, ImpressionScrollChecker.ImpressionListener,
        AdagogoWebView.AdagogoInteractionListener {
    private static final String ARGUMENT_AD_FILL = "ARGUMENT_AD_FILL";
    private static final String SAVE_ACTIVE_AD_KEY = "SAVE_ACTIVE_AD_KEY";


    private ListView mListView = null;
    private FrontPageRowListAdapter mAdapter = null;
    private Optional<AdagogoAd> mAd = Optional.absent();
    private AdNetworkFillOption mAdFillOpt = AdNetworkFillOption.NONE;

    /**
     * Create instances through this factory, because onCreate reads the fill option from the
     * arguments it sets.
     */
    public static CategorySelectorFragment create(AdNetworkFillOption adFillOption) {
        CategorySelectorFragment result = new CategorySelectorFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARGUMENT_AD_FILL, adFillOption);
        result.setArguments(args);
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mAdFillOpt = (AdNetworkFillOption) getArguments().getSerializable(ARGUMENT_AD_FILL);
        // Restores the ad only when one was saved; otherwise mAd stays absent and the next
        // contentUpdated asks for one again.
        if (savedInstanceState != null && savedInstanceState.containsKey(SAVE_ACTIVE_AD_KEY)) {
            mAd = (Optional<AdagogoAd>) savedInstanceState.getSerializable(SAVE_ACTIVE_AD_KEY);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration lasts only while resumed; contentUpdated then catches up on categories that
        // arrived while paused.
        FrontPageActivity fpa = (FrontPageActivity) getActivity();
        Bus contentBus = fpa.getContentBus();
        contentBus.register(this);

        Bus servicesBus = fpa.getServicesBus();
        servicesBus.register(this);

        contentUpdated();
    }

    @Override
    public void onPause() {
        super.onPause();
        FrontPageActivity fpa = (FrontPageActivity) getActivity();
        Bus contentBus = fpa.getContentBus();
        contentBus.unregister(this);

        Bus servicesBus = fpa.getServicesBus();
        servicesBus.unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.frontpage_category_selector_fragment, container, false);
        mListView = (ListView) result.findViewById(R.id.list);
        final Context context = getActivity();
        mListView.setOnScrollListener(new ImpressionScrollChecker(context, this));

        // The weather row is enabled unless the user turned on the hide setting.
        mAdapter = new FrontPageRowListAdapter(context, isWeatherEnabled(context));
        mListView.setAdapter(mAdapter);
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves only a present ad, which matches the containsKey check in onCreate.
        if (mAd.isPresent()) {
            outState.putSerializable(SAVE_ACTIVE_AD_KEY, mAd);
        }
    }


    @Override
    public void onAdsReceived(final AdagogoAd ad) {
        // Rebuilds the list so the newly received ad appears in it.
        mAd = Optional.of(ad);
        contentUpdated();
    }

    @Override
    public void onNoAdsReceived() {
        // Leaves the list unchanged; the next contentUpdated requests again if the fill option
        // allows box ads.
        mAd = Optional.absent();
    }

    /**
     * Keeps only regular categories. A present ad is passed as a one-element list with this
     * fragment as its listener; otherwise only the categories are set.
     */
    public void populateList(final List<Category> categories, final Optional<AdagogoAd> ad) {
        // category type 1 is a regular category
        final Predicate<Category> regCatsOnly = Categories.getTypePredicate(Category.TYPE_REGULAR);

        final List<Category> catList = ImmutableList.copyOf(Iterables.filter(categories, regCatsOnly));
        if (ad.isPresent()) {
            mAdapter.setData(catList, ImmutableList.of(ad.get()), this);
        } else {
            mAdapter.setCategoryList(catList);
        }
    }

    /**
     * Does nothing once detached. An empty category list leaves the list as it is, but the ad
     * request still runs when no ad is held and box ads are enabled.
     */
    public void contentUpdated() {
        final FrontPageActivity fpa = (FrontPageActivity) getActivity();
        if (fpa != null) {
            final List<Category> categories = fpa.getCurrentCategories();
            boolean categoriesPresent = !categories.isEmpty();
            if (categoriesPresent) {
                populateList(categories, mAd);
            }
            if (!mAd.isPresent() && mAdFillOpt.enableFrontpageBoxAds()) {
                AdagogoRequestAsyncTask task = new AdagogoRequestAsyncTask(fpa, fpa, AdagogoAdType.MOBILE_FRONT_BOX, this);
                TaskUtils.execute(task);
            }
        }
    }

    /**
     * Arrives on the services bus; an event without weather data is ignored.
     */
    @Subscribe
    public void processWeatherUpdate(WeatherUpdatedEvent event) {
        if (event.getWeatherData().isPresent()) {
            mAdapter.updateWeather(event.getWeatherData().get());
        }
    }

    @Override
    public boolean shouldRecord() {
        return true;
    }

    /**
     * Opens ad links only while attached and holding an ad.
     */
    @Override
    public void shouldOpen(String url) {
        final Context context = getActivity();
        if(context != null && mAd.isPresent()) {
            AdagogoAd currentAd = mAd.get();
            if(currentAd != null) {
                Intent intent = currentAd.getClickIntent(context, url);
                startActivity(intent);
            }
        }
    }

    /**
     * A missing setting counts as not hidden, so weather shows by default.
     */
    private boolean isWeatherEnabled(Context context) {
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
        return !prefs.getBoolean(AppSettings.HIDE_WEATHER_WIDGET_KEY, false);
    }
}
