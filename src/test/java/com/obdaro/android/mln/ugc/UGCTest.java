/*
 * Drives the share form on the UGC page of the News category. openSharePage navigates there, fills
 * the form and sets mCategory and mPage, which chooseAttachment and submit then use, so it must
 * run first. One test attaches a picked photo and checks what the test server stored in its upload
 * directory. Another returns a camera photo to a screen re-created while the camera was open. The
 * last points the upload at endpoints expected to fail and checks the error toast.
 */
package com.obdaro.android.mln.ugc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obdaro.android.mln.MlnTestCase;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.categoryviewer.SubcategoryPagerAdapter;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.content.Subcategory;
import com.obdaro.android.mln.frontpage.FrontPageActivity;
import com.obdaro.android.mln.settings.AppSettings;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

public class UGCTest extends MlnTestCase {
    /**
     * Both fields are null until openSharePage runs. mPage is the view of the UGC fragment found
     * at that time.
     */
    private ViewCategoryActivity mCategory;
    private View mPage;

    @Test
    public void storyWithAPhotoIsUploadedWithItsFields() throws Exception {
        openSharePage();
        final File photo = dataFile("static.news.example/images/photo-1.png");
        final Intent pick = chooseAttachment(R.id.selectExistingPhoto);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Hands the category activity a successful result whose data is the file Uri of the photo,
        // as a gallery would. The loop then waits up to 250 rounds of host.run(20) for the
        // attachment preview to show.
        shadowOf(mCategory).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        for (int i = 0; i < 250 && mPage.findViewById(R.id.attachmentLayout).getVisibility() != View.VISIBLE; i++) {
            host.run(20);
        }
        assertEquals(View.VISIBLE, mPage.findViewById(R.id.attachmentLayout).getVisibility());

        // A successful upload should leave exactly one entry in the upload directory. That entry
        // holds fields.json and the file named by its "userfile" field.
        assertEquals(mCategory.getString(R.string.report_sent), submit());
        final File[] uploads = server.getUploadDir().listFiles();
        assertEquals(1, uploads.length);
        final JsonNode fields = new ObjectMapper().readTree(new File(uploads[0], "fields.json"));
        assertEquals("Flooded road", fields.get("subject").asText());
        // Each part is prefixed by "<br>". The name field, which was never filled, reads "Not
        // Provided", while the empty phone stays blank.
        assertEquals("<br>Name: Not Provided<br>Phone Number: <br>Email: reader@news.example<br>Description: Water over Main Street.",
                fields.get("message").asText());
        assertEquals("1001", fields.get("app_id").asText());
        // The uploaded bytes must equal the picked file byte for byte.
        assertArrayEquals(Files.readAllBytes(photo.toPath()),
                Files.readAllBytes(new File(uploads[0], fields.get("userfile").asText()).toPath()));
        // A successful send clears the title, unlike the failure test, which expects it kept.
        assertEquals("", ((TextView) mPage.findViewById(R.id.submissionTitle)).getText().toString());
    }

    @Test
    public void aPhotoTakenWhileTheScreenWasRecreatedIsStillAttached() throws Exception {
        // Registers an activity for ACTION_IMAGE_CAPTURE so the package manager resolves the
        // capture intent when selectPhoto is tapped.
        final ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(host.application().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        openSharePage();
        final Intent capture = chooseAttachment(R.id.selectPhoto);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The output Uri the page asked the camera to write to; it is reused after the
        // re-creation.
        final Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

        // While the camera is open the screen is re-created (the system reclaimed the app); the
        // camera writes the photo where it was asked to and returns to the new screen's dialog.
        final ViewCategoryActivity restored = (ViewCategoryActivity) host.recreateTop();
        host.run(500);
        // Makes the content resolver serve the photo bytes for that Uri, as if the camera had
        // written them there.
        shadowOf(host.application().getContentResolver()).registerInputStream(photo,
                new FileInputStream(dataFile("static.news.example/images/photo-1.png")));
        // Reads the private Fragment.mWho, the key the framework uses to route a result to a
        // fragment. With it, RC_CAPTURE_PHOTO reaches the restored dialog instead of the activity.
        // The data intent is null because the photo is at the output Uri.
        final Field who = Fragment.class.getDeclaredField("mWho");
        who.setAccessible(true);
        shadowOf(restored).internalCallDispatchActivityResult((String) who.get(attachmentDialog(restored)),
                UGCAttachmentSelectionFragment.RC_CAPTURE_PHOTO, Activity.RESULT_OK, null);
        // Passes only if the restored page attaches the photo from the output Uri it kept across
        // re-creation.
        runUntil("the photo attached", () -> ugcPage(restored).findViewById(R.id.attachmentLayout).getVisibility() == View.VISIBLE);
    }

    @Test
    public void uploadTheServerRefusesOrCannotReachReportsTheFailure() {
        openSharePage();
        // Two endpoints, both expected to give general_error: a path on static.news.example, then
        // a host named unknown.news.example. submit resets the toasts first, so the second wait is
        // not ended by the first toast.
        prefs().edit().putString(AppSettings.UGC_WEBSERVICE_URL_KEY, "http://static.news.example/upload").commit();
        assertEquals(mCategory.getString(R.string.general_error), submit());
        prefs().edit().putString(AppSettings.UGC_WEBSERVICE_URL_KEY, "http://unknown.news.example/upload").commit();
        assertEquals(mCategory.getString(R.string.general_error), submit());
        // Failed sends leave the filled form in place.
        assertEquals("Flooded road", ((TextView) mPage.findViewById(R.id.submissionTitle)).getText().toString());
    }

    /** Opens the News category, swipes to its UGC page and fills the form. */
    private void openSharePage() {
        final FrontPageActivity frontPage = launchUntil(FrontPageActivity.class);
        click(find(frontPage.getWindow().getDecorView(), "News"));
        mCategory = host.runUntil(ViewCategoryActivity.class, 10000);
        final ViewPager pager = (ViewPager) mCategory.findViewById(R.id.pager);
        // The pager's adapter appears later, so this polls up to 250 rounds until it is set.
        for (int i = 0; i < 250 && pager.getAdapter() == null; i++) {
            host.run(20);
        }
        final SubcategoryPagerAdapter adapter = (SubcategoryPagerAdapter) pager.getAdapter();
        // The loop does not break, so if several pages are of type UGC the pager ends on the last
        // one.
        for (int position = 0; position < adapter.getCount(); position++) {
            if (adapter.getSubcategoryType(position) == Subcategory.SubcategoryType.UGC) {
                pager.setCurrentItem(position);
            }
        }
        // Lets the pager create the UGC fragment's view before ugcPage looks for it. mPage is
        // null, and the assertion fails, if it is not there yet.
        host.run(500);
        mPage = ugcPage(mCategory);
        assertNotNull(mPage);
        ((EditText) mPage.findViewById(R.id.submissionEmail)).setText("reader@news.example");
        ((EditText) mPage.findViewById(R.id.submissionTitle)).setText("Flooded road");
        ((EditText) mPage.findViewById(R.id.submissionContent)).setText("Water over Main Street.");
    }

    /** Opens the attachment dialog and taps the button; returns the intent it hands to another app. */
    private Intent chooseAttachment(int buttonId) {
        mPage.findViewById(R.id.attachmentButton).performClick();
        host.run(100);
        attachmentDialog(mCategory).getDialog().findViewById(buttonId).performClick();
        host.run(100);
        // The newest intent sent outside the app is the one the tapped button just fired.
        return host.outsideIntents().get(host.outsideIntents().size() - 1);
    }

    /** The shown UGC page of the category screen, or null. */
    private static View ugcPage(ViewCategoryActivity category) {
        View page = null;
        // Returns the last UGCFragment that has a view, or null if none does.
        for (Fragment fragment : category.getFragmentManager().getFragments()) {
            if (fragment instanceof UGCFragment && fragment.getView() != null) {
                page = fragment.getView();
            }
        }
        return page;
    }

    private static UGCAttachmentSelectionFragment attachmentDialog(ViewCategoryActivity category) {
        UGCAttachmentSelectionFragment dialog = null;
        for (Fragment fragment : category.getFragmentManager().getFragments()) {
            if (fragment instanceof UGCAttachmentSelectionFragment) {
                dialog = (UGCAttachmentSelectionFragment) fragment;
            }
        }
        return dialog;
    }

    /** Taps submit and returns the message the page shows when the upload ends; fails after 10 s. */
    private String submit() {
        // Clears earlier toasts so the wait below ends only on one raised by this submit.
        ShadowToast.reset();
        mPage.findViewById(R.id.submitButton).performClick();
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            host.run(20);
        }
        assertNotNull(ShadowToast.getTextOfLatestToast());
        return ShadowToast.getTextOfLatestToast();
    }

    private static void click(View view) {
        // Climbs from the matched text to the nearest ancestor that has a click listener, such as
        // a list row. If none has one, the walk leaves the view tree and fails.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static View find(View view, String text) {
        // Depth-first, in child order, so the first matching view is returned. contentEquals
        // compares the characters, so styled text also matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
