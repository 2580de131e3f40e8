/*
 * Exercises MainActivity under Robolectric on a device that reports NFC. It covers the welcome
 * screen and hint on an empty accounts table, and the switches that pick which stored accounts go
 * into an NDEF push. It also covers single mode, which sends one URI, handling of a received
 * message, the floating menu, and the ad, consent and remove-ads purchase flows. connectAll fills
 * every account, push asks the registered push callback for its message, received builds an
 * incoming NDEF intent, and adLogs reads the Ads log tag. Consent and billing state are set before
 * launching.
 */
package com.galrovel.newfriendsconnect;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;

import com.android.billingclient.api.BillingClient;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The eight account switches in the order their values occupy in a pushed message: Facebook at
     * 0, Skype at 4, phone at 7.
     */
    private static final int[] SWITCHES = {R.id.switchFacebook, R.id.switchTwitter, R.id.switchInstagram,
            R.id.switchGooglePlus, R.id.switchSkype, R.id.switchViber, R.id.switchWhatsApp, R.id.switchPhone};

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A device with NFC: the adapter's hardware and the system feature.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    private ActivityController<MainActivity> start(Intent intent) {
        // setup drives create, start and resume, with the given intent as the one the activity was
        // started from.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private MainActivity launch() {
        // Uses the launcher intent for this package, so the activity starts as from the home
        // screen rather than from an NFC discovery.
        MainActivity activity = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).get();
        // Idling lets posted work, such as the consent dialog and ad loading, run before the test
        // looks.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Stores all eight accounts as their editors do, each with status 1. */
    private void connectAll() {
        Database db = new Database(app);
        db.open();
        // Only the first account is inserted; every later call is an update of the row that insert
        // creates.
        db.insertFacebookAccount("alice");
        db.updateFacebookAccountLogStatus(1);
        db.updateTwitterAccount("bob");
        db.updateTwitterAccountLogStatus(1);
        db.updateInstagramAccount("carol");
        db.updateInstagramAccountLogStatus(1);
        db.updateGooglePlusAccount("1234");
        db.updateGooglePlusAccountLogStatus(1);
        db.updateSkypeAccount("dave");
        db.updateSkypeAccountLogStatus(1);
        // Numbers go in dotted form, as the number editors store them.
        db.updateViberAccount(".3069");
        db.updateViberAccountLogStatus(1);
        db.updateWhatsAppAccount(".3070");
        db.updateWhatsAppAccountLogStatus(1);
        db.updatePhoneAccount(".3071");
        db.updatePhoneAccountLogStatus(1);
        db.close();
    }

    private NdefMessage push(MainActivity activity) {
        // Calls the callback the activity registered with the shadow NFC adapter, passing a null
        // event, and returns the message it would send. Null means there is nothing to send.
        return shadowOf(NfcAdapter.getDefaultAdapter(activity)).getNdefPushMessageCallback().createNdefMessage(null);
    }

    private static List<String> payloads(NdefMessage message) {
        List<String> payloads = new ArrayList<>();
        for (NdefRecord record : message.getRecords()) {
            // Payloads are decoded as UTF-8. The last record's payload is the package name carried
            // by the application record.
            payloads.add(new String(record.getPayload(), StandardCharsets.UTF_8));
        }
        return payloads;
    }

    private static Intent received(String... values) {
        // One slot more than the values, for the application record appended after them.
        NdefRecord[] records = new NdefRecord[values.length + 1];
        for (int i = 0; i < values.length; i++) {
            records[i] = NdefRecord.createMime("text/plain", values[i].getBytes(StandardCharsets.UTF_8));
        }
        records[values.length] = NdefRecord.createApplicationRecord("com.galrovel.newfriendsconnect");
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
        // Delivered as ACTION_NDEF_DISCOVERED with one message in EXTRA_NDEF_MESSAGES.
        intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{new NdefMessage(records)});
        return intent;
    }

    private static void check(MainActivity activity, int id, boolean checked) {
        ((Switch) activity.findViewById(id)).setChecked(checked);
    }

    private static List<String> adLogs() {
        // Idling first lets ad loads and shows posted to the main looper write their logs.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> logs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ads")) {
            logs.add(item.msg);
        }
        return logs;
    }

    private static boolean adShown(List<String> logs) {
        return logs.stream().anyMatch(l -> l.startsWith("Interstitial shown"));
    }

    private long adsRows() {
        // Counts rows in the ads table. The tests below expect one row after a successful
        // remove-ads purchase and none otherwise.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("NFCDB").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            return DatabaseUtils.queryNumEntries(db, "ads");
        } finally {
            db.close();
        }
    }

    private static void tap(MainActivity activity, int fab) {
        // Opens the floating menu first, since the inner buttons are reached through it, then
        // clicks the chosen inner button and idles for its result.
        activity.findViewById(R.id.fab).performClick();
        activity.findViewById(fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchOnEmptyTableStartsWelcomeAndShowsHint() {
        MainActivity activity = launch();

        // An empty table starts WelcomeActivity and shows the hint. All eight account switches are
        // disabled, but the single-mode switch stays enabled.
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cardHintGetStarted).getVisibility());
        for (int id : SWITCHES) {
            assertFalse(activity.findViewById(id).isEnabled());
        }
        assertTrue(activity.findViewById(R.id.switchSingle).isEnabled());
    }

    @Test
    public void launchWithARowEnablesOnlyConnectedSwitchesAndStartsNoWelcome() {
        connectAll();
        Database db = new Database(app);
        db.open();
        // Twitter keeps its id but gets status 0, and its switch stays disabled: enabling follows
        // the status column, not the presence of an id.
        db.updateTwitterAccountLogStatus(0);
        db.close();

        MainActivity activity = launch();

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(View.GONE, activity.findViewById(R.id.cardHintGetStarted).getVisibility());
        assertTrue(activity.findViewById(R.id.switchFacebook).isEnabled());
        assertFalse(activity.findViewById(R.id.switchTwitter).isEnabled());
        assertTrue(activity.findViewById(R.id.switchPhone).isEnabled());
    }

    @Test
    public void launchWithoutNfcTellsTheUser() {
        // Turns off both the adapter hardware and the system feature that setUp enabled.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, false);
        launch();
        assertEquals(app.getString(R.string.toast_nfc_not_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fabTogglesTheMenuHidesTheHintAndBackClosesTheMenuFirst() {
        MainActivity activity = launch();

        // The first fab click hides the hint and shows both inner rows; the second click hides
        // them again.
        activity.findViewById(R.id.fab).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.cardHintGetStarted).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutFabAccounts).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutFabRemoveAds).getVisibility());
        activity.findViewById(R.id.fab).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.layoutFabAccounts).getVisibility());

        activity.findViewById(R.id.fab).performClick();
        // With the menu open, back only closes it; the next back finishes the activity.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.layoutFabRemoveAds).getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void accountsFabOpensTheProfiles() {
        MainActivity activity = launch();
        // Discards the welcome intent, so the next read returns the one started by the fab.
        shadowOf(activity).getNextStartedActivity();
        tap(activity, R.id.fabAccounts);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pushSendsThePickedAccountsInOrderThenTheApplicationRecord() {
        connectAll();
        MainActivity activity = launch();
        check(activity, R.id.switchFacebook, true);
        check(activity, R.id.switchSkype, true);
        check(activity, R.id.switchPhone, true);

        NdefMessage message = push(activity);

        List<String> payloads = payloads(message);
        // Unpicked accounts still fill their slot with an empty payload, so the receiver can read
        // values by position. The eight text/plain records are followed by an external-type
        // application record at index 8.
        assertEquals(List.of("alice", "", "", "", "dave", "", "", ".3071"), payloads.subList(0, 8));
        assertEquals("text/plain", message.getRecords()[0].toMimeType());
        assertEquals("com.galrovel.newfriendsconnect", payloads.get(8));
        assertEquals(NdefRecord.TNF_EXTERNAL_TYPE, message.getRecords()[8].getTnf());

        check(activity, R.id.switchSkype, false);
        // The message is built at push time from the current switches, so unchecking Skype empties
        // slot 4.
        assertEquals("", payloads(push(activity)).get(4));
    }

    @Test
    public void singleModeSendsOneUriForThePickedAccount() {
        connectAll();
        MainActivity activity = launch();
        // Single mode disables Viber and WhatsApp and pushes nothing until an account is picked.
        check(activity, R.id.switchSingle, true);

        assertFalse(activity.findViewById(R.id.switchViber).isEnabled());
        assertFalse(activity.findViewById(R.id.switchWhatsApp).isEnabled());
        assertNull(push(activity));

        Object[][] picks = {
                {R.id.switchFacebook, "https://www.facebook.com/alice"},
                {R.id.switchTwitter, "https://www.twitter.com/bob"},
                {R.id.switchInstagram, "https://www.instagram.com/carol"},
                {R.id.switchGooglePlus, "https://www.plus.google.com/1234"},
                {R.id.switchSkype, "skype:dave?chat"},
                {R.id.switchPhone, "tel:+3071"},
        };
        for (Object[] pick : picks) {
            // Each new check replaces the previous pick without unchecking it, so the message
            // holds one URI record for the latest switch. For example, the stored .3071 goes out
            // as tel:+3071.
            check(activity, (Integer) pick[0], true);
            NdefMessage message = push(activity);
            assertEquals(1, message.getRecords().length);
            assertEquals(pick[1], message.getRecords()[0].toUri().toString());
        }
        // Unchecking the current pick leaves nothing to send.
        check(activity, R.id.switchPhone, false);
        assertNull(push(activity));

        // Leaving single mode re-enables Viber, and push returns to nine records: eight values
        // plus the application record.
        check(activity, R.id.switchSingle, false);
        assertTrue(activity.findViewById(R.id.switchViber).isEnabled());
        assertEquals(9, push(activity).getRecords().length);
    }

    @Test
    public void singleModePickSurvivesAResumeWithThePhoneDisconnected() {
        connectAll();
        Database db = new Database(app);
        db.open();
        // The phone switch will be disabled after resume, yet the Facebook pick made in single
        // mode must still be the one sent.
        db.updatePhoneAccountLogStatus(0);
        db.close();
        ActivityController<MainActivity> controller = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        check(controller.get(), R.id.switchSingle, true);
        check(controller.get(), R.id.switchFacebook, true);

        controller.pause().resume();

        assertEquals("https://www.facebook.com/alice", push(controller.get()).getRecords()[0].toUri().toString());
    }

    @Test
    public void resumeKeepsAPickedIdWithPatternCharacters() {
        connectAll();
        Database db = new Database(app);
        db.open();
        // The stored Google+ id starts with a plus. After pause and resume the picked id must
        // still be sent unchanged in slot 3.
        db.updateGooglePlusAccount("+John");
        db.close();
        ActivityController<MainActivity> controller = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        check(controller.get(), R.id.switchGooglePlus, true);

        controller.pause().resume();

        assertEquals("+John", payloads(push(controller.get())).get(3));
    }

    @Test
    public void receivedMessageOpensTheReceivedScreenWithValuesByPosition() {
        connectAll();
        // Started straight from a received message, not the launcher. The values are forwarded by
        // position as extras named facebook through phone.
        MainActivity activity = start(received("alice", "", "", "", "", "", "", ".3071")).get();

        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReceivedDataActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("alice", shown.getStringExtra("facebook"));
        assertEquals(".3071", shown.getStringExtra("phone"));
        // An empty value gets no extra at all, rather than an empty one.
        assertFalse(shown.hasExtra("twitter"));
        assertFalse(shown.hasExtra("googleplus"));
        assertFalse(shown.getBooleanExtra("ads_enabled", true));
    }

    @Test
    public void receivedMessageWithOnlyEmptyValuesOpensNothing() {
        connectAll();
        ActivityController<MainActivity> controller = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

        // Delivered to the running activity through newIntent. When all eight values are empty, no
        // screen opens and a toast is shown.
        controller.newIntent(received("", "", "", "", "", "", "", ""));

        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        assertEquals(app.getString(R.string.toast_no_data_received), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void personalizedConsentShowsAnAdWithoutNpa() {
        // The consent status is set before launch so the activity sees it on start.
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.PERSONALIZED);
        launch();
        List<String> logs = adLogs();
        // The first Ads log is the load request. Personalized consent sends no npa parameter, and
        // non-personalized sends npa=1.
        assertTrue(logs.get(0).startsWith("Interstitial load"));
        assertFalse(logs.get(0).contains("npa"));
        assertTrue(adShown(logs));
    }

    @Test
    public void nonPersonalizedConsentShowsAnAdWithNpa() {
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        launch();
        List<String> logs = adLogs();
        assertTrue(logs.get(0).contains("npa=1"));
        assertTrue(adShown(logs));
    }

    @Test
    public void unknownConsentAsksWithTheFormAndTheChoiceDecides() {
        launch();
        assertTrue(adLogs().isEmpty());

        // With unknown consent nothing loads until the form is answered. Choosing item 0 leads to
        // a load without npa, so that item is the personalized choice.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        List<String> logs = adLogs();
        assertFalse(logs.get(0).contains("npa"));
        assertTrue(adShown(logs));
    }

    @Test
    public void pushCompleteRunsTheAdCheckAgain() {
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.PERSONALIZED);
        MainActivity activity = launch();
        // Drains and clears the launch ad's logs, so the assertion sees only what push completion
        // triggers.
        adLogs();
        ShadowLog.clear();

        activity.onNdefPushComplete(null);

        assertTrue(adShown(adLogs()));
    }

    @Test
    public void removeAdsWhileUnpaidIsCancelled() {
        MainActivity activity = launch();
        // Without payment the purchase flow reports cancellation and adds no ads row.
        tap(activity, R.id.fabRemoveAds);
        assertEquals(app.getString(R.string.purchace_cancelled), ShadowToast.getTextOfLatestToast());
        assertEquals(0, adsRows());
    }

    @Test
    public void boughtRemoveAdsTurnsAdsOffAndIsThenAlreadyOwned() {
        // Marking the product paid before launch lets the purchase succeed.
        BillingClient.markPaid(app, "remove_ads");
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.PERSONALIZED);
        MainActivity activity = launch();

        tap(activity, R.id.fabRemoveAds);
        assertEquals(app.getString(R.string.purchase_successful), ShadowToast.getTextOfLatestToast());
        // The purchase writes one ads row, after which a push completion loads no ad.
        assertEquals(1, adsRows());
        adLogs();
        ShadowLog.clear();
        activity.onNdefPushComplete(null);
        assertTrue(adLogs().isEmpty());

        // A second tap reports the product as already owned and adds no second row.
        tap(activity, R.id.fabRemoveAds);
        assertEquals(app.getString(R.string.purchase_already_made), ShadowToast.getTextOfLatestToast());
        assertEquals(1, adsRows());
    }

    @Test
    public void ownedRemoveAdsIsRestoredAtStartWithoutAToast() {
        BillingClient.markPaid(app, "remove_ads");
        // The first launch buys; the resets then clear the record for the second launch. That
        // launch must restore the purchase silently: no toast, no ad log and no consent dialog.
        tap(launch(), R.id.fabRemoveAds);
        ShadowToast.reset();
        ShadowLog.clear();
        ShadowDialog.reset();

        launch();

        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(adLogs().isEmpty());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void rotationKeepsTheListsAndRepeatsNeitherWelcomeNorConsent() {
        ActivityController<MainActivity> controller = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        // The first start shows one consent dialog along with the welcome screen.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // Accounts are stored after the welcome; pause and resume reloads them, so the Facebook
        // switch can then be checked.
        connectAll();
        controller.pause().resume();
        check(controller.get(), R.id.switchFacebook, true);

        // Recreating as on rotation must start no second welcome, show no second dialog and keep
        // the Facebook pick in slot 0.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("alice", payloads(push(controller.get())).get(0));
    }
}
