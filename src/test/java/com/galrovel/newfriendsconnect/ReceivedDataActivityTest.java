/*
 * Checks the screen that shows values received over NFC, passed as string extras keyed facebook
 * through phone. receive builds the intent from name and value pairs and runs the activity to
 * resumed. open clicks a button and returns the intent the activity started, and install registers
 * a package so app-link branches are taken. Tests cover which rows show, what each button opens
 * with and without apps, the snackbars when nothing handles a target, the double back press and
 * when the interstitial ad appears.
 */
package com.galrovel.newfriendsconnect;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReceivedDataActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private ActivityController<ReceivedDataActivity> receive(String... extras) {
        Intent intent = new Intent(app, ReceivedDataActivity.class);
        // Extras alternate name then value, so the argument count must be even; an odd count reads
        // past the end at i + 1.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(ReceivedDataActivity.class, intent).setup();
    }

    private ReceivedDataActivity receiveAll() {
        // Numbers are passed in dotted form, as they are stored and sent.
        return receive("facebook", "alice", "twitter", "bob", "instagram", "carol", "googleplus", "1234",
                "skype", "dave", "viber", ".3069", "whatsapp", ".3070", "phone", ".3071").get();
    }

    private static Intent open(ReceivedDataActivity activity, int button) {
        activity.findViewById(button).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = 3002850;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // After this the package manager shadow lists the package, and the screen switches to that
        // app's link, as the app-link test shows.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static boolean adShown() {
        shadowOf(Looper.getMainLooper()).idle();
        // Idles the main looper, then searches all Ads logs kept since the last ShadowLog.clear.
        return ShadowLog.getLogsForTag("Ads").stream().anyMatch(l -> l.msg.startsWith("Interstitial shown"));
    }

    @Test
    public void showsARowOnlyForEachReceivedValue() {
        // An empty twitter value hides its row just as a missing value does, so only Facebook and
        // phone show.
        ReceivedDataActivity activity = receive("facebook", "alice", "twitter", "", "phone", ".3071").get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.receiveLayoutFacebook).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.receiveLayoutPhone).getVisibility());
        int[] hidden = {R.id.receiveLayoutTwitter, R.id.receiveLayoutInstagram, R.id.receiveLayoutGooglePlus,
                R.id.receiveLayoutSkype, R.id.receiveLayoutViber, R.id.receiveLayoutWhatsApp};
        for (int id : hidden) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
    }

    @Test
    public void eachButtonOpensItsTarget() {
        ReceivedDataActivity activity = receiveAll();

        assertEquals("https://www.facebook.com/alice", open(activity, R.id.buttonViewFacebook).getDataString());
        assertEquals("https://www.twitter.com/bob", open(activity, R.id.buttonViewTwitter).getDataString());
        assertEquals("https://www.instagram.com/carol", open(activity, R.id.buttonViewInstagram).getDataString());
        assertEquals("https://plus.google.com/1234", open(activity, R.id.buttonViewGooglePlus).getDataString());

        Intent skype = open(activity, R.id.buttonViewSkype);
        assertEquals("skype:dave?chat", skype.getDataString());
        assertEquals("com.skype.raider", skype.getComponent().getPackageName());

        Intent viber = open(activity, R.id.buttonViewViber);
        assertEquals(Intent.ACTION_DIAL, viber.getAction());
        // The dotted .3069 becomes +3069, which appears URL-encoded as %2B in the dial intent
        // aimed at com.viber.voip.
        assertEquals("tel:%2B3069", viber.getDataString());
        assertEquals("com.viber.voip", viber.getComponent().getPackageName());

        Intent whatsApp = open(activity, R.id.buttonViewWhatsApp);
        // WhatsApp drops the dot entirely: .3070 becomes phone=3070, and the intent is bound by
        // package rather than by component.
        assertEquals("https://api.whatsapp.com/send?phone=3070", whatsApp.getDataString());
        assertEquals("com.whatsapp", whatsApp.getPackage());

        Intent phone = open(activity, R.id.buttonViewPhone);
        assertEquals(Intent.ACTION_DIAL, phone.getAction());
        // The phone dial keeps its plus unencoded: .3071 becomes tel:+3071.
        assertEquals("tel:+3071", phone.getDataString());
    }

    @Test
    public void installedAppsGetTheirAppLinks() {
        install("com.facebook.katana");
        install("com.twitter.android");
        install("com.instagram.android");
        ReceivedDataActivity activity = receiveAll();

        assertEquals("fb://facewebmodal/f?href=https://www.facebook.com/alice",
                open(activity, R.id.buttonViewFacebook).getDataString());
        assertEquals("twitter://user?screen_name=bob", open(activity, R.id.buttonViewTwitter).getDataString());
        assertEquals("http://instagram.com/_u/carol", open(activity, R.id.buttonViewInstagram).getDataString());
    }

    @Test
    public void aTargetWithoutAnAppShowsASnackbar() {
        // checkActivities(true) makes starting an intent that no installed activity handles fail,
        // so each target takes its no-app branch.
        shadowOf(app).checkActivities(true);
        ReceivedDataActivity activity = receiveAll();
        Object[][] buttons = {
                {R.id.buttonViewGooglePlus, R.string.snackbar_no_app_found_link},
                {R.id.buttonViewSkype, R.string.snackbar_no_app_found_skype},
                {R.id.buttonViewViber, R.string.snackbar_no_app_found_viber},
                {R.id.buttonViewWhatsApp, R.string.snackbar_no_app_found_whatsapp},
                {R.id.buttonViewPhone, R.string.snackbar_no_app_found_number},
        };
        for (Object[] button : buttons) {
            activity.findViewById((Integer) button[0]).performClick();
            // Idling one second attaches the snackbar; the last child of the content view is the
            // newest one.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            ViewGroup content = activity.findViewById(android.R.id.content);
            View last = content.getChildAt(content.getChildCount() - 1);
            TextView text = last.findViewById(android.support.design.R.id.snackbar_text);
            assertEquals(app.getString((Integer) button[1]), text.getText().toString());
        }
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() {
        ReceivedDataActivity activity = receiveAll();

        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // The first back press only shows a toast.
        assertEquals(app.getString(R.string.toast_press_back_again), ShadowToast.getTextOfLatestToast());

        // After 2.1 seconds the first press has expired, so this press only warns again. The
        // immediate third press falls inside the window and finishes the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void adIsShownOnlyWithoutARowInAdsAndNotAfterRecreation() {
        ActivityController<ReceivedDataActivity> controller = receive("facebook", "alice");
        assertTrue(adShown());
        // With no ads row the ad is shown, and its load request carries npa=1.
        assertTrue(ShadowLog.getLogsForTag("Ads").get(0).msg.contains("npa=1"));

        ShadowLog.clear();
        // Recreating the screen shows no second ad.
        controller.recreate();
        assertFalse(adShown());

        Database db = new Database(app);
        db.open();
        // Once an ads row exists, a new received screen shows no ad.
        db.insertAdsRemoved();
        db.close();
        receive("facebook", "alice");
        assertFalse(adShown());
    }
}
