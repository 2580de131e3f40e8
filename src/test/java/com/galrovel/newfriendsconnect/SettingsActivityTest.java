/*
 * Seeds the app database with one Facebook account set to log status 1, then starts
 * SettingsActivity and checks all eight profile rows. Each row's layout must be visible, and its
 * button must read Edit for Facebook and Connect for the rest. Clicking a button must start that
 * profile's editor. The test then gives Twitter an account with the same status and expects its
 * label to read Edit after a pause and resume of the same activity instance.
 */
package com.galrovel.newfriendsconnect;

import android.app.Application;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void showsEveryProfileWithConnectOrEditAndOpensItsEditor() {
        Application app = RuntimeEnvironment.getApplication();
        Database db = new Database(app);
        db.open();
        db.insertFacebookAccount("alice");
        db.updateFacebookAccountLogStatus(1);
        db.close();
        // setup() drives the activity through create, start and resume, so the screen should
        // already reflect the rows written above.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();

        // Each row pairs a layout id and a button id with the activity the button should start.
        // Object[] holds both kinds, hence the casts below.
        Object[][] rows = {
                {R.id.receiveLayoutFacebook, R.id.buttonViewFacebook, FacebookActivity.class},
                {R.id.receiveLayoutTwitter, R.id.buttonViewTwitter, TwitterActivity.class},
                {R.id.receiveLayoutInstagram, R.id.buttonViewInstagram, InstagramActivity.class},
                {R.id.receiveLayoutGooglePlus, R.id.buttonViewGooglePlus, GooglePlusActivity.class},
                {R.id.receiveLayoutSkype, R.id.buttonViewSkype, SkypeActivity.class},
                {R.id.receiveLayoutViber, R.id.buttonViewViber, ViberActivity.class},
                {R.id.receiveLayoutWhatsApp, R.id.buttonViewWhatsApp, WhatsAppActivity.class},
                {R.id.receiveLayoutPhone, R.id.buttonViewPhone, PhoneNumberActivity.class},
        };
        for (Object[] row : rows) {
            assertEquals(View.VISIBLE, settings.findViewById((Integer) row[0]).getVisibility());
            Button button = settings.findViewById((Integer) row[1]);
            assertEquals(app.getString(row[2] == FacebookActivity.class ? R.string.edit : R.string.connect), button.getText().toString());
            button.performClick();
            // getNextStartedActivity removes the intent from Robolectric's queue, so each pass
            // sees only the start caused by its own click.
            assertEquals(((Class<?>) row[2]).getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }

        db.open();
        db.updateTwitterAccount("bob");
        db.updateTwitterAccountLogStatus(1);
        db.close();
        // The label is expected to change after this pause and resume, so the activity has to
        // refresh its buttons on that path and not only when it is created.
        controller.pause().resume();
        assertEquals(app.getString(R.string.edit), ((Button) settings.findViewById(R.id.buttonViewTwitter)).getText().toString());
    }
}
