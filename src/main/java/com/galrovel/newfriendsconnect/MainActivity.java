/*
 * Builds the list of the user's connected account IDs, beams it to a nearby device over Android
 * Beam, and forwards account IDs received the same way to ReceivedDataActivity.
 * checkConnectedProfiles and getAccountsID read the connected flags and IDs from Database into
 * fields, and they must run before manageMessage, which reads both to fill the eight-slot
 * messagesToSendArray and wire the switches; onCreate and every onResume repeat that order. When a
 * peer is in range, createNdefMessage turns the array, or singleMessage in single mode, into an
 * NDEF message. Incoming messages pass through handleNfcIntent and showReceivedData. Interstitial
 * ads depend on the consent status and on the shared noAds flag, which the billing callbacks set
 * once "remove_ads" is owned.
 */
package com.galrovel.newfriendsconnect;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements both Beam callbacks: createNdefMessage builds the payload again each time a peer
 * comes into range, and onNdefPushComplete runs after a push succeeds, which is the point where an
 * ad may be shown.
 */
public class MainActivity extends AppCompatActivity implements NfcAdapter.OnNdefPushCompleteCallback, NfcAdapter.CreateNdefMessageCallback {

    /**
     * fabSettings toggles the two sub-buttons, whose LinearLayouts are scaled in and out together
     * with them.
     */
    private FloatingActionButton fabSettings, fabAccounts, fabRemoveAds;
    private LinearLayout layoutFabAccounts, layoutFabRemoveAds;
    /**
     * True while the sub-menu is open; only openSubMenusFab and closeSubMenusFab change it, and
     * onBackPressed reads it to decide whether back closes the menu or leaves the activity.
     */
    private boolean fabExpanded = false;

    /**
     * personalizedAds becomes true when consent allows personalized ads and is passed on as the
     * "ads" extra. rotated is true whenever the activity is recreated from saved state, because
     * onSaveInstanceState always stores true, so any recreation skips the first-run check and the
     * consent request. firstStart marks a run that found the accounts table empty.
     */
    private boolean personalizedAds = false, rotated = false, firstStart = false;

    /**
     * Hint card, made visible only on a first start and hidden by the first tap on fabSettings.
     */
    CardView cardHintFab;

    //Consent Form
    private ConsentForm form;

    //These is the message we will send, as well as the previous message received
    private ArrayList<String> messagesToSendArray = new ArrayList<>();
    /**
     * Payloads of the last received Beam message in record order, without the application record;
     * showReceivedData maps position 0 to 7 onto the same account order as messagesToSendArray.
     */
    private ArrayList<String> messagesReceivedArray = new ArrayList<>();

    //This will determine if the switches will be enabled and if a social IDs/Phone number will be included in sending message
    //Social Media
    boolean facebookEnabled = false;
    /**
     * Each ...Enabled flag is rewritten by checkConnectedProfiles from the matching *_logged
     * column: 1 gives true and any other value gives false. A false flag disables that switch and
     * forces its slot to an empty string.
     */
    boolean twitterEnabled = false;
    boolean instagramEnabled = false;
    boolean googlePlusEnabled = false;
    //VOIP accounts
    boolean skypeEnabled = false;
    boolean viberEnabled = false;
    boolean whatsAppEnabled = false;
    //Other
    boolean phoneEnabled = false;

    /**
     * Mirrors the swSingle switch; when true, createNdefMessage sends only singleMessage as a URI
     * record instead of the eight-slot array.
     */
    boolean singleEnabled = false;

    //Are Ads enabled or no
    boolean noAds = false;

    //Social IDs
    String facebookId = null;
    /**
     * The ID fields are filled by getAccountsID from the last cursor row; when the cursor has no
     * rows they keep their previous values, which start as null.
     */
    String twitterId = null;
    String instagramId = null;
    String googlePlusId = null;
    String skypeId = null;
    String viberId = null;
    String whatsAppId = null;
    //Phone Number
    String phoneId = null;

    //Carries the single direct message
    String singleMessage = null;

    /**
     * Replaced by a new client on every checkAndPurchase call; queryPurchases and
     * launchBillingFlow use whichever client was built most recently.
     */
    BillingClient mBillingClient; //Billing Client

    /**
     * Flags and IDs are loaded before manageMessage because manageMessage reads both to fill the
     * send array and enable the switches. checkAndPurchase(false) only queries existing purchases,
     * so noAds is restored asynchronously once the billing connection completes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //Gets Connected Social Medias status (if on/off)
        checkConnectedProfiles();
        //Gets the real Facebook ID, Twitter Username etc, if necessary
        getAccountsID();
        // On a fresh instance the send array is empty here, so manageMessage builds all eight
        // slots from scratch.
        manageMessage();
        // Passing false makes the billing setup callback call queryPurchases instead of opening a
        // purchase flow.
        checkAndPurchase(false);

        //Check if device supports NFC
        NfcAdapter mAdapter = NfcAdapter.getDefaultAdapter(this);
        // With an adapter present, the system calls createNdefMessage when devices touch and
        // onNdefPushComplete after delivery. Without NFC the activity still runs; it only shows a
        // toast.
        if (mAdapter != null) {
            //Set the callback functions defined in this class to our NFC adapter
            mAdapter.setNdefPushMessageCallback(this, this);
            mAdapter.setOnNdefPushCompleteCallback(this, this);
        }
        else {
            //If device doesn't support NFC tell the user with a Toast
            Toast.makeText(this, R.string.toast_nfc_not_available, Toast.LENGTH_SHORT).show();
        }

        //Check if activity is rotated
        if (savedInstanceState != null) {
            // Read here as well as in onRestoreInstanceState because onCreate runs before
            // onRestoreInstanceState, and the branch below needs the value now.
            rotated = savedInstanceState.getBoolean("rotation");
        }

        // Looked up before the first-run branch, which may make the card visible.
        cardHintFab = findViewById(R.id.cardHintGetStarted);

        //Only when the activity was not recreated after a rotation
        if (!rotated) {
            //Load Data from database
            Database dbConnection = new Database(this);
            // The connection is opened only for the emptiness check and closed right away.
            dbConnection.open();

            // An empty accounts table is treated as a first start: no profile has been connected
            // yet.
            boolean accountsEmpty = dbConnection.checkDatabaseEmpty("accounts"); //Returns true if database is empty
            dbConnection.close();

            //If database is empty then show the Welcome activity, or an alert if android version < 21
            //Or get consent of user to show personalize or generic ads
            if (accountsEmpty) {
                // Below API 21 a plain dialog replaces WelcomeActivity. The OK handler is empty,
                // so pressing it only dismisses the dialog, and setCancelable(false) leaves that
                // button as the only way out.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.text_welcome_main)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                    builder.setCancelable(false);
                    builder.create().show();
                } else {
                    // From API 21 up, the welcome screen opens on top of this activity.
                    Intent welcome = new Intent(this, WelcomeActivity.class);
                    startActivity(welcome);
                }

                // Set only on this branch, so the fabSettings click hides the hint card only on a
                // first start.
                firstStart = true;

                // Stays visible until the first tap on fabSettings.
                cardHintFab.setVisibility(View.VISIBLE);

            }

            //Check the user's consent before showing ads
            checkForConsent();
        }

        //Find the fab buttons and their layouts
        fabSettings = findViewById(R.id.fab);
        // The sub-buttons and their layouts must be found before the click listeners below use
        // them.
        fabAccounts = findViewById(R.id.fabAccounts);
        fabRemoveAds = findViewById(R.id.fabRemoveAds);
        layoutFabAccounts = findViewById(R.id.layoutFabAccounts);
        layoutFabRemoveAds = findViewById(R.id.layoutFabRemoveAds);

        //When fabSettings is clicked run this
        fabSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Hides the hint once the user finds the menu; on later taps it is already GONE,
                // so setting it again changes nothing.
                if (firstStart) {
                    cardHintFab.setVisibility(View.GONE);
                }

                // Toggles on the current fabExpanded value; each helper flips the flag when it
                // finishes.
                if (fabExpanded){
                    closeSubMenusFab();
                } else {
                    openSubMenusFab();
                }
            }
        });

        //When fabAccounts is clicked start the Settings activity
        fabAccounts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // When SettingsActivity closes, onResume reloads flags and IDs, so account changes
                // reach the switches and the send array.
                Intent settings = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(settings);
            }
        });

        fabRemoveAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passing true makes checkAndPurchase open the purchase flow for "remove_ads" once
                // the new billing client connects.
                checkAndPurchase(true);
            }
        });
    }

    //Close the opened layouts with a cool animation
    private void closeSubMenusFab(){

        // Collapse mirrors openSubMenusFab: the main button turns to the horizontal icon, both
        // layouts scale from 1 to 0 anchored at their right edge, then they and their buttons are
        // hidden and fabExpanded is cleared.
        fabSettings.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fab_rotation_horizontal));
        fabSettings.setImageResource(R.drawable.ic_more_horiz);
        scaleView(layoutFabAccounts, 1f, 0f, 1f, 0f, 1f);
        scaleView(layoutFabRemoveAds, 1f, 0f, 1f, 0f, 1f);
        layoutFabAccounts.setVisibility(View.GONE);
        layoutFabRemoveAds.setVisibility(View.GONE);
        fabAccounts.hide();
        fabRemoveAds.hide();
        fabExpanded = false;
    }

    //Show the closed layouts with a cool animation
    private void openSubMenusFab(){

        // The layouts are made VISIBLE before scaleView runs so that the 0-to-1 grow animation is
        // drawn; a GONE view would not show it.
        fabSettings.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fab_rotation_vertical));
        fabSettings.setImageResource(R.drawable.ic_more_vert);
        layoutFabAccounts.setVisibility(View.VISIBLE);
        layoutFabRemoveAds.setVisibility(View.VISIBLE);
        fabAccounts.show();
        fabRemoveAds.show();
        scaleView(layoutFabAccounts, 0f, 1f, 0f, 1f, 1f);
        scaleView(layoutFabRemoveAds, 0f, 1f, 0f, 1f, 1f);
        fabExpanded = true;
    }

    //Called from openSubMenusFab() & closeSubMenusFab() to set the animation
    public void scaleView(View v, float startScaleX, float endScaleX, float startScaleY, float endScaleY, float pivotXValue) {
        // Pivots are fractions of the view's own size: pivotXValue 1f anchors the scale at the
        // right edge and the Y pivot sits at mid-height. For example, scaling X and Y from 0 to 1
        // with pivotXValue 1f grows the view leftward and outward from its right-middle point.
        Animation anim = new ScaleAnimation(
                startScaleX, endScaleX,  // Start and end values for the X axis scaling
                startScaleY, endScaleY,  // Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, pivotXValue, // Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, 0.5f); // Pivot point of Y scaling
        anim.setFillAfter(true); // Needed to keep the result of the animation
        // Duration is in milliseconds.
        anim.setDuration(300);
        v.startAnimation(anim);
    }

    //Manage the accounts cards and what data must be sent
    public void manageMessage() {

        //Finds all the switches
        final Switch swFacebook = findViewById(R.id.switchFacebook);
        // The switch references are final so the listeners below can uncheck sibling switches.
        // manageMessage runs from onCreate and from every onResume, so it rebuilds or reconciles
        // the array each time and replaces each switch's listener; setOnCheckedChangeListener
        // keeps only one listener per switch.
        final Switch swTwitter = findViewById(R.id.switchTwitter);
        final Switch swInstagram = findViewById(R.id.switchInstagram);
        final Switch swGooglePlus = findViewById(R.id.switchGooglePlus);
        final Switch swSkype = findViewById(R.id.switchSkype);
        final Switch swViber = findViewById(R.id.switchViber);
        final Switch swWhatsApp = findViewById(R.id.switchWhatsApp);
        final Switch swPhone = findViewById(R.id.switchPhone);
        // Not final because swSingle is only used at this level, never from inside a listener.
        Switch swSingle = findViewById(R.id.switchSingle); //Direct message Switch

        //If Array is empty (when app is first created) -> build an empty array
        if (messagesToSendArray.isEmpty()) {

            //Setup an array with some data
            for (int i = 0; i <= 7; i++) {
                // First fill: the loop appends one entry per pass, so add(i, ...) places each
                // value at index i. A slot gets its ID only when the account is enabled and its
                // switch is checked; otherwise it gets "". For example, with twitterEnabled true
                // and swTwitter checked, index 1 is twitterId and the other unchecked slots are
                // "".
                switch (i) {
                    case 0: //Facebook
                        if (facebookEnabled) {
                            if (swFacebook.isChecked()) {
                                messagesToSendArray.add(i, facebookId);
                            } else messagesToSendArray.add(i, "");
                        } else messagesToSendArray.add(i, "");
                        break;
                    case 1: //Twitter
                        if (twitterEnabled) {
                            if (swTwitter.isChecked()) {
                                messagesToSendArray.add(i, twitterId);
                            } else messagesToSendArray.add(i, "");
                        } else messagesToSendArray.add(i, "");
                        break;
                    case 2: //Instagram
                        if (instagramEnabled) {
                            if (swInstagram.isChecked()) {
                                messagesToSendArray.add(i, instagramId);
                            } else messagesToSendArray.add(i, "");
                        } else messagesToSendArray.add(i, "");
                        break;
                    case 3: //Google Plus
                        if (googlePlusEnabled) {
                            if (swGooglePlus.isChecked()) {
                                messagesToSendArray.add(i, googlePlusId);
                            } else messagesToSendArray.add(i, "");
                        } else messagesToSendArray.add(i, "");
                        break;
                    case 4: //Skype
                        if (skypeEnabled) {
                            if (swSkype.isChecked()) {
                                messagesToSendArray.add(i, skypeId);
                            } else messagesToSendArray.add(i, "");
                        } else messagesToSendArray.add(i, "");
                        break;
                    case 5: //Viber
                        if (viberEnabled) {
                            if (swViber.isChecked()) {
                                messagesToSendArray.add(i, viberId);
                            } else messagesToSendArray.add(i, "");
                        } else messagesToSendArray.add(i, "");
                        break;
                    case 6: //WhatsApp
                        if (whatsAppEnabled) {
                            if (swWhatsApp.isChecked()) {
                                messagesToSendArray.add(i, whatsAppId);
                            } else messagesToSendArray.add(i, "");
                        } else messagesToSendArray.add(i, "");
                        break;
                    case 7: //Phone number
                        if (phoneEnabled) {
                            if (swPhone.isChecked()) {
                                messagesToSendArray.add(i, phoneId);
                            } else messagesToSendArray.add(i, "");
                        } else messagesToSendArray.add(i, "");
                        break;
                }
            }

            //Or if array not empty (when app is resumed) then compare it with saved ArrayList from savedInstanceState
        } else {

            //Load Array with new info
            for (int i = 0; i <= 7; i++) {
                // The array already holds eight slots, built earlier by this method or restored
                // from the saved bundle, so values are overwritten with set. A slot whose switch
                // is checked is replaced only when the stored ID differs from the current field,
                // and any slot that is unchecked or disabled becomes "".
                switch (i) {
                    case 0: //Facebook
                        if (facebookEnabled) {
                            if (swFacebook.isChecked()) {
                                //If Array isn't empty, and facebookId not equals with previous facebookId
                                if (!facebookId.equals(messagesToSendArray.get(i))) {
                                    messagesToSendArray.set(i, facebookId);
                                }
                            } else messagesToSendArray.set(i, ""); //Not checked
                        } else messagesToSendArray.set(i, ""); //Not enabled
                        break;
                    case 1: //Twitter
                        if (twitterEnabled) {
                            if (swTwitter.isChecked()) {
                                if (!twitterId.equals(messagesToSendArray.get(i))) {
                                    messagesToSendArray.set(i, twitterId);
                                }
                            } else messagesToSendArray.set(i, "");
                        } else messagesToSendArray.set(i, "");
                        break;
                    case 2: //Instagram
                        if (instagramEnabled) {
                            if (swInstagram.isChecked()) {
                                if (!instagramId.equals(messagesToSendArray.get(i))) {
                                    messagesToSendArray.set(i, instagramId);
                                }
                            } else messagesToSendArray.set(i, "");
                        } else messagesToSendArray.set(i, "");
                        break;
                    case 3: //Google Plus
                        if (googlePlusEnabled) {
                            if (swGooglePlus.isChecked()) {
                                if (!googlePlusId.equals(messagesToSendArray.get(i))) {
                                    messagesToSendArray.set(i, googlePlusId);
                                }
                            } else messagesToSendArray.set(i, "");
                        } else messagesToSendArray.set(i, "");
                        break;
                    case 4: //Skype
                        if (skypeEnabled) {
                            if (swSkype.isChecked()) {
                                //If Array isn't empty, and skypeId not equals with previous skypeId
                                if (!skypeId.equals(messagesToSendArray.get(i))) {
                                    messagesToSendArray.set(i, skypeId);
                                }
                            } else messagesToSendArray.set(i, ""); //Not checked
                        } else messagesToSendArray.set(i, ""); //Not enabled
                        break;
                    case 5: //Viber
                        if (viberEnabled) {
                            if (swViber.isChecked()) {
                                //If Array isn't empty, and viberId not equals with previous viberId
                                if (!viberId.equals(messagesToSendArray.get(i))) {
                                    messagesToSendArray.set(i, viberId);
                                }
                            } else messagesToSendArray.set(i, ""); //Not checked
                        } else messagesToSendArray.set(i, ""); //Not enabled
                        break;
                    case 6: //WhatsApp
                        if (whatsAppEnabled) {
                            if (swWhatsApp.isChecked()) {
                                //If Array isn't empty, and whatsAppId not equals with previous whatsAppId
                                if (!whatsAppId.equals(messagesToSendArray.get(i))) {
                                    messagesToSendArray.set(i, whatsAppId);
                                }
                            } else messagesToSendArray.set(i, ""); //Not checked
                        } else messagesToSendArray.set(i, ""); //Not enabled
                        break;
                    case 7: //Phone number
                        if (phoneEnabled) {
                            if (swPhone.isChecked()) {
                                //If Array isn't empty, and phoneId not equals with previous phoneId
                                if (!phoneId.equals(messagesToSendArray.get(i))) {
                                    messagesToSendArray.set(i, phoneId);
                                }
                            } else messagesToSendArray.set(i, ""); //Not checked
                        } else messagesToSendArray.set(i, ""); //Not enabled
                        break;
                }
            }
        }

        // Toggling single mode always resets singleMessage so that a URI built before the toggle
        // is never beamed. Turning it on unchecks all eight switches; each unchecking fires that
        // switch's listener, which blanks its slot. It also disables the WhatsApp and Viber
        // switches, whose listeners never build a singleMessage.
        swSingle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                //Whether a single direct message will be sent
                singleEnabled = b;

                if (singleEnabled) {
                    singleMessage = null;
                    swWhatsApp.setEnabled(false);
                    swViber.setEnabled(false);
                    swFacebook.setChecked(false);
                    swTwitter.setChecked(false);
                    swInstagram.setChecked(false);
                    swGooglePlus.setChecked(false);
                    swSkype.setChecked(false);
                    swViber.setChecked(false);
                    swWhatsApp.setChecked(false);
                    swPhone.setChecked(false);

                } else {
                    // Turning single mode off re-enables the switches only for connected accounts;
                    // switch checks are not restored, so the user selects accounts again.
                    singleMessage = null;
                    if (whatsAppEnabled) swWhatsApp.setEnabled(true);
                    if (viberEnabled) swViber.setEnabled(true);
                    if (skypeEnabled) swSkype.setEnabled(true);

                }
            }



        });

        //Manage what happens to the 8 switches

        if (facebookEnabled) {
            // Listener for slot 0, the first slot. Checking the switch writes the ID into the
            // slot, even in single mode; unchecking writes "" and drops any pending singleMessage.
            swFacebook.setEnabled(true);

            swFacebook.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                    if (b) {
                        //If a change happens then find which to change in array (normally facebook at index 0)
                        //And change the with facebookId

                        if (singleEnabled) {
                            swTwitter.setChecked(false);
                            swInstagram.setChecked(false);
                            swGooglePlus.setChecked(false);
                            swPhone.setChecked(false);
                            swSkype.setChecked(false);
                            singleMessage = "https://www.facebook.com/" + facebookId;
                        }

                        // Written in both modes, so leaving single mode later still finds this ID
                        // in slot 0.
                        messagesToSendArray.set(0, facebookId);
                    } else {
                        //If a change happens then find which to change in array (normally facebook at index 0)
                        //And change the with empty input.
                        if (!messagesToSendArray.isEmpty()) {
                            // The size check guards get(0) before the array has been filled.
                            if (messagesToSendArray.get(0) != null)
                                messagesToSendArray.set(0, "");
                        }
                        // Cleared no matter which switch built the URI, so unchecking any
                        // single-capable switch leaves nothing to send in single mode until
                        // another is checked.
                        if (singleMessage != null)
                            singleMessage = null;
                    }
                }
            });
        } else {
            // A disconnected account gets no listener and its slot is blanked, so a restored array
            // cannot beam its old ID.
            swFacebook.setEnabled(false);
            swFacebook.setOnCheckedChangeListener(null);
            if (!messagesToSendArray.isEmpty()) {
                if (messagesToSendArray.get(0) != null)
                    messagesToSendArray.set(0, "");
            }
        }

        if (twitterEnabled) {
            swTwitter.setEnabled(true);

            // Same pattern for slot 1: the ID on check and "" on uncheck, with a profile URL built
            // in single mode.
            swTwitter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                    if (b) {
                        //If a change happens then find which to change in array (normally twitter at index 1)
                        //And change the with twitterId

                        if (singleEnabled) {
                            // Sibling switches are unchecked first, as in the facebook listener,
                            // so their listeners cannot null the URI assigned next.
                            swFacebook.setChecked(false);
                            swInstagram.setChecked(false);
                            swGooglePlus.setChecked(false);
                            swPhone.setChecked(false);
                            swSkype.setChecked(false);
                            singleMessage = "https://www.twitter.com/" + twitterId;
                        }

                        // Slot 1 keeps the ID in both modes.
                        messagesToSendArray.set(1, twitterId);
                    } else {
                        //If a change happens then find which to change in array (normally twitter at index 1)
                        //And change the with empty input.
                        if (!messagesToSendArray.isEmpty()) {
                            if (messagesToSendArray.get(1) != null)
                                messagesToSendArray.set(1, "");
                        }

                        if (singleMessage != null)
                            singleMessage = null;
                    }
                }
            });
        } else {
            // A disconnected account has its switch disabled, its listener removed and slot 1
            // blanked.
            swTwitter.setEnabled(false);
            swTwitter.setOnCheckedChangeListener(null);
            if (!messagesToSendArray.isEmpty()) {
                if (messagesToSendArray.get(1) != null)
                    messagesToSendArray.set(1, "");
            }
        }

        if (instagramEnabled) {
            swInstagram.setEnabled(true);

            // Same pattern for slot 2.
            swInstagram.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                    if (b) {
                        //If a change happens then find which to change in array (normally instagram at index 2)
                        //And change the with instagramId

                        if (singleEnabled) {
                            swTwitter.setChecked(false);
                            swFacebook.setChecked(false);
                            swGooglePlus.setChecked(false);
                            swPhone.setChecked(false);
                            swSkype.setChecked(false);
                            // The URI is assigned after the siblings are unchecked so their false
                            // branches cannot clear it.
                            singleMessage = "https://www.instagram.com/" + instagramId;
                        }

                        messagesToSendArray.set(2, instagramId);
                    } else {
                        //If a change happens then find which to change in array (normally instagram at index 2)
                        //And change the with empty input.
                        if (!messagesToSendArray.isEmpty()) {
                            if (messagesToSendArray.get(2) != null)
                                messagesToSendArray.set(2, "");
                        }
                        if (singleMessage != null)
                            singleMessage = null;
                    }
                }
            });
        } else {
            // A disconnected account gives a disabled switch and an empty slot 2.
            swInstagram.setEnabled(false);
            swInstagram.setOnCheckedChangeListener(null);
            if (!messagesToSendArray.isEmpty()) {
                if (messagesToSendArray.get(2) != null)
                    messagesToSendArray.set(2, "");
            }
        }

        if (googlePlusEnabled) {
            swGooglePlus.setEnabled(true);

            // Same pattern for slot 3.
            swGooglePlus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                    if (b) {
                        //If a change happens then find which to change in array (normally googlePlus at index 3)
                        //And change the with googlePlusId

                        if (singleEnabled) {
                            swTwitter.setChecked(false);
                            swInstagram.setChecked(false);
                            swFacebook.setChecked(false);
                            swPhone.setChecked(false);
                            swSkype.setChecked(false);
                            // Built after the sibling unchecks, like the other single URIs.
                            singleMessage = "https://www.plus.google.com/" + googlePlusId;
                        }

                        messagesToSendArray.set(3, googlePlusId);
                    } else {
                        //If a change happens then find which to change in array (normally googlePlus at index 3)
                        //And change the with empty input.
                        if (!messagesToSendArray.isEmpty()) {
                            if (messagesToSendArray.get(3) != null)
                                messagesToSendArray.set(3, "");
                        }
                        if (singleMessage != null)
                            singleMessage = null;
                    }
                }
            });
        } else {
            // A disconnected account gives a disabled switch and an empty slot 3.
            swGooglePlus.setEnabled(false);
            swGooglePlus.setOnCheckedChangeListener(null);
            if (!messagesToSendArray.isEmpty()) {
                if (messagesToSendArray.get(3) != null)
                    messagesToSendArray.set(3, "");
            }
        }

        if (skypeEnabled) {
            swSkype.setEnabled(true);

            // Same pattern for slot 4, except the single-mode message is a skype: URI rather than
            // a web link.
            swSkype.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                    if (b) {
                        //If a change happens then find which to change in array (normally skype at index 4)
                        //And change the with skypeId

                        if (singleEnabled) {
                            swTwitter.setChecked(false);
                            swInstagram.setChecked(false);
                            swFacebook.setChecked(false);
                            swGooglePlus.setChecked(false);
                            swPhone.setChecked(false);
                            // For example, an ID of "abc" gives "skype:abc?chat".
                            singleMessage = "skype:" + skypeId + "?chat";
                        }

                        messagesToSendArray.set(4, skypeId);
                    } else {
                        //If a change happens then find which to change in array (normally skype at index 4)
                        //And change the with empty input.
                        if (!messagesToSendArray.isEmpty()) {
                            if (messagesToSendArray.get(4) != null)
                                messagesToSendArray.set(4, "");
                        }

                        if (singleMessage != null)
                            singleMessage = null;
                    }
                }
            });
        } else {
            // A disconnected account gives a disabled switch and an empty slot 4.
            swSkype.setEnabled(false);
            swSkype.setOnCheckedChangeListener(null);
            if (!messagesToSendArray.isEmpty()) {
                if (messagesToSendArray.get(4) != null)
                    messagesToSendArray.set(4, "");
            }
        }

        if (viberEnabled) {

            // In single mode the Viber switch is left as swSingle's listener set it, disabled and
            // without a new listener, because no single URI exists for it.
            if (!singleEnabled) {
                swViber.setEnabled(true);

                swViber.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                        // The Viber listener only updates slot 5; it never touches singleMessage.
                        if (b) {
                            //If a change happens then find which to change in array (normally viber at index 5)
                            //And change the with viberId
                            messagesToSendArray.set(5, viberId);
                        } else {
                            //If a change happens then find which to change in array (normally viber at index 5)
                            //And change the with empty input.
                            if (!messagesToSendArray.isEmpty()) {
                                if (messagesToSendArray.get(5) != null)
                                    messagesToSendArray.set(5, "");
                            }
                        }
                    }
                });
            }
        } else {
            // A disconnected account gives a disabled switch and an empty slot 5, whether or not
            // single mode is on.
            swViber.setEnabled(false);
            swViber.setOnCheckedChangeListener(null);
            if (!messagesToSendArray.isEmpty()) {
                if (messagesToSendArray.get(5) != null)
                    messagesToSendArray.set(5, "");
            }
        }

        if (whatsAppEnabled) {

            // As with Viber, the WhatsApp switch is wired only outside single mode because it has
            // no single URI form.
            if (!singleEnabled) {
                swWhatsApp.setEnabled(true);

                swWhatsApp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                        // Only slot 6 changes; singleMessage is left alone.
                        if (b) {
                            //If a change happens then find which to change in array (normally whatsApp at index 6)
                            //And change the with whatsAppId
                            messagesToSendArray.set(6, whatsAppId);
                        } else {
                            //If a change happens then find which to change in array (normally whatsApp at index 6)
                            //And change the with empty input.
                            if (!messagesToSendArray.isEmpty()) {
                                if (messagesToSendArray.get(6) != null)
                                    messagesToSendArray.set(6, "");
                            }
                        }
                    }
                });
            }
        } else {
            // A disconnected account gives a disabled switch and an empty slot 6.
            swWhatsApp.setEnabled(false);
            swWhatsApp.setOnCheckedChangeListener(null);
            if (!messagesToSendArray.isEmpty()) {
                if (messagesToSendArray.get(6) != null)
                    messagesToSendArray.set(6, "");
            }
        }

        if (phoneEnabled) {
            swPhone.setEnabled(true);

            // Same pattern for slot 7, with a tel: URI in single mode.
            swPhone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                    if (b) {
                        //If a change happens then find which to change in array (normally phone at index 7)
                        //And change the with phoneId

                        if (singleEnabled) {
                            swTwitter.setChecked(false);
                            swInstagram.setChecked(false);
                            swFacebook.setChecked(false);
                            swGooglePlus.setChecked(false);
                            swSkype.setChecked(false);
                            // Every "." in the stored number becomes "+" before the tel: URI is
                            // built; for example, "44.7700" gives "tel:44+7700". A number without
                            // dots is used unchanged.
                            if (phoneId.contains(".")) {
                                String dialNumber = phoneId.replace(".", "+");
                                singleMessage = "tel:" + dialNumber;
                            } else singleMessage = "tel:" + phoneId;
                        }

                        // The raw phoneId, dots included, goes into slot 7; only the single-mode
                        // URI is rewritten.
                        messagesToSendArray.set(7, phoneId);
                    } else {
                        //If a change happens then find which to change in array (normally phone at index 7)
                        //And change the with empty input.
                        if (!messagesToSendArray.isEmpty()) {
                            if (messagesToSendArray.get(7) != null)
                                messagesToSendArray.set(7, "");
                        }
                        if (singleMessage != null)
                            singleMessage = null;
                    }
                }
            });

        } else {
            // A disconnected phone gives a disabled switch and an empty slot 7.
            swPhone.setEnabled(false);
            swPhone.setOnCheckedChangeListener(null);
            if (!messagesToSendArray.isEmpty()) {
                if (messagesToSendArray.get(7) != null)
                    messagesToSendArray.set(7, "");
            }
            // A disconnected phone clears a pending single URI only if the phone built it.
            if (singleMessage != null && singleMessage.startsWith("tel:"))
                singleMessage = null;
        }
    }

    /**
     * Reads the connected status of all eight accounts and sets the ...Enabled fields. If the
     * query throws, the stack trace is printed and the flags keep their earlier values.
     */
    public void checkConnectedProfiles() { //Checks if an account is connected or not

        int facebookLogged, twitterLogged, instagramLogged, googlePlusLogged,
                skypeLogged, viberLogged, whatsAppLogged, phoneLogged;

        try {
            //Load Data from database
            Database dbConnection = new Database(this);
            dbConnection.open();

            //Get status of all connected profiles
            Cursor connectedCards = dbConnection.getConnectedAccountsStatus(); //Returns cursor with all data

            // moveToFirst must succeed before any getInt. The do-while reads every row, but each
            // pass overwrites the locals, so the last row decides the flags.
            if (connectedCards != null && connectedCards.getCount() != 0 && connectedCards.moveToFirst()) {
                //Save the status (of 0/1) in profiles strings
                do {
                    facebookLogged = connectedCards.getInt(connectedCards.getColumnIndex("facebook_logged"));
                    twitterLogged = connectedCards.getInt(connectedCards.getColumnIndex("twitter_logged"));
                    instagramLogged = connectedCards.getInt(connectedCards.getColumnIndex("instagram_logged"));
                    googlePlusLogged = connectedCards.getInt(connectedCards.getColumnIndex("google_plus_logged"));
                    skypeLogged = connectedCards.getInt(connectedCards.getColumnIndex("skype_logged"));
                    viberLogged = connectedCards.getInt(connectedCards.getColumnIndex("viber_logged"));
                    whatsAppLogged = connectedCards.getInt(connectedCards.getColumnIndex("whatsapp_logged"));
                    phoneLogged = connectedCards.getInt(connectedCards.getColumnIndex("phone_logged"));
                } while (connectedCards.moveToNext());
            } else {
                // With no cursor or no rows, every account counts as disconnected.
                facebookLogged = 0;
                twitterLogged = 0;
                instagramLogged = 0;
                googlePlusLogged = 0;
                skypeLogged = 0;
                viberLogged = 0;
                whatsAppLogged = 0;
                phoneLogged = 0;
            }

            //If a profile has value 1 then is enabled automatically or disabled (0)
            instagramEnabled = instagramLogged == 1;
            facebookEnabled = facebookLogged == 1;
            twitterEnabled = twitterLogged == 1;
            googlePlusEnabled = googlePlusLogged == 1;
            skypeEnabled = skypeLogged == 1;
            viberEnabled = viberLogged == 1;
            whatsAppEnabled = whatsAppLogged == 1;
            phoneEnabled = phoneLogged == 1;

            // The cursor is closed before the database that produced it.
            if (connectedCards != null) {
                connectedCards.close();
            }
            dbConnection.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the stored ID strings into the ID fields. The locals simply hold the *_id columns
     * despite their names. There is no else branch, so an empty result leaves the fields
     * unchanged, and an exception is printed and swallowed.
     */
    public void getAccountsID() {

        try {
            //Now get the data from database
            String facebookProfileLink, twitterProfileImage, instagramProfileImage,
                    googlePlusProfileImage, whatsAppProfileImage, viberProfileImage,
                    skypeProfileImage, phoneProfileImage;

            //Load Data from database
            Database dbConnection = new Database(this);
            dbConnection.open();

            //Try load data from database
            Cursor connectedCards = dbConnection.getConnectedAccountsId();

            // As in checkConnectedProfiles, every row is read, but the last row's values are the
            // ones kept.
            if (connectedCards != null && connectedCards.getCount() != 0 && connectedCards.moveToFirst()) {
                //Read the account IDs from the cursor
                do {
                    facebookProfileLink = connectedCards.getString(connectedCards.getColumnIndex("facebook_id"));
                    twitterProfileImage = connectedCards.getString(connectedCards.getColumnIndex("twitter_id"));
                    instagramProfileImage = connectedCards.getString(connectedCards.getColumnIndex("instagram_id"));
                    googlePlusProfileImage = connectedCards.getString(connectedCards.getColumnIndex("google_plus_id"));
                    skypeProfileImage = connectedCards.getString(connectedCards.getColumnIndex("skype_id"));
                    viberProfileImage = connectedCards.getString(connectedCards.getColumnIndex("viber_id"));
                    whatsAppProfileImage = connectedCards.getString(connectedCards.getColumnIndex("whatsapp_id"));
                    phoneProfileImage = connectedCards.getString(connectedCards.getColumnIndex("phone_id"));

                    //Save the IDs in variables
                    facebookId = facebookProfileLink;
                    twitterId = twitterProfileImage;
                    instagramId = instagramProfileImage;
                    googlePlusId = googlePlusProfileImage;
                    viberId = viberProfileImage;
                    skypeId = skypeProfileImage;
                    phoneId = phoneProfileImage;
                    whatsAppId = whatsAppProfileImage;
                } while (connectedCards.moveToNext());
            }
            if (connectedCards != null) {
                connectedCards.close();
            }
            dbConnection.close();
        } catch (Exception e) { //When catches errors.
            e.printStackTrace();
        }
    }

    //What happens when activity is rotated
    @Override
    public void onRestoreInstanceState(@NonNull Bundle saveState) {
        // Runs after onCreate, which has already built a fresh send array, and before onResume. It
        // replaces both lists with the saved ones, so onResume's manageMessage reconciles the
        // restored slots against the current switches.
        super.onRestoreInstanceState(saveState);

        messagesToSendArray = saveState.getStringArrayList("messagesToSend");
        messagesReceivedArray = saveState.getStringArrayList("lastMessagesReceived");
        rotated = saveState.getBoolean("rotation");
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        //Save arrays to loaded again.
        super.onSaveInstanceState(outState);

        // Both lists are saved under the keys that onRestoreInstanceState reads back.
        outState.putStringArrayList("messagesToSend", messagesToSendArray);
        outState.putStringArrayList("lastMessagesReceived", messagesReceivedArray);
        // Always true, so a restored instance never repeats the first-run welcome or the consent
        // request.
        outState.putBoolean("rotation", true);

    }

    /**
     * Creates the array of NDEF records that you can send over Android Beam.
     **/
    public NdefRecord[] createRecords() {

        // One extra element holds the application record at the end. For example, eight slots give
        // nine records, with the package record at index 8.
        NdefRecord[] records = new NdefRecord[messagesToSendArray.size() + 1];

        //To Create Messages Manually if API is less than 16
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            byte[] payload;
            for (int i = 0; i < messagesToSendArray.size(); i++) {

                //Encode in UTF-8 code and put in payLoad byte
                payload = messagesToSendArray.get(i).getBytes(Charset.forName("UTF-8"));

                records[i] = new NdefRecord(
                        NdefRecord.TNF_WELL_KNOWN, //Our Type Name Format
                        NdefRecord.RTD_TEXT,       //Description of the payload
                        new byte[0],               //The optional id for the record
                        payload);                  //Our payload  for the NdefRecord
            }
            //To create messages on API 16+
        } else {
            for (int i = 0; i < messagesToSendArray.size(); i++) {
                // From API 16 each slot becomes a text/plain MIME record, keeping the same index
                // order the receiver relies on.
                records[i] = NdefRecord.createMime("text/plain", messagesToSendArray.get(i).getBytes(Charset.forName("UTF-8")));
            }
        }

        records[messagesToSendArray.size()] = NdefRecord. //When received will auto open the app if not already open
                createApplicationRecord(getPackageName());
        // The receiver tells this last record apart from the data by comparing its payload with
        // the package name.
        return records;
    }

    private void handleNfcIntent(Intent NfcIntent) {

        // Only NDEF_DISCOVERED intents carry beamed messages; any other action, such as a normal
        // launch, is ignored.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(NfcIntent.getAction())) {
            Parcelable[] receivedArray =
                    NfcIntent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

            if (receivedArray != null) {
                messagesReceivedArray.clear();
                // Only the first NdefMessage in the extra is read.
                NdefMessage receivedMessage = (NdefMessage) receivedArray[0];
                NdefRecord[] attachedRecords = receivedMessage.getRecords();

                for (NdefRecord record:attachedRecords) {
                    // The payload is decoded with the platform default charset. Record order gives
                    // each string its meaning, so the received list lines up with the sender's
                    // slots. For example, nine received records give eight strings once the
                    // package record is skipped.
                    String string = new String(record.getPayload());
                    //Make sure we don't pass along our AAR (Android Application Record)
                    if (string.equals(getPackageName())) { continue; }

                    messagesReceivedArray.add(string);
                }
                // Opens the result screen, or shows a toast when every slot was empty.
                showReceivedData();

                // onResume passes getIntent() here again, so removing the extra keeps the same
                // launch intent from reopening ReceivedDataActivity.
                NfcIntent.removeExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            }
        }
    }

    /**
     * Turns received slots into named extras: position 0 to 7 maps to facebook, twitter,
     * instagram, googleplus, skype, viber, whatsapp and phone. Null and empty strings are skipped,
     * and positions beyond 7 are ignored. For example, ["", "bob", "", ...] adds only
     * twitter="bob" and sets show.
     */
    private void showReceivedData() {

        boolean show = false;

        // An empty list does nothing at all; neither the activity nor the toast appears.
        if (!messagesReceivedArray.isEmpty()) {

            Intent intent = new Intent(this, ReceivedDataActivity.class);

            for (int i = 0; i < messagesReceivedArray.size(); i++) {
                if (messagesReceivedArray.get(i) != null) {
                    // matches("") is true only for the empty string, so any non-empty payload
                    // counts.
                    if (!messagesReceivedArray.get(i).matches("")) {
                        switch (i) {
                            case 0:
                                intent.putExtra("facebook", messagesReceivedArray.get(i));
                                show = true;
                                break;

                            case 1:
                                intent.putExtra("twitter", messagesReceivedArray.get(i));
                                show = true;
                                break;

                            case 2:
                                intent.putExtra("instagram", messagesReceivedArray.get(i));
                                show = true;
                                break;

                            case 3:
                                intent.putExtra("googleplus", messagesReceivedArray.get(i));
                                show = true;
                                break;

                            case 4:
                                intent.putExtra("skype", messagesReceivedArray.get(i));
                                show = true;
                                break;

                            case 5:
                                intent.putExtra("viber", messagesReceivedArray.get(i));
                                show = true;
                                break;

                            case 6:
                                intent.putExtra("whatsapp", messagesReceivedArray.get(i));
                                show = true;
                                break;

                            case 7:
                                intent.putExtra("phone", messagesReceivedArray.get(i));
                                show = true;
                                break;
                        }

                    }
                }
            }

            if (show) {
                // "ads_enabled" carries noAds, which is true once ads have been removed; "ads"
                // carries the personalized-consent flag.
                intent.putExtra("ads", personalizedAds);
                intent.putExtra("ads_enabled", noAds);
                // NEW_TASK starts the result screen in its own task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                Toast.makeText(this, R.string.toast_no_data_received, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent){
        // The new intent is handled directly and not stored with setIntent, so getIntent() in
        // onResume still returns the launching intent.
        handleNfcIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The launch intent is handled first. Flags and IDs are then reloaded each time the screen
        // returns, and manageMessage reconciles the send array and rebinds the switch listeners in
        // the required order.
        handleNfcIntent(getIntent());

        //Gets Connected Social Medias status (if on/off)
        checkConnectedProfiles();
        //Gets the real Facebook ID, Twitter Username etc, if necessary
        getAccountsID();
        manageMessage();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open sub-menu first; only a second press leaves the activity.
        if (fabExpanded) {
            closeSubMenusFab();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Callback functions to fully initiate the Beam feature, to be able to send messages
     **/
    @Override
    public NdefMessage createNdefMessage(NfcEvent event) {

        // In normal mode the array is sent even if every slot is "", and returning null sends
        // nothing. In single mode one URI record is sent without the application record, and null
        // is returned if no single-capable switch is checked.
        if (!singleEnabled) {
            if (messagesToSendArray.size() == 0) {
                return null;
            }

            NdefRecord[] records = createRecords();
            return new NdefMessage(records);
        } else {
            if (singleMessage != null) {
                if (!singleMessage.matches("")) {
                    // createUri builds a URI record, so the receiving device can open the link or
                    // dial the number directly instead of passing it to this app.
                    NdefRecord record = NdefRecord.createUri(Uri.parse(singleMessage));
                    return new NdefMessage(new NdefRecord[]{record});
                } else return null;
            } else return null;
        }
    }

    @Override
    public void onNdefPushComplete(NfcEvent event) {
        // A finished push is the trigger for an ad, but only while ads have not been removed.
        if (!noAds) checkForConsent();
    }

    /**
     * Asks for the stored consent status for the publisher ID. PERSONALIZED and NON_PERSONALIZED
     * each load an ad of that kind. UNKNOWN opens the consent form only when the user is in the
     * EEA or the location is unknown, and otherwise defaults to personalized. A failed update
     * shows nothing.
     */
    private void checkForConsent() {

        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        String[] publisherIds = {getString(R.string.publisher_id)};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.

                if (!noAds) {
                    switch(consentStatus) {
                        case PERSONALIZED:
                            Log.d("consent", "Showing Personalized ads");
                            personalizedAds = true;
                            showPersonalizedAds();
                            break;
                        case NON_PERSONALIZED:
                            Log.d("consent", "Showing Non-Personalized ads");
                            showNonPersonalizedAds();
                            break;
                        case UNKNOWN:
                            Log.d("consent", "Requesting Consent");
                            if (ConsentInformation.getInstance(MainActivity.this)
                                    .isRequestLocationInEeaOrUnknown()) {
                                requestConsent();
                            } else {
                                showPersonalizedAds();
                                personalizedAds = true;
                            }
                            break;
                    }
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
            }
        });
    }

    private void requestConsent() {
        // Stays null if the privacy_policy resource is not a valid URL; the exception is only
        // printed.
        URL privacyUrl = null;
        try {
            privacyUrl = new URL(getString(R.string.privacy_policy));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // The form offers both personalized and non-personalized choices. It loads asynchronously,
        // and only onConsentFormLoaded shows it, through showForm.
        form = new ConsentForm.Builder(this, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // Consent form loaded successfully.
                        Log.d("consent", "Requesting Consent: onConsentFormLoaded");
                        if (!noAds) {
                            showForm();
                        }
                    }

                    @Override
                    public void onConsentFormOpened() {
                        // Consent form was displayed.
                        Log.d("consent", "Requesting Consent: onConsentFormOpened");
                    }

                    @Override
                    public void onConsentFormClosed(
                            ConsentStatus consentStatus, Boolean userPrefersAdFree) {

                        Log.d("consent", "Requesting Consent: onConsentFormClosed");

                        // A user who prefers an ad-free app gets no ad here; nothing else changes.
                        if (userPrefersAdFree) {
                            Log.d("consent", "Requesting Consent: User prefers AdFree");

                        } else {
                            Log.d("consent", "Requesting Consent: Requesting consent again");

                            if (!noAds) {
                                switch (consentStatus) {
                                    case PERSONALIZED:
                                        personalizedAds = true;
                                        showPersonalizedAds();
                                        break;
                                    case NON_PERSONALIZED:
                                        showNonPersonalizedAds();
                                        break;
                                    // A status still unknown after the form closes is treated as
                                    // non-personalized, and the personalized flag is cleared.
                                    case UNKNOWN:
                                        personalizedAds = false;
                                        showNonPersonalizedAds();
                                        break;
                                }
                            }
                        }
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        Log.d("consent", "Requesting Consent: onConsentFormError. Error - " + errorDescription);

                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();

        // The form must finish loading before it can be shown, which is why showForm is called
        // from the loaded callback.
        form.load();
    }

    /**
     * Records PERSONALIZED as the consent status, then loads a fresh interstitial on each call and
     * shows it once it has loaded.
     */
    private void showPersonalizedAds() {

        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        consentInformation.setConsentStatus(ConsentStatus.PERSONALIZED);

        final InterstitialAd mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_app_id));
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Checked at load time because a purchase can set noAds while the ad request is in
                // flight.
                if (mInterstitialAd.isLoaded() && !noAds) {
                    mInterstitialAd.show();
                }
            }
        });
    }

    /**
     * Same flow as showPersonalizedAds, but the status is NON_PERSONALIZED and the request carries
     * the npa extras.
     */
    private void showNonPersonalizedAds() {

        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        consentInformation.setConsentStatus(ConsentStatus.NON_PERSONALIZED);

        final InterstitialAd mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_app_id));
        mInterstitialAd.loadAd(new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, getNonPersonalizedAdsBundle())
                .build());

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Like the personalized path, the ad is shown only if it loaded and ads were not
                // removed in the meantime.
                if (mInterstitialAd.isLoaded() && !noAds) {
                    mInterstitialAd.show();
                }
            }
        });
    }

    public Bundle getNonPersonalizedAdsBundle() {
        Bundle extras = new Bundle();
        // An "npa" value of "1" asks the ad network adapter to serve non-personalized ads.
        extras.putString("npa", "1");
        return extras;
    }

    private void showForm() {
        // A null form is only logged; the check below then takes the not-showing branch.
        if (form == null) {
            Log.d("consent", "Consent form is null");
        }

        if (form != null && !noAds) {
            Log.d("consent", "Showing consent form");
            form.show();
        } else {
            Log.d("consent", "Not Showing consent form");

        }
    }

    /**
     * Builds a new billing client and connects. On a successful setup, buying=false checks owned
     * purchases and buying=true launches the purchase flow for "remove_ads". Any other setup
     * result, or a disconnect, produces no toast and no state change.
     */
    public void checkAndPurchase(final boolean buying) {
        mBillingClient = BillingClient.newBuilder(this)
                .setListener(new PurchasesUpdatedListener() {
                                 @Override
                                 public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
                                     // Only an OK result with a non-null list marks purchases as
                                     // fresh, which brings up the success toast in handlePurchace.
                                     if (responseCode == BillingClient.BillingResponse.OK
                                             && purchases != null) {
                                         for (Purchase purchase : purchases) {
                                             handlePurchace(purchase, true);
                                         }
                                     } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
                                         Toast.makeText(MainActivity.this, R.string.purchace_cancelled, Toast.LENGTH_SHORT).show();
                                     } else if (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
                                         Toast.makeText(MainActivity.this, R.string.purchase_already_made, Toast.LENGTH_SHORT).show();
                                         // Already owning the item counts as removal: noAds is set
                                         // and the ads table gets its marker row.
                                         noAds = true;
                                         Database database = new Database(MainActivity.this);
                                         database.open();
                                         // The empty check keeps repeated calls from inserting
                                         // more than one marker row.
                                         if (database.checkDatabaseEmpty("ads")) {
                                            database.insertAdsRemoved();
                                         }
                                         database.close();
                                     } else {
                                         Toast.makeText(MainActivity.this, R.string.snackbar_error, Toast.LENGTH_LONG).show();
                                     }
                                 }
                             }).build();
                mBillingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(int billingResponse) {
                        if (billingResponse == BillingClient.BillingResponse.OK) {
                            if (!buying) {
                                // Owned items are re-applied silently on start so that noAds
                                // survives restarts.
                                queryPurchases();
                            } else {
                                BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                                        .setSku("remove_ads")
                                        .setType(BillingClient.SkuType.INAPP);
                                mBillingClient.launchBillingFlow(MainActivity.this, builder.build());
                            }

                        }
                    }
                    @Override
                    public void onBillingServiceDisconnected() {

                    }
                });
    }

    private void queryPurchases() {
        // The query reads purchases already known to the client; no purchase UI opens.
        Purchase.PurchasesResult purchaseResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        List<Purchase> purchases = purchaseResult.getPurchasesList();
        if (purchases != null){
            for (Purchase purchase : purchases) {
                // false means no success toast for purchases made earlier.
                handlePurchace(purchase, false);
            }
        }
    }

    /**
     * A "remove_ads" purchase sets noAds and ensures the ads table holds its single marker row; a
     * toast appears only for a fresh purchase. Any other SKU only shows its name in a toast.
     */
    private void handlePurchace(Purchase purchase, boolean purchased) {

        String sku = purchase.getSku();

        if (sku.equals("remove_ads")) {

            if (purchased) {
                Toast.makeText(MainActivity.this, R.string.purchase_successful, Toast.LENGTH_LONG).show();
            }

            noAds = true;

            Database database = new Database(MainActivity.this);
            database.open();
            // Inserted only when the ads table is empty, so the table keeps at most one marker row
            // from this path.
            if (database.checkDatabaseEmpty("ads")) {
                database.insertAdsRemoved();
            }
            database.close();

        } else {
            Toast.makeText(MainActivity.this, getString(R.string.you_have_purchased) + sku, Toast.LENGTH_LONG).show();
        }
    }
}
