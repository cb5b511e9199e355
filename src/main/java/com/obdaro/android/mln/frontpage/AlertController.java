/*
 * Keeps the front page's push alert in step with the push category's newest articles: a banner
 * that slides in with the latest headline, and a count badge on a Notifications action bar icon.
 * Navigation updates from the content bus locate the push category and ask the content warden to
 * refresh its first subcategory; the resulting subcategory update sets the banner state and the
 * badge. The alert state, banner text and target article URI are shared by the content handlers,
 * the animation listeners and the click handlers. They survive recreation through
 * onSaveInstanceState and the constructor's Bundle. Call register and unregister with the bus that
 * carries these events.
 */
package com.obdaro.android.mln.frontpage;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.obdaro.android.common.time.Clock;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.bus.content.ContentBusWatcher;
import com.obdaro.android.mln.bus.content.NavigationUpdateEvent;
import com.obdaro.android.mln.bus.content.SubcategoryUpdateEvent;
import com.obdaro.android.mln.bus.subcategory.SubcategoryVisibleEvent;
import com.obdaro.android.mln.content.Article;
import com.obdaro.android.mln.content.Articles;
import com.obdaro.android.mln.content.Categories;
import com.obdaro.android.mln.content.Category;
import com.obdaro.android.mln.content.Subcategory;
import com.obdaro.android.mln.content.VersionedSubcategoryContent;
import com.obdaro.android.mln.content.navigation.MlnUri;
import com.obdaro.android.mln.content.navigation.MlnUriUtils;
import com.obdaro.android.mln.content.warden.ContentWarden;
import com.obdaro.android.mln.push.NotificationCountDrawable;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.squareup.otto.Bus;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Implements the watcher's delegate interface, so the ContentBusWatcher built around this object
 * hands navigation, subcategory update and subcategory visible events back here.
 */
public class AlertController implements ContentBusWatcher.ContentBusWatcherDelegate {

    /**
     * SHOWN means the banner is on screen with text and a target URI; DISMISSED means a close tap
     * or a launch hid it; EMPTY means there is no push content. Only SHOWN keeps a URI.
     */
    public enum AlertState {
        SHOWN, DISMISSED, EMPTY
    }

    private static final String TAG = AlertController.class.getSimpleName();

    /**
     * Held weakly so the controller does not keep its activity alive; each use checks get() for
     * null and skips the work when the activity is gone.
     */
    private WeakReference<Activity> wActivity = new WeakReference<Activity>(null);
    private ContentBusWatcher mPushContentWatcher = null;
    private View mAlertLayout = null;
    /**
     * Null until a navigation update contains a push-type category; while null, no menu item is
     * added, no refresh is requested and launches return false.
     */
    private Category mPushCategory;
    /**
     * The article the banner opens; set only on a move to SHOWN and cleared on EMPTY or DISMISSED.
     */
    private Optional<MlnUri> mAlertArticleUri = Optional.absent();
    private Optional<String> mAlertText = Optional.absent();
    private int mBadgeCount = 0;
    private AlertState mAlertState = AlertState.EMPTY;

    /**
     * Bundle keys for saved state, except USER_CLOSED_ALERT_TIME, which is a SharedPreferences key
     * so the dismissal time outlives the activity.
     */
    private String ALERT_STATE = TAG + ".ALERT_STATE";
    private String ALERT_TEXT = TAG + "ALERT_TEXT";
    private String ALERT_URI = TAG + "ALERT_URI";
    private String BADGE_COUNT = "BADGE_COUNT";
    private String USER_CLOSED_ALERT_TIME = TAG + ".USER_CLOSED_ALERT";

    /**
     * Built on the first menu creation and then reused, so every later menu shows the same count
     * layer.
     */
    private LayerDrawable mPushMenuIcon = null;

    private NotificationCountDrawable mPushAlertDrawable;
    private ContentWarden mContentWarden;

    /**
     * Restores the badge and banner from a saved Bundle. updateAlert returns without any change
     * when the alert stub can't be found, so the saved banner only comes back if the activity
     * already holds its layout when this runs. The badge count is restored either way.
     */
    public AlertController(final Activity activity, ContentWarden contentWarden, Bundle inState) {
        wActivity = new WeakReference<Activity>(activity);
        mPushAlertDrawable = new NotificationCountDrawable(activity, Optional.<String>absent(), false);
        mPushContentWatcher = new ContentBusWatcher(this);
        mContentWarden = contentWarden;
        if (inState != null) {
            final int badgeCount = inState.getInt(BADGE_COUNT);
            updateBadge(badgeCount);
            final AlertState alertState = AlertState.valueOf(inState.getString(ALERT_STATE, AlertState.EMPTY.name()));
            // The URI was saved as its whole Optional wrapper, so it is read back as one and
            // unwrapped; a saved SHOWN state needs it present, because updateAlert wraps it again
            // with Optional.of.
            Optional<MlnUri> oUri = (Optional<MlnUri>) inState.getSerializable(ALERT_URI);
            updateAlert(alertState, Optional.fromNullable(inState.getString(ALERT_TEXT)), oUri.orNull());
        }
    }

    /**
     * The watcher, not this controller, goes on the bus; it passes events back through the
     * delegate methods.
     */
    public void register(Bus bus) {
        if (mPushContentWatcher != null) {
            bus.register(mPushContentWatcher);
        }
    }

    public void unregister(Bus bus) {
        if (mPushContentWatcher != null) {
            bus.unregister(mPushContentWatcher);
        }
    }

    /**
     * Searches for the push category only until one is found and cached, so later updates skip the
     * search. Each update with a known push category asks the warden to refresh its first
     * subcategory, and that refresh comes back as a SubcategoryUpdateEvent. Without a push
     * category the event is ignored.
     */
    @Override
    public void processNavigationUpdateEvent(NavigationUpdateEvent event) {
        if (mPushCategory == null) {
            List<Category> categories = event.getCategories();
            if (!categories.isEmpty()) {
                // category type 5 is the push category
                Optional<Category> optCat = Iterables.tryFind(categories, Categories.getTypePredicate(Category.TYPE_PUSH));
                if (optCat.isPresent()) {
                    mPushCategory = optCat.get();
                }
            }

            if (mPushCategory == null) {
                return;
            }
        }

        Subcategory subcat = Iterables.getFirst(mPushCategory.getSubcategories(), null);
        mContentWarden.requestSubcategoryUpdate(subcat);
    }

    @Override
    public void processSubcategoryUpdateEvent(SubcategoryUpdateEvent event) {
        // Only updates whose parent is the push category count; a failed refresh (empty content)
        // leaves banner and badge as they are. Objects.equal tolerates null ids.
        if (mPushCategory != null && !event.hadError() && Objects.equal(event.getTarget().getParent().getId(), mPushCategory.getId())) {
            processPushContentUpdated(mPushCategory.getId(), event.getTarget().getId(), event.getContent());
        }
    }

    @Override
    public void processSubcategoryVisibleEvent(SubcategoryVisibleEvent event) {
        // intentionally left blank.
    }

    /**
     * Writes the keys the constructor reads. The text is stored as a nullable string, while the
     * URI is stored as its Optional wrapper.
     */
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(BADGE_COUNT, mBadgeCount);
        outState.putString(ALERT_STATE, mAlertState.name());
        outState.putString(ALERT_TEXT, mAlertText.orNull());
        outState.putSerializable(ALERT_URI, mAlertArticleUri);
    }

    /**
     * Adds the Notifications action only once the push category is known. The icon has two layers:
     * layer 0 is the button art and layer 1 is the count drawable. A zero badge swaps the base
     * layer to the empty-button art; any other count puts back the regular art.
     */
    public void onCreateOptionsMenu(Context context, Menu menu) {
        if (mPushCategory != null) {
            if (mPushMenuIcon == null) {
                final Drawable baseDrawable = context.getResources().getDrawable(R.drawable.push_btn);
                final Drawable[] drawables = {baseDrawable, mPushAlertDrawable};
                mPushMenuIcon = new LayerDrawable(drawables);
                mPushMenuIcon.setId(0, R.id.notification_drawable_base);
                mPushMenuIcon.setId(1, R.id.notification_drawable_gfx);
            } else {
                mPushMenuIcon.invalidateSelf();
            }

            if (mBadgeCount == 0) {
                mPushMenuIcon.setDrawableByLayerId(R.id.notification_drawable_base, context.getResources().getDrawable(R.drawable.push_btn_empty));
            } else {
                mPushMenuIcon.setDrawableByLayerId(R.id.notification_drawable_base, context.getResources().getDrawable(R.drawable.push_btn));
            }

            menu.add("Notifications")
                    .setTitle(context.getResources().getString(R.string.notifications))
                    .setIcon(mPushMenuIcon).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    /**
     * Matches the item by its localized title, since the item is added without an id; returns true
     * only when the category screen was started.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        final Activity activity = wActivity.get();
        boolean result = false;
        if (activity != null && activity.getString(R.string.notifications).equals(item.getTitle())) {
            result = startPushCategoryActivity(activity);
        }
        return result;
    }

    /**
     * Inflates the alert ViewStub once and caches the result, because after inflation the stub
     * leaves the hierarchy and a second lookup would find nothing. Returns null when the activity
     * is gone or has no stub, and callers then skip their work.
     */
    private View getAlertLayoutView() {
        if (mAlertLayout == null) {
            Activity activity = wActivity.get();
            if (activity != null) {
                ViewStub stub = (ViewStub) activity.findViewById(R.id.alertStub);
                if (stub != null) {
                    mAlertLayout = stub.inflate();
                    mAlertLayout.bringToFront();
                }
            }
        }
        return mAlertLayout;
    }

    /**
     * The banner follows the first article and the badge counts articles newer than the badge
     * epoch. The banner changes only when the first article is newer than the crouton epoch and
     * has a title; an older head article leaves the banner as it is. Empty content clears the
     * badge and moves to EMPTY, hiding a shown banner. The menu is rebuilt at the end so the icon
     * shows the new state.
     */
    private void processPushContentUpdated(final String categoryId, final String subcategoryId, final VersionedSubcategoryContent content) {
        if (!content.isEmpty()) {
            final List<Article> articles = content.getArticles();
            final Article firstArticle = Iterables.get(articles, 0);
            final Clock clock = MobileLocalNews.getClock();
            final long now = clock.timestamp();
            final long badgeEpoch = getBadgeEpoch(now, content.getLastLocalAccess());
            // With no activity, getLastUserDismissal gives -1, so no past dismissal holds the
            // banner back.
            final long croutonEpoch = getCroutonEpoch(now, content.getLastLocalAccess(), getLastUserDismissal(wActivity.get()));

            if (shouldAlertForArticle(firstArticle, croutonEpoch)) {
                MlnUri uri = MlnUri.create(categoryId, subcategoryId, firstArticle.getGuid());
                updateAlert(AlertState.SHOWN, Optional.of(firstArticle.getTitle()), uri);
            }

            updateBadge(getBadgeCount(articles, badgeEpoch));
        } else {
            updateBadge(0);
            updateAlert(AlertState.EMPTY);
        }
        invalidateOptionsMenu();
    }

    /**
     * Counts the articles that Articles.filterAfterDate keeps for the epoch; twelve such articles
     * give 12, which updateBadge shows as 9+.
     */
    private int getBadgeCount(Iterable<Article> articles, long badgeEpoch) {
        Iterable<Article> filteredArticles = Articles.filterAfterDate(articles, badgeEpoch);
        return Iterables.size(filteredArticles);
    }

    /**
     * The article's publication epoch must be present, strictly later than the cutoff, and paired
     * with a non-empty title.
     */
    private boolean shouldAlertForArticle(Article firstArticle, long minCroutonEpoch) {
        boolean result = false;
        final long firstArticlePubEpoch = firstArticle.getPubEpoch().get();
        if (firstArticlePubEpoch > minCroutonEpoch
                && !Strings.isNullOrEmpty(firstArticle.getTitle())) {
            result = true;
        }
        return result;
    }

    /**
     * The banner cutoff is the latest of three times: two hours ago, the content's last local
     * access, and the last user dismissal. With now at 10:00, last access at 09:00 and a dismissal
     * at 09:30, the cutoff is 09:30. With no access and no dismissal (-1) it is 08:00.
     */
    private long getCroutonEpoch(long now, Optional<Long> lastLocalAccess, long lastUserDismissal) {
        long result = now - 2 * DateUtils.HOUR_IN_MILLIS;
        if (lastLocalAccess.isPresent()) {
            result = Math.max(result, lastLocalAccess.get());
        }
        return Math.max(result, lastUserDismissal);
    }

    /**
     * The badge cutoff is the later of one day ago and the last local access. With now at 10:00
     * and an access at 07:00 today, the cutoff is 07:00. With an access two days back, it is 10:00
     * the previous day.
     */
    private long getBadgeEpoch(long now, Optional<Long> lastLocalAccess) {
        long badgeMaxEpoch = now - DateUtils.DAY_IN_MILLIS;
        if (lastLocalAccess.isPresent()) {
            badgeMaxEpoch = Math.max(badgeMaxEpoch, lastLocalAccess.get());
        }
        return badgeMaxEpoch;
    }

    /**
     * Shorthand for the EMPTY and DISMISSED moves, which carry no text or URI; SHOWN would throw
     * here because the message is absent.
     */
    private void updateAlert(AlertState destinationState) {
        updateAlert(destinationState, Optional.<String>absent(), null);
    }

    /**
     * Moving to SHOWN needs a message and a non-null URI. A changed text plays a hide-then-show
     * swap when the banner is already shown, or a slide-in otherwise; unchanged text only slides
     * the banner in if it was not shown. EMPTY and DISMISSED hide a shown banner and drop the URI.
     * Nothing at all changes when the alert layout is unavailable.
     */
    private void updateAlert(final AlertState destinationState, final Optional<String> alertMessage, MlnUri uri) {
        final View alertView = getAlertLayoutView();
        if (alertView == null) {
            return;
        }

        if (destinationState.equals(AlertState.SHOWN)) {
            if(!alertMessage.isPresent()) {
                throw new IllegalArgumentException("Cannot move to state SHOWN with absent alertMessage");
            }
            final String newMsg = alertMessage.get();

            final boolean msgChg;
            // An absent current text compares as null, so it always counts as a change.
            if(!newMsg.equals(mAlertText.orNull())) {
                msgChg = true;
            } else {
                msgChg = false;
            }

            if (msgChg) {
                if (mAlertState.equals(AlertState.SHOWN)) {
                    animateAlertViewSwap(newMsg);
                } else {
                    showAlertView(newMsg, true);
                }
            } else {
                if(!mAlertState.equals(AlertState.SHOWN)) {
                    showAlertView(newMsg, true);
                }
            }
            mAlertState = AlertState.SHOWN;
            mAlertArticleUri = Optional.of(uri);
        } else if (destinationState.equals(AlertState.EMPTY)) {
            if (mAlertState.equals(AlertState.SHOWN)) {
                hideAlertView();
            }
            mAlertState = AlertState.EMPTY;
            mAlertArticleUri = Optional.absent();
        } else if (destinationState.equals(AlertState.DISMISSED)) {
            if (mAlertState.equals(AlertState.SHOWN)) {
                hideAlertView();
            }
            mAlertState = AlertState.DISMISSED;
            mAlertArticleUri = Optional.absent();
        }
    }

    /**
     * Plays the hide and show sets in sequence. The text is swapped in the hide set's end
     * callback, after the banner has left the screen and before it slides back.
     */
    private void animateAlertViewSwap(final String msg) {
        AnimatorSet hideSet = getHideAlertAnimatorSet();
        hideSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                mAlertText = Optional.of(msg);
                TextView alertText = (TextView) mAlertLayout.findViewById(R.id.alertText);
                alertText.setText(msg);
                // The hide part turned the alert mark off; the banner comes back with the new push.
                mPushAlertDrawable.setAlertEnabled(true);
            }


            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        AnimatorSet showSet = getShowAlertAnimatorSet();

        AnimatorSet set = new AnimatorSet();
        set.playSequentially(hideSet, showSet);
        set.start();

    }

    private void hideAlertView() {
        AnimatorSet set = getHideAlertAnimatorSet();
        set.start();
    }

    private AnimatorSet getHideAlertAnimatorSet() {
        // The stored text is cleared when the set is built, not when it ends, so a later SHOWN
        // with the same text counts as a change.
        mAlertText = Optional.absent();
        final ObjectAnimator visibilityAnim = ObjectAnimator.ofInt(mAlertLayout, "visibility", View.INVISIBLE);
        visibilityAnim.setDuration(0);

        // The slide distance is 60 dp in pixels: at density 2.0 the banner moves from Y 0 to -120
        // over 500 ms, and only then does visibility flip to INVISIBLE.
        float height = 60 * mAlertLayout.getResources().getDisplayMetrics().density;
        final ObjectAnimator yAnim = ObjectAnimator.ofFloat(mAlertLayout, "Y", 0, -height);
        yAnim.setDuration(500);

        final AnimatorSet set = new AnimatorSet();
        set.play(yAnim).before(visibilityAnim);
        set.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (mPushAlertDrawable != null) {
                    mPushAlertDrawable.setAlertEnabled(false);
                    invalidateOptionsMenu();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        return set;
    }

    /**
     * Turns the alert mark on, optionally slides the banner in, and sets the text and both click
     * handlers again on each call. Tapping the text opens the alerted article; tapping close
     * stores the dismissal time and then dismisses.
     */
    private void showAlertView(final String msg, boolean animate) {
        mPushAlertDrawable.setAlertEnabled(true);
        if (animate) {
            AnimatorSet set = getShowAlertAnimatorSet();
            set.start();
        }
        mAlertText = Optional.of(msg);
        final TextView alertText = (TextView) mAlertLayout.findViewById(R.id.alertText);
        alertText.setText(mAlertText.get());
        alertText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity activity = wActivity.get();
                if (activity != null) {
                    AlertController.this.startPushArticleActivity(activity);
                }
            }
        });

        final View closeIcon = mAlertLayout.findViewById(R.id.close);
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The time is stored before the state change, so the next crouton epoch already
                // includes this dismissal.
                recordUserDismissal(view.getContext());
                AlertController.this.updateAlert(AlertState.DISMISSED);
                AlertController.this.invalidateOptionsMenu();
            }
        });
    }

    /**
     * Visibility is set before the slide, so the banner is visible as it moves from -60 dp down to
     * Y 0.
     */
    private AnimatorSet getShowAlertAnimatorSet() {
        final ObjectAnimator visibilityAnim = ObjectAnimator.ofInt(mAlertLayout, "visibility", View.VISIBLE);
        visibilityAnim.setDuration(0);

        float height = 60 * mAlertLayout.getResources().getDisplayMetrics().density;
        final ObjectAnimator yAnim = ObjectAnimator.ofFloat(mAlertLayout, "Y", -height, 0);
        yAnim.setDuration(500);

        final AnimatorSet set = new AnimatorSet();
        set.play(visibilityAnim).before(yAnim);
        return set;
    }

    private void recordUserDismissal(Context context) {
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
        Clock clock = MobileLocalNews.getClock();
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(USER_CLOSED_ALERT_TIME, clock.timestamp());
        editor.commit();
    }

    /**
     * Returns -1 when there is no context or no dismissal was recorded; as a max() term it then
     * never beats the two-hour floor.
     */
    private long getLastUserDismissal(Context context) {
        long lastDismissal = -1;
        if (context != null) {
            SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
            lastDismissal = prefs.getLong(USER_CLOSED_ALERT_TIME, -1);
        }
        return lastDismissal;
    }

    /**
     * 0 gives no text, 1 to 9 give their digit, and 10 or more give 9+.
     */
    private void updateBadge(int badgeCount) {
        mBadgeCount = badgeCount;
        if (mBadgeCount == 0) {
            mPushAlertDrawable.setText(Optional.<String>absent());
        } else if (mBadgeCount <= 9) {
            mPushAlertDrawable.setText(Optional.fromNullable(Integer.toString(mBadgeCount)));
        } else {
            mPushAlertDrawable.setText(Optional.fromNullable("9+"));
        }
        invalidateOptionsMenu();
    }

    private void invalidateOptionsMenu() {
        final Activity activity = wActivity.get();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * Opens the article the banner points to, or the push category itself when no article URI is
     * stored.
     */
    private boolean startPushArticleActivity(final Context context) {
        boolean startTaskStack = false;
        if (mPushCategory != null) {
            final MlnUri target;
            if(mAlertArticleUri.isPresent()) {
                target = mAlertArticleUri.get();
            } else {
                target = MlnUri.create(mPushCategory.getId());
            }
            final TaskStackBuilder builder = getIntentStackForTarget(context, target);
            clearPendingNotifications(context);
            startTaskStack = startTaskStack(builder);
        }
        return startTaskStack;
    }

    private boolean startPushCategoryActivity(final Context context) {
        boolean startTaskStack = false;
        if (mPushCategory != null) {
            final MlnUri target = MlnUri.create(mPushCategory.getId());
            final TaskStackBuilder builder = getIntentStackForTarget(context, target);
            clearPendingNotifications(context);
            startTaskStack = startTaskStack(builder);
        }
        return startTaskStack;
    }

    /**
     * Cancels every notification this app has posted.
     */
    private void clearPendingNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }


    /**
     * Clears the badge and dismisses the banner before starting the activities. This dismissal
     * records no time, so it does not move the crouton epoch. Returns false when no stack was
     * built.
     */
    private boolean startTaskStack(TaskStackBuilder taskStack) {
        boolean started = false;
        if (taskStack != null) {
            updateBadge(0);
            updateAlert(AlertState.DISMISSED);
            taskStack.startActivities();
            started = true;
        }
        return started;
    }

    /**
     * The target must be non-null; MlnUriUtils turns it into the stack of intents to start.
     */
    private TaskStackBuilder getIntentStackForTarget(Context context, MlnUri uri) {
        Preconditions.checkNotNull(uri);
        return MlnUriUtils.getIntentStack(context, uri);
    }
}
