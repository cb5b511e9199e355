package com.obdaro.android.mln.content.warden;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obdaro.android.common.rcs.ResourceManager;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.bus.content.NavigationUpdateEvent;
import com.obdaro.android.mln.bus.content.SubcategoryUpdateEvent;
import com.obdaro.android.mln.bus.subcategory.SubcategoryVisibleEvent;
import com.obdaro.android.mln.content.Category;
import com.obdaro.android.mln.content.ContentProcessor;
import com.obdaro.android.mln.content.Subcategory;
import com.obdaro.android.mln.content.SubcategoryLoadingCallable;
import com.obdaro.android.mln.content.VersionedSubcategoryContent;
import com.obdaro.android.mln.db.MLNDatabaseHelper;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.squareup.otto.Bus;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

/**
 * Keeps the app's content and announces it on the content bus: the current navigation (as a
 * NavigationUpdateEvent, also produced for late subscribers) and each subcategory's loaded feed (as
 * a SubcategoryUpdateEvent). Feeds load on the shared executor; all state lives on the main thread,
 * where every public method except submitNavigationUpdate must be called.
 */
public class ContentWarden {

    private static final String TAG = ContentWarden.class.getSimpleName();

    private final Context mAppContext;
    private final ResourceManager mResourceManager;
    private final Bus mContentBus;
    private final ListeningExecutorService mExecutor;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Executor mMainExecutor = new Executor() {
        @Override
        public void execute(Runnable command) {
            mMainHandler.post(command);
        }
    };

    /**
     * Null until the first navigation is known.
     */
    private List<Category> mCategories = null;
    /**
     * The last loaded content of each subcategory, by subcategory id.
     */
    private final Map<String, VersionedSubcategoryContent> mContent = new HashMap<>();
    /**
     * When the user last saw each subcategory, by subcategory id, in epoch milliseconds.
     */
    private final Map<String, Long> mLastAccess = new HashMap<>();

    /**
     * Registers on the content bus, so it must be created on the main thread. Starts reading the
     * last saved navigation, which is announced unless a downloaded one arrives first.
     */
    public ContentWarden(Context applicationContext, MLNDatabaseHelper dbHelper,
                         ResourceManager resourceManager, Bus contentBus) {
        mAppContext = Preconditions.checkNotNull(applicationContext);
        mResourceManager = Preconditions.checkNotNull(resourceManager);
        mContentBus = Preconditions.checkNotNull(contentBus);
        mExecutor = ((MobileLocalNews) applicationContext.getApplicationContext()).getSharedExecutor();
        mContentBus.register(this);
        requestSavedNavigation();
    }

    /**
     * May be called from any thread other than the main one. The update is applied and announced
     * on the main thread; the returned future completes when that is done.
     */
    public Future<Void> submitNavigationUpdate(final NavigationUpdate update) {
        Preconditions.checkNotNull(update);
        final ListenableFutureTask<Void> task = ListenableFutureTask.create(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                applyNavigation(update);
                return null;
            }
        });
        mMainHandler.post(task);
        return task;
    }

    /**
     * Announces the subcategory's content: the loaded content at once if there is some, else after
     * loading it. A null subcategory is ignored.
     */
    public void requestSubcategory(Subcategory subcategory) {
        if (subcategory == null) {
            return;
        }
        final VersionedSubcategoryContent existing = mContent.get(subcategory.getId());
        if (existing == null) {
            requestSubcategoryUpdate(subcategory);
        } else {
            final SubcategoryUpdateEvent event = new SubcategoryUpdateEvent();
            event.setTarget(subcategory);
            event.setContent(VersionedSubcategoryContent.buildFromExisting(existing,
                    getLastAccess(subcategory)));
            mContentBus.post(event);
        }
    }

    /**
     * Loads the subcategory's feed again and announces the result, or the failure. When the feed's
     * checksum has not changed, the content already loaded is announced again. A null subcategory is
     * ignored.
     */
    public void requestSubcategoryUpdate(final Subcategory subcategory) {
        if (subcategory == null) {
            return;
        }
        final VersionedSubcategoryContent existing = Objects.firstNonNull(mContent.get(subcategory.getId()),
                VersionedSubcategoryContent.EMPTY_CONTENT);
        final SubcategoryLoadingCallable callable = new SubcategoryLoadingCallable(subcategory, existing,
                mResourceManager, getLastAccess(subcategory));
        final ListenableFuture<VersionedSubcategoryContent> future = mExecutor.submit(callable);
        Futures.addCallback(future, new FutureCallback<VersionedSubcategoryContent>() {
            @Override
            public void onSuccess(VersionedSubcategoryContent content) {
                mContent.put(subcategory.getId(), content);
                final SubcategoryUpdateEvent event = new SubcategoryUpdateEvent();
                event.setTarget(subcategory);
                event.setContent(content);
                mContentBus.post(event);
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.d(TAG, "Could not load subcategory " + subcategory + ": " + throwable);
                final SubcategoryUpdateEvent event = new SubcategoryUpdateEvent();
                event.setTarget(subcategory);
                event.setHadError(true);
                mContentBus.post(event);
            }
        }, mMainExecutor);
    }

    @Produce
    public NavigationUpdateEvent produceNavigationUpdateEvent() {
        // Otto hands nothing to the subscriber while this is null.
        return mCategories == null ? null : new NavigationUpdateEvent(mCategories);
    }

    @Subscribe
    public void onSubcategoryVisibleEvent(SubcategoryVisibleEvent event) {
        if (event.getSubcatId() != null) {
            mLastAccess.put(event.getSubcatId(), MobileLocalNews.getClock().timestamp());
        }
    }

    private Optional<Long> getLastAccess(Subcategory subcategory) {
        return Optional.fromNullable(mLastAccess.get(subcategory.getId()));
    }

    private void applyNavigation(NavigationUpdate update) {
        mCategories = update.getCategories();
        Log.d(TAG, "Navigation updated: " + mCategories.size() + " categories");
        mContentBus.post(new NavigationUpdateEvent(mCategories));
    }

    /**
     * Reads the navigation saved by the last download off the main thread. It is applied only if
     * no navigation has arrived meanwhile; with nothing saved nothing happens.
     */
    private void requestSavedNavigation() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final NavigationUpdate update = ContentProcessor.requestLocalNavigationUpdate(mAppContext,
                            mResourceManager);
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mCategories == null) {
                                applyNavigation(update);
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.d(TAG, "No saved navigation: " + e);
                }
            }
        });
    }
}
