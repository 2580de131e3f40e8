/*
 * Drives the account editor screens under Robolectric and checks what their save, test and help
 * buttons write to row _id 1 of the accounts table, and which snackbar, dialog or started intent
 * follows. The helper row reads that row straight from the NFCDB file, and snackbar finds the
 * newest snackbar text. open, save and store set up screens and data. Number editors store a
 * leading plus as a dot and show it back as a plus. The phone screens offer numbers already saved
 * for Viber or WhatsApp through dialogs, which offer picks up after idling the main looper.
 */
package com.galrovel.newfriendsconnect;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account editors: Facebook, Twitter, Instagram, Google+, Skype, Viber, WhatsApp, phone and email. */
@RunWith(RobolectricTestRunner.class)
public class EditorsTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** Values of row _id 1 in table accounts, or null when there is no row. */
    private String[] row(String idColumn, String statusColumn) {
        // Opens the same file path that Database uses, read-only, and closes it in finally so a
        // failed read does not leave the connection open.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("NFCDB").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Column names are concatenated into the SQL, so callers pass fixed names such as
        // twitter_id. A null result means the row was never inserted, whereas an empty id with
        // status 0 means the account was cleared.
        try (Cursor c = db.rawQuery("SELECT " + idColumn + ", " + statusColumn + " FROM accounts WHERE _id = 1", null)) {
            return c.moveToFirst() ? new String[]{c.getString(0), c.getString(1)} : null;
        } finally {
            db.close();
        }
    }

    /** Text of the snackbar shown last, after its show and any earlier one's hide have run. */
    private static String snackbar(Activity activity) {
        // Idling one second lets the snackbar's show animation and any earlier snackbar's hide
        // run, so the newest one is attached under the content view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Scans children from the last added backward, so the newest snackbar text wins when an
        // older one is still attached.
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            TextView text = content.getChildAt(i).findViewById(android.support.design.R.id.snackbar_text);
            if (text != null) {
                return text.getText().toString();
            }
        }
        return null;
    }

    private <T extends Activity> T open(Class<T> editor) {
        // setup runs create, start and resume, so the editor has already loaded any stored value
        // before the test types.
        return Robolectric.buildActivity(editor).setup().get();
    }

    private void save(Activity activity, int input, int button, String value) {
        ((EditText) activity.findViewById(input)).setText(value);
        // The click handler reads whatever text was just set, so the field must be filled before
        // the button is pressed.
        activity.findViewById(button).performClick();
    }

    @Test
    public void usernameEditorSaveBranches() {
        TwitterActivity twitter = open(TwitterActivity.class);
        int input = R.id.input_twitter_username, button = R.id.button_twitter_save_username;

        // Empty input on a never-saved account only shows the hint snackbar and inserts no row.
        save(twitter, input, button, "");
        assertEquals(app.getString(R.string.snackbar_hint_twitter), snackbar(twitter));
        assertNull(row("twitter_id", "twitter_logged"));

        // Surrounding spaces are trimmed, and the first save also sets status 1: " bob " is stored
        // as bob|1.
        save(twitter, input, button, " bob ");
        assertEquals("bob|1", String.join("|", row("twitter_id", "twitter_logged")));
        assertEquals(app.getString(R.string.snackbar_changes_successful), snackbar(twitter));

        // Saving the same text again is treated as a duplicate: the same-username snackbar appears
        // instead of a write.
        save(twitter, input, button, "bob");
        assertEquals(app.getString(R.string.snackbar_same_username), snackbar(twitter));

        save(twitter, input, button, "carol");
        assertEquals("carol|1", String.join("|", row("twitter_id", "twitter_logged")));

        // Clearing the field keeps the row but stores an empty id with status 0, which joins to
        // |0.
        save(twitter, input, button, "");
        assertEquals("|0", String.join("|", row("twitter_id", "twitter_logged")));
    }

    @Test
    public void numberEditorSaveBranchesStorePlusAsDot() {
        ViberActivity viber = open(ViberActivity.class);
        int input = R.id.input_viber_phone_number, button = R.id.button_viber_save_number;

        save(viber, input, button, "");
        assertEquals(app.getString(R.string.snackbar_hint_number), snackbar(viber));
        assertNull(row("viber_id", "viber_logged"));

        // The plus is stored as a dot: +3069 becomes .3069 with status 1.
        save(viber, input, button, "+3069");
        assertEquals(".3069|1", String.join("|", row("viber_id", "viber_logged")));

        // Typing +3069 again matches the stored .3069, so the duplicate check applies the same
        // plus-to-dot conversion.
        save(viber, input, button, "+3069");
        assertEquals(app.getString(R.string.snackbar_same_number), snackbar(viber));

        save(viber, input, button, "+4412");
        assertEquals(".4412|1", String.join("|", row("viber_id", "viber_logged")));
        // A fresh Viber screen shows the stored .4412 converted back to +4412.
        assertEquals("+4412", ((EditText) open(ViberActivity.class).findViewById(input)).getText().toString());

        save(viber, input, button, "");
        assertEquals("|0", String.join("|", row("viber_id", "viber_logged")));
    }

    @Test
    public void eachEditorSavesAndShowsTheStoredValueAgain() {
        // Each row lists the editor class, input id, save button id, column prefix, typed text and
        // expected stored id. The last two differ only for the number editors, where the plus
        // becomes a dot.
        Object[][] editors = {
                {FacebookActivity.class, R.id.input_facebook_username, R.id.button_facebook_save_username, "facebook", "alice", "alice"},
                {TwitterActivity.class, R.id.input_twitter_username, R.id.button_twitter_save_username, "twitter", "bob", "bob"},
                {InstagramActivity.class, R.id.input_instagram_username, R.id.button_instagram_save_username, "instagram", "carol", "carol"},
                {GooglePlusActivity.class, R.id.input_google_plus_id, R.id.button_google_plus_save_id, "google_plus", "1234", "1234"},
                {SkypeActivity.class, R.id.input_skype_username, R.id.button_skype_save_username, "skype", "dave", "dave"},
                {WhatsAppActivity.class, R.id.input_whatsapp_phone_number, R.id.button_whasapp_save_number, "whatsapp", "+3069", ".3069"},
                {PhoneNumberActivity.class, R.id.input_phone_number, R.id.button_phone_save_number, "phone", "+3070", ".3070"},
        };
        for (Object[] editor : editors) {
            @SuppressWarnings("unchecked") Class<? extends Activity> type = (Class<? extends Activity>) editor[0];
            int input = (Integer) editor[1];
            String account = (String) editor[3], typed = (String) editor[4];
            Activity activity = open(type);
            // Number screens offer the numbers already stored; this test types its own.
            if (ShadowDialog.getLatestDialog() != null) {
                ShadowDialog.getLatestDialog().dismiss();
            }
            save(activity, input, (Integer) editor[2], typed);
            // The account prefix is the assertion message, so a failure names the editor that
            // broke.
            assertEquals(account, editor[5] + "|1", String.join("|", row(account + "_id", account + "_logged")));
            // A second instance of the same editor must show the typed text, not the dotted stored
            // form.
            assertEquals(account, typed, ((EditText) open(type).findViewById(input)).getText().toString());
            // Clears the dialog record so the next editor's getLatestDialog sees only its own
            // offer.
            ShadowDialog.reset();
        }
    }

    @Test
    public void savingAgainComparesWithTheStoredValueAsText() {
        GooglePlusActivity googlePlus = open(GooglePlusActivity.class);
        // On a username editor +John keeps its plus, and the second save is still reported as the
        // same username.
        save(googlePlus, R.id.input_google_plus_id, R.id.button_google_plus_save_id, "+John");
        save(googlePlus, R.id.input_google_plus_id, R.id.button_google_plus_save_id, "+John");
        assertEquals(app.getString(R.string.snackbar_same_username), snackbar(googlePlus));

        WhatsAppActivity whatsApp = open(WhatsAppActivity.class);
        save(whatsApp, R.id.input_whatsapp_phone_number, R.id.button_whasapp_save_number, "+3069");
        // The stored .3069 does not equal 13069 as text, so the second number is saved rather than
        // reported as a duplicate.
        save(whatsApp, R.id.input_whatsapp_phone_number, R.id.button_whasapp_save_number, "13069");
        assertEquals("13069|1", String.join("|", row("whatsapp_id", "whatsapp_logged")));
    }

    @Test
    public void usernameTestButtonOpensAppOrWebAndHelpLinkOpensItsPage() {
        FacebookActivity facebook = open(FacebookActivity.class);
        ((EditText) facebook.findViewById(R.id.input_facebook_username)).setText("alice");

        // With no Facebook app installed, the test button opens the web profile URL.
        facebook.findViewById(R.id.button_facebook_test_username).performClick();
        assertEquals("https://www.facebook.com/alice", shadowOf(facebook).getNextStartedActivity().getDataString());

        PackageInfo app = new PackageInfo();
        app.packageName = "com.facebook.katana";
        app.versionCode = 3002850;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = app.packageName;
        shadowOf(this.app.getPackageManager()).installPackage(app);
        facebook.findViewById(R.id.button_facebook_test_username).performClick();
        assertEquals("fb://facewebmodal/f?href=https://www.facebook.com/alice",
                shadowOf(facebook).getNextStartedActivity().getDataString());

        // The help link opens a page under m.facebook.com/help.
        facebook.findViewById(R.id.link_facebook_help_username).performClick();
        assertTrue(shadowOf(facebook).getNextStartedActivity().getDataString().startsWith("https://m.facebook.com/help/"));
    }

    private static android.support.v7.app.AlertDialog offer() {
        // Idling runs posted work, so a dialog shown after create, or after a previous button, is
        // in place before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(android.support.v7.app.AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Saves Viber, WhatsApp or both, each with status 1, the way their editors do. The first
     * account is inserted, creating row _id 1. When both are given, WhatsApp is then written as an
     * update of that same row.
     */
    private void store(String viber, String whatsApp) {
        Database db = new Database(app);
        db.open();
        if (viber != null) {
            db.insertViberAccount(viber);
            db.updateViberAccountLogStatus(1);
        } else {
            db.insertWhatsAppAccount(whatsApp);
            db.updateWhatsAppAccountLogStatus(1);
        }
        if (viber != null && whatsApp != null) {
            db.updateWhatsAppAccount(whatsApp);
            db.updateWhatsAppAccountLogStatus(1);
        }
        db.close();
    }

    @Test
    public void phoneScreenOffersViberThenWhatsAppOnceAndYesSaves() {
        // Viber is stored as .3069 and WhatsApp as 555.
        store(".3069", "555");

        open(PhoneNumberActivity.class);
        android.support.v7.app.AlertDialog dialog = offer();
        // The Viber offer comes first and shows the stored dot as a plus.
        assertEquals(app.getString(R.string.snackbar_detected_viber) + "+3069", message(dialog));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        dialog = offer();
        // Declining Viber leads to the WhatsApp offer.
        assertEquals(app.getString(R.string.snackbar_detected_whats_app) + "555", message(dialog));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // After both are declined no new dialog appears. The row exists because of Viber, but
        // phone_id stays null.
        assertEquals(dialog, offer());
        assertNull(row("phone_id", "phone_logged")[0]);

        // A new phone screen makes the offers again. Declining Viber and accepting WhatsApp stores
        // 555 with status 1 and fills the field.
        PhoneNumberActivity phone = open(PhoneNumberActivity.class);
        offer().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        offer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("555|1", String.join("|", row("phone_id", "phone_logged")));
        assertEquals("555", ((EditText) phone.findViewById(R.id.input_phone_number)).getText().toString());
    }

    @Test
    public void declinedOfferWithNoPhoneNumberStoredEndsTheOffer() {
        // With only Viber stored, declining on the WhatsApp screen leaves the field empty, writes
        // no WhatsApp id and keeps the screen open.
        store(".3069", null);
        WhatsAppActivity whatsApp = open(WhatsAppActivity.class);
        offer().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", ((EditText) whatsApp.findViewById(R.id.input_whatsapp_phone_number)).getText().toString());
        assertNull(row("whatsapp_id", "whatsapp_logged")[0]);
        assertTrue(!whatsApp.isFinishing());

        // Deleting the file gives the second half an empty database, so the mirror case starts
        // with only WhatsApp stored.
        app.deleteDatabase("NFCDB");
        store(null, "555");
        ViberActivity viber = open(ViberActivity.class);
        offer().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", ((EditText) viber.findViewById(R.id.input_viber_phone_number)).getText().toString());
        assertNull(row("viber_id", "viber_logged")[0]);
        assertTrue(!viber.isFinishing());
    }

    @Test
    public void emailSavesInTheGooglePlusColumns() {
        // The email editor writes into google_plus_id and google_plus_logged, so the same save
        // branches are checked against those columns.
        EmailActivity email = Robolectric.buildActivity(EmailActivity.class, new Intent(app, EmailActivity.class)).setup().get();
        int input = R.id.input_email, button = R.id.button_email_save_id;

        save(email, input, button, "");
        // Empty input shows the email hint and writes no row.
        assertEquals(app.getString(R.string.snackbar_hint_email), snackbar(email));
        assertNull(row("google_plus_id", "google_plus_logged"));

        save(email, input, button, "a@example.com");
        assertEquals("a@example.com|1", String.join("|", row("google_plus_id", "google_plus_logged")));

        save(email, input, button, "a@example.com");
        // A repeated address is reported with the same-username snackbar.
        assertEquals(app.getString(R.string.snackbar_same_username), snackbar(email));

        save(email, input, button, "b@example.com");
        assertEquals("b@example.com|1", String.join("|", row("google_plus_id", "google_plus_logged")));
        assertEquals("b@example.com", ((EditText) open(EmailActivity.class).findViewById(input)).getText().toString());

        save(email, input, button, "");
        assertEquals("|0", String.join("|", row("google_plus_id", "google_plus_logged")));
    }
}
