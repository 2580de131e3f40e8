/*
 * Lets the user manage which of the eight contact services are set up. It reuses the received-data
 * layout, relabels its header, makes every service row visible and labels each button "edit" or
 * "connect" according to flags read from the database. Clicking a button opens that service's own
 * setup activity, and onResume re-reads the flags so the labels reflect changes made there.
 */
package com.galrovel.newfriendsconnect;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Kept as fields so that checkConnectedProfiles and onClick can reach the buttons after
     * initializeAndChangeViews assigns them.
     */
    Button connectFacebook, connectTwitter, connectInstagram, connectGooglePlus, connectSkype, connectViber, connectWhatsApp, connectPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same layout as ReceivedDataActivity, so the row and button ids used below are shared
        // with that screen.
        setContentView(R.layout.activity_received_data);

        initializeAndChangeViews();
    }

    public void initializeAndChangeViews() {

        TextView textDataInfo = findViewById(R.id.textDataInfo);
        TextView textDetails = findViewById(R.id.textDetails);
        connectFacebook = findViewById(R.id.buttonViewFacebook);
        connectTwitter = findViewById(R.id.buttonViewTwitter);
        connectInstagram = findViewById(R.id.buttonViewInstagram);
        connectGooglePlus = findViewById(R.id.buttonViewGooglePlus);
        connectSkype = findViewById(R.id.buttonViewSkype);
        connectViber = findViewById(R.id.buttonViewViber);
        connectWhatsApp = findViewById(R.id.buttonViewWhatsApp);
        connectPhone = findViewById(R.id.buttonViewPhone);

        textDataInfo.setText(R.string.text_manage_profiles);
        textDetails.setText(R.string.headline_manage_profiles);

        // The buttons already exist in the inflated layout, so labelling them before their rows
        // become visible works; on a fresh launch the flags are read here and again in onResume.
        checkConnectedProfiles();

        LinearLayout receiveLayoutFacebook = findViewById(R.id.receiveLayoutFacebook);
        receiveLayoutFacebook.setVisibility(View.VISIBLE);
        LinearLayout receiveLayoutTwitter = findViewById(R.id.receiveLayoutTwitter);
        receiveLayoutTwitter.setVisibility(View.VISIBLE);
        LinearLayout receiveLayoutInstagram = findViewById(R.id.receiveLayoutInstagram);
        receiveLayoutInstagram.setVisibility(View.VISIBLE);
        LinearLayout receiveLayoutGooglePlus = findViewById(R.id.receiveLayoutGooglePlus);
        receiveLayoutGooglePlus.setVisibility(View.VISIBLE);
        LinearLayout receiveLayoutSkype = findViewById(R.id.receiveLayoutSkype);
        receiveLayoutSkype.setVisibility(View.VISIBLE);
        LinearLayout receiveLayoutViber = findViewById(R.id.receiveLayoutViber);
        receiveLayoutViber.setVisibility(View.VISIBLE);
        LinearLayout receiveLayoutWhatsApp = findViewById(R.id.receiveLayoutWhatsApp);
        receiveLayoutWhatsApp.setVisibility(View.VISIBLE);
        LinearLayout receiveLayoutPhone = findViewById(R.id.receiveLayoutPhone);
        receiveLayoutPhone.setVisibility(View.VISIBLE);

        // The activity itself is the one click listener for all eight buttons; onClick tells them
        // apart by view id.
        connectFacebook.setOnClickListener(this);
        connectTwitter.setOnClickListener(this);
        connectInstagram.setOnClickListener(this);
        connectGooglePlus.setOnClickListener(this);
        connectSkype.setOnClickListener(this);
        connectViber.setOnClickListener(this);
        connectWhatsApp.setOnClickListener(this);
        connectPhone.setOnClickListener(this);
    }

    /**
     * Reads the status rows and then labels each button. Every column is read as an int, and only
     * the value 1 counts as connected. If several rows come back, each pass overwrites the flags,
     * so the last row decides. An exception during the query is printed and swallowed, which
     * leaves all flags false, so every button then reads "connect".
     */
    public void checkConnectedProfiles() {
        boolean facebook_logged = false, twitter_logged = false, instagram_logged = false, gplus_logged = false, skype_logged = false, viber_logged = false, whatsapp_logged = false, phone_logged = false;
        try {
            Database database = new Database(SettingsActivity.this);
            database.open();

            Cursor c = database.getConnectedAccountsStatus();
            // A null or empty cursor skips the loop, and every flag keeps its false default.
            if ((c != null) && (c.getCount() != 0)) {
                if (c.moveToFirst()) {
                    do {
                        facebook_logged = c.getInt(c.getColumnIndex("facebook_logged")) == 1;
                        twitter_logged = c.getInt(c.getColumnIndex("twitter_logged")) == 1;
                        instagram_logged = c.getInt(c.getColumnIndex("instagram_logged")) == 1;
                        gplus_logged = c.getInt(c.getColumnIndex("google_plus_logged")) == 1;
                        skype_logged = c.getInt(c.getColumnIndex("skype_logged")) == 1;
                        viber_logged = c.getInt(c.getColumnIndex("viber_logged")) == 1;
                        whatsapp_logged = c.getInt(c.getColumnIndex("whatsapp_logged")) == 1;
                        phone_logged = c.getInt(c.getColumnIndex("phone_logged")) == 1;
                    } while (c.moveToNext());
                }
            }
            // This close sits outside the count check, so an empty, non-null cursor is closed as
            // well.
            if (c != null) {
                c.close();
            }
            database.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The null checks mean this method throws no NullPointerException even if it runs before
        // initializeAndChangeViews has assigned the button fields.
        if (connectFacebook != null) {
            if (facebook_logged) {
                connectFacebook.setText(R.string.edit);
            }
            else {
                connectFacebook.setText(R.string.connect);
            }
        }

        if (connectTwitter != null) {
            if (twitter_logged) {
                connectTwitter.setText(R.string.edit);
            }
            else {
                connectTwitter.setText(R.string.connect);
            }
        }

        if (connectInstagram != null) {
            if (instagram_logged) {
                connectInstagram.setText(R.string.edit);
            }
            else {
                connectInstagram.setText(R.string.connect);
            }
        }

        if (connectGooglePlus != null) {
            if (gplus_logged) {
                connectGooglePlus.setText(R.string.edit);
            }
            else {
                connectGooglePlus.setText(R.string.connect);
            }
        }

        if (connectSkype != null) {
            if (skype_logged) {
                connectSkype.setText(R.string.edit);
            }
            else {
                connectSkype.setText(R.string.connect);
            }
        }

        if (connectViber != null) {
            if (viber_logged) {
                connectViber.setText(R.string.edit);
            }
            else {
                connectViber.setText(R.string.connect);
            }
        }

        if (connectWhatsApp != null) {
            if (whatsapp_logged) {
                connectWhatsApp.setText(R.string.edit);
            }
            else {
                connectWhatsApp.setText(R.string.connect);
            }
        }

        if (connectPhone != null) {
            if (phone_logged) {
                connectPhone.setText(R.string.edit);
            }
            else {
                connectPhone.setText(R.string.connect);
            }
        }
    }

    @Override
    protected void onResume() {
        // Runs before super.onResume; returning from a setup activity re-reads the flags so the
        // labels follow any connect or edit done there.
        checkConnectedProfiles();
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Each of the eight button ids opens exactly one setup activity; a click from any other
        // view id does nothing.
        switch (v.getId()) {

            case R.id.buttonViewFacebook: startActivity(new Intent(SettingsActivity.this, FacebookActivity.class)); break;
            case R.id.buttonViewTwitter: startActivity(new Intent(SettingsActivity.this, TwitterActivity.class)); break;
            case R.id.buttonViewInstagram: startActivity(new Intent(SettingsActivity.this, InstagramActivity.class)); break;
            case R.id.buttonViewGooglePlus: startActivity(new Intent(SettingsActivity.this, GooglePlusActivity.class)); break;
            case R.id.buttonViewSkype: startActivity(new Intent(SettingsActivity.this, SkypeActivity.class)); break;
            case R.id.buttonViewViber: startActivity(new Intent(SettingsActivity.this, ViberActivity.class)); break;
            case R.id.buttonViewWhatsApp: startActivity(new Intent(SettingsActivity.this, WhatsAppActivity.class)); break;
            case R.id.buttonViewPhone: startActivity(new Intent(SettingsActivity.this, PhoneNumberActivity.class)); break;

        }
    }
}
