/*
 * Reads the clicked AdagogoAd from the launching intent and either forwards the click or builds a
 * tabbed landing screen. onCreate picks the path: with no ad the screen closes, an ad without
 * calls to action goes through openLink, and any other ad gets setupTabs, whose tab contents
 * createContent builds through a TabContentFactory. Most buttons follow one pattern: report the
 * click through AdagogoMetricServiceUtils with the type id as the click type, then start an intent
 * through startView, which turns a missing app into a toast. The reminder tab instead sends a
 * request on the app's shared executor and posts the outcome back to the UI thread.
 */
package com.obdaro.android.mln.ads.adagogo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obdaro.android.common.ModifiableURL;
import com.obdaro.android.common.NetworkUtils;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.HttpURLConnection;
import java.util.List;

/**
 * Where a click on an Adagogo ad lands. An ad with calls to action gets one tab for each (call,
 * coupon, download, email, facebook, map, reminder, twitter, video, website, youtube); any other
 * ad opens the link clicked in it (the intent's data) or its click URL, and the screen closes.
 * Every action taken reports a click.
 */
public class LauncherActivity extends Activity {

    private static final String TAG = LauncherActivity.class.getSimpleName();

    /**
     * The AdagogoAd clicked (Serializable).
     */
    public static final String EXTRA_AD_DATA = LauncherActivity.class.getName() + ".EXTRA_AD_DATA";

    /**
     * Click type of a click that opens the ad's link.
     */
    private static final String CLICK_TYPE_LINK = "click";
    /**
     * Preferences key of the reminder service's base URL; scheduleReminder reads it each time a
     * reminder is sent.
     */
    private static final String REMINDER_URL_KEY = "100056";

    /**
     * Set once in onCreate from the intent extra; every click report names this ad.
     */
    private AdagogoAd mAd;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAd = (AdagogoAd) getIntent().getSerializableExtra(EXTRA_AD_DATA);
        // Null when the activity was started without the extra; the screen then closes with
        // nothing shown.
        if (mAd == null) {
            finish();
        } else if (mAd.getCallsToAction().isEmpty()) {
            // Ads without tabs never show a screen: the link opens, if there is one, and this
            // activity finishes at once.
            openLink();
            finish();
        } else {
            setupTabs(mAd.getCallsToAction());
        }
    }

    private void openLink() {
        // A link clicked inside the creative wins over the ad's click URL, which is used only when
        // the intent has no data. If both are null, nothing opens and no click is reported.
        final String url = getIntent().getData() != null ? getIntent().getDataString() : mAd.getClickUrl();
        if (url != null) {
            // Reported before the start, so the click counts even when no app can open the URL and
            // the failure toast shows.
            AdagogoMetricServiceUtils.logAdagogoClick(this, mAd, CLICK_TYPE_LINK);
            startView(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), R.string.failure);
        }
    }

    private void setupTabs(final List<AdagogoAd.CallToAction> callsToAction) {
        setContentView(R.layout.adagogo_tab_host);
        final TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
        // setup is required before addTab when the TabHost comes from findViewById rather than
        // from a TabActivity.
        tabHost.setup();
        final LayoutInflater inflater = getLayoutInflater();
        for (int i = 0; i < callsToAction.size(); i++) {
            final AdagogoAd.CallToAction cta = callsToAction.get(i);
            // Inflated against the tab widget with attachToRoot false, so the layout params suit
            // the widget while addTab does the attaching.
            final View indicator = inflater.inflate(R.layout.cta_tab_indicator, tabHost.getTabWidget(), false);
            ((ImageView) indicator.findViewById(R.id.icon)).setImageResource(getIcon(cta.getType()));
            // A missing label falls back to a string chosen by type; a reminder without a label
            // reads as the remind_me string.
            final String label = cta.getLabel() != null ? cta.getLabel() : getString(getDefaultLabel(cta.getType()));
            ((TextView) indicator.findViewById(R.id.title)).setText(label);
            // The tag joins type id and index, e.g. "call0" and "call1", so two calls to action of
            // the same type still get distinct tabs.
            tabHost.addTab(tabHost.newTabSpec(cta.getType().getId() + i)
                    .setIndicator(indicator)
                    .setContent(new TabHost.TabContentFactory() {
                        @Override
                        public View createTabContent(final String tag) {
                            // TabHost asks the factory for a tab's content when it shows that tab,
                            // so the views are built then rather than all up front.
                            return createContent(inflater, cta);
                        }
                    }));
        }
    }

    private View createContent(final LayoutInflater inflater, final AdagogoAd.CallToAction cta) {
        final View result;
        // Each case inflates its layout and wires its action button. Values reach the intents
        // through Strings.nullToEmpty, so a missing value gives an empty URI instead of a null
        // argument to Uri.parse.
        switch (cta.getType()) {
            case CALL:
                result = inflater.inflate(R.layout.cta_call, null);
                setText(result, R.id.contactInfo, cta.getText());
                // ACTION_DIAL only puts the number in the dialer; value 5555550100 gives
                // tel:5555550100, and the user still places the call.
                onClick(result, R.id.callButton, cta, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Strings.nullToEmpty(cta.getValue()))), R.string.call_error);
                break;
            case COUPON:
                result = inflater.inflate(R.layout.cta_coupon, null);
                setupCoupon(result, cta);
                break;
            case DOWNLOAD:
                result = inflater.inflate(R.layout.cta_download, null);
                setText(result, R.id.contactInfo, cta.getText());
                onClick(result, R.id.downloadButton, cta, viewIntent(cta.getValue()), R.string.download_failure);
                break;
            case EMAIL:
                result = inflater.inflate(R.layout.cta_email, null);
                setText(result, R.id.contactInfo, cta.getText());
                // A missing address yields a bare mailto:, so the mail app opens with no
                // recipient.
                onClick(result, R.id.sendButton, cta, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Strings.nullToEmpty(cta.getValue()))), R.string.failure);
                break;
            case FACEBOOK:
                result = createWebContent(inflater, R.layout.cta_facebook, cta, R.string.facebook_failure);
                break;
            case MAP:
                result = inflater.inflate(R.layout.cta_map, null);
                // The caption is the text, or the value when there is no text.
                setText(result, R.id.contactInfo, Objects.firstNonNull(cta.getText(), Strings.nullToEmpty(cta.getValue())));
                // The value is URI-encoded into a geo query: "40.7,-74.0" becomes
                // geo:0,0?q=40.7%2C-74.0. This way a street address and a lat,lng pair both reach
                // the map app as a search.
                onClick(result, R.id.viewButton, cta, new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(Strings.nullToEmpty(cta.getValue())))), R.string.failure);
                break;
            case REMINDER:
                result = inflater.inflate(R.layout.cta_reminder, null);
                setupReminder(result, cta);
                break;
            case TWITTER:
                result = createWebContent(inflater, R.layout.cta_twitter, cta, R.string.twitter_failure);
                break;
            case VIDEO:
                result = inflater.inflate(R.layout.cta_video, null);
                setText(result, R.id.contactInfo, cta.getText());
                loadImage(result, R.id.previewImage, cta.getImageUrl());
                final Intent video = new Intent(Intent.ACTION_VIEW);
                video.setDataAndType(Uri.parse(Strings.nullToEmpty(cta.getValue())), "video/*");
                onClick(result, R.id.viewButton, cta, video, R.string.failure);
                break;
            case WEBSITE:
                result = createWebContent(inflater, R.layout.cta_website, cta, R.string.website_failure);
                break;
            case YOUTUBE:
            // default shares the YOUTUBE branch so result is assigned on every path.
            default:
                result = createWebContent(inflater, R.layout.cta_youtube, cta, R.string.youtube_failure);
                break;
        }
        return result;
    }

    /**
     * The page of the call to action in a web view, and a button that opens it in its app.
     */
    private View createWebContent(final LayoutInflater inflater, final int layoutId, final AdagogoAd.CallToAction cta,
                                  final int failureId) {
        final View result = inflater.inflate(layoutId, null);
        final WebView webView = (WebView) result.findViewById(R.id.webView);
        // A plain WebViewClient keeps links tapped in the page inside this web view instead of
        // passing them to a browser.
        webView.setWebViewClient(new WebViewClient());
        // A missing value leaves the web view blank, while the button below still gets an intent
        // with an empty URI.
        if (cta.getValue() != null) {
            webView.loadUrl(cta.getValue());
        }
        onClick(result, R.id.viewButton, cta, viewIntent(cta.getValue()), failureId);
        return result;
    }

    private void setupCoupon(final View content, final AdagogoAd.CallToAction cta) {
        // The same view that loadImage fills; the save handler reads its drawable at click time,
        // so an image still loading or never loaded saves nothing.
        final ImageView image = (ImageView) content.findViewById(R.id.contentImage);
        loadImage(content, R.id.contentImage, cta.getImageUrl());
        setText(content, R.id.contactInfo, Objects.firstNonNull(cta.getText(), getString(R.string.coupon_caption)));

        final Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.coupon));
        // The shared text is the caption and the image URL joined by a space: text "Half off" and
        // image u give "Half off u". With no text, it starts with the space.
        share.putExtra(Intent.EXTRA_TEXT, Strings.nullToEmpty(cta.getText()) + " " + Strings.nullToEmpty(cta.getImageUrl()));
        // The chooser makes the user pick the sharing app each time.
        onClick(content, R.id.shareButton, cta, Intent.createChooser(share, getString(R.string.coupon_send_title)), R.string.failure);

        content.findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The save click is reported even when the save itself fails.
                AdagogoMetricServiceUtils.logAdagogoClick(LauncherActivity.this, mAd, cta.getType().getId());
                String saved = null;
                final Drawable drawable = image.getDrawable();
                if (drawable instanceof BitmapDrawable) {
                    final Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                    // insertImage returns the new image's URI as text, or null when it fails, and
                    // that picks the toast below.
                    saved = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap,
                            getString(R.string.coupon), cta.getText());
                }
                Toast.makeText(LauncherActivity.this, saved != null ? R.string.coupon_saved : R.string.coupon_save_failed,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void setupReminder(final View content, final AdagogoAd.CallToAction cta) {
        setText(content, R.id.reminderMsg, cta.getText());
        setText(content, R.id.reminderDate, cta.getValue());
        final EditText phoneNumber = (EditText) content.findViewById(R.id.phoneNumber);
        final EditText email = (EditText) content.findViewById(R.id.email);
        content.findViewById(R.id.reminderButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Either field may stay empty, but a filled one must be valid: phone "abc" with a
                // valid email shows the invalid-phone toast and sends nothing.
                final String phone = phoneNumber.getText().toString().trim();
                final String address = email.getText().toString().trim();
                if (phone.isEmpty() && address.isEmpty()) {
                    toast(R.string.reminder_need_info);
                } else if (!phone.isEmpty() && !Patterns.PHONE.matcher(phone).matches()) {
                    toast(R.string.reminder_invalid_phone);
                } else if (!address.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
                    toast(R.string.reminder_invalid_email);
                } else {
                    // A click is reported only once the input has passed every check above.
                    AdagogoMetricServiceUtils.logAdagogoClick(LauncherActivity.this, mAd, cta.getType().getId());
                    scheduleReminder(phone, address);
                }
            }
        });
    }

    /**
     * Asks the reminder service (setting 100056, with _AD_ID_, _PHONE_NUMBER_ and _EMAIL_ filled
     * in) to send the ad's reminder by text message and/or email; a 200 answer means it will.
     */
    private void scheduleReminder(final String phone, final String address) {
        final String baseUrl = MobileLocalNews.getSharedPreferences(this).getString(REMINDER_URL_KEY, null);
        // The success message is chosen here from the filled fields, so the background task only
        // has to decide success or failure.
        final int scheduled;
        // The checks in setupReminder guarantee at least one field is filled, so the last branch
        // means email only.
        if (!phone.isEmpty() && !address.isEmpty()) {
            scheduled = R.string.reminder_both_scheduled;
        } else if (!phone.isEmpty()) {
            scheduled = R.string.reminder_text_scheduled;
        } else {
            scheduled = R.string.reminder_email_scheduled;
        }
        ((MobileLocalNews) getApplication()).getSharedExecutor().submit(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                HttpURLConnection connection = null;
                try {
                    final ModifiableURL url = MLNMetricServiceUtils.getBaseMetricUrl(LauncherActivity.this, baseUrl);
                    url.replaceFirstMatchingValue("_AD_ID_", mAd.getId());
                    url.replaceFirstMatchingValue("_PHONE_NUMBER_", phone);
                    url.replaceFirstMatchingValue("_EMAIL_", address);
                    connection = NetworkUtils.getHttpConnection(url);
                    // Only HTTP 200 counts; any other code, such as 201 or 500, shows the failure
                    // toast.
                    success = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
                } catch (Exception e) {
                    Log.d(TAG, "Reminder failed: " + e);
                } finally {
                    // Runs on success and on failure; connection is still null when an earlier
                    // step threw.
                    NetworkUtils.closeHttpConnectionQuietly(connection);
                }
                final int message = success ? scheduled : R.string.reminder_unable_to_schedule;
                // The toast is posted back because this code runs on an executor thread, not the
                // UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toast(message);
                    }
                });
            }
        });
    }

    private Intent viewIntent(final String url) {
        // nullToEmpty keeps a missing url from reaching Uri.parse as null; it gives an empty URI
        // instead.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(Strings.nullToEmpty(url)));
    }

    /**
     * Makes the button report a click and start the intent, or show the failure message when no
     * app takes it.
     */
    private void onClick(final View content, final int buttonId, final AdagogoAd.CallToAction cta, final Intent intent,
                         final int failureId) {
        // The intent is built once, when the tab content is made, and is reused on every tap.
        content.findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Reported before the start, so a tap counts even when no app takes the intent.
                AdagogoMetricServiceUtils.logAdagogoClick(LauncherActivity.this, mAd, cta.getType().getId());
                startView(intent, failureId);
            }
        });
    }

    private void startView(final Intent intent, final int failureId) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            toast(failureId);
        }
    }

    private void setText(final View content, final int textViewId, final String text) {
        final TextView view = (TextView) content.findViewById(textViewId);
        view.setText(text);
        // Null or empty text hides the view, so optional fields leave no blank gap.
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    private void loadImage(final View content, final int imageViewId, final String url) {
        final ImageView view = (ImageView) content.findViewById(imageViewId);
        // With no URL, the image view keeps whatever the layout gives it.
        if (url != null) {
            ImageLoader.getInstance().displayImage(url, view);
        }
    }

    private void toast(final int messageId) {
        Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
    }

    private static int getIcon(final AdagogoAd.CallToAction.Type type) {
        final int result;
        // default shares the YOUTUBE branch so an icon is assigned on every path.
        switch (type) {
            case CALL:
                result = R.drawable.call;
                break;
            case COUPON:
                result = R.drawable.coupon;
                break;
            case DOWNLOAD:
                result = R.drawable.download;
                break;
            case EMAIL:
                result = R.drawable.email;
                break;
            case FACEBOOK:
                result = R.drawable.facebook;
                break;
            case MAP:
                result = R.drawable.map;
                break;
            case REMINDER:
                result = R.drawable.reminder;
                break;
            case TWITTER:
                result = R.drawable.twitter;
                break;
            case VIDEO:
                result = R.drawable.video;
                break;
            case WEBSITE:
                result = R.drawable.web;
                break;
            case YOUTUBE:
            default:
                result = R.drawable.youtube;
                break;
        }
        return result;
    }

    private static int getDefaultLabel(final AdagogoAd.CallToAction.Type type) {
        final int result;
        // default shares the YOUTUBE branch so a label is assigned on every path.
        switch (type) {
            case CALL:
                result = R.string.call;
                break;
            case COUPON:
                result = R.string.coupon;
                break;
            case DOWNLOAD:
                result = R.string.download;
                break;
            case EMAIL:
                result = R.string.email;
                break;
            case FACEBOOK:
                result = R.string.facebook;
                break;
            case MAP:
                result = R.string.map;
                break;
            case REMINDER:
                result = R.string.remind_me;
                break;
            case TWITTER:
                result = R.string.twitter;
                break;
            case VIDEO:
                result = R.string.video;
                break;
            case WEBSITE:
                result = R.string.web;
                break;
            case YOUTUBE:
            default:
                result = R.string.youtube;
                break;
        }
        return result;
    }
}
