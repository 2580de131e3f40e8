/*
 * Shows the profiles a contact shared. onCreate reads up to eight handles (social accounts,
 * messaging ids and a phone number) plus two ad flags from the launching intent's extras. It
 * reveals only the rows whose value is non-empty and wires each row's button to a view method,
 * which builds an intent for the matching app or web page. Ad setup runs once in onCreate and
 * chooses a personalized or non-personalized interstitial; the rotated and noAds fields, read by
 * the ad listener when loading finishes, decide whether it is shown. Back presses go through a
 * two-press exit guard.
 */
package com.galrovel.newfriendsconnect;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class ReceivedDataActivity extends AppCompatActivity {

    /**
     * Set by the first back press and cleared by a delayed task 2000 ms later; while it is true,
     * the next press finishes the activity.
     */
    boolean doubleBackToExitPressedOnce = false;
    /**
     * Becomes true when the activity is recreated from saved state (see onSaveInstanceState),
     * which keeps the interstitial from showing again in the new instance.
     */
    boolean rotated = false;

    /**
     * Read from the "ads" extra; it picks which ad request onCreate builds.
     */
    private boolean personalizedAds = false;
    /**
     * Read from the "ads_enabled" extra, and it can also be forced true by the database check
     * below; while it is true, a loaded interstitial is never shown.
     */
    boolean noAds = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_received_data);

        String facebookProfileName, twitterProfileName, instagramProfileName, googlePlusProfileName, skypeProfileName, viberProfileName, whatsAppProfileName, phoneNumber;
        // Extras may be absent, for example when the activity is launched without a bundle; then
        // every handle stays null, no row is revealed, and both ad flags keep their false
        // defaults.
        Bundle mbundle = getIntent().getExtras();

        if (mbundle != null) {
            facebookProfileName = mbundle.getString("facebook");
            twitterProfileName = mbundle.getString("twitter");
            instagramProfileName = mbundle.getString("instagram");
            googlePlusProfileName = mbundle.getString("googleplus");
            skypeProfileName = mbundle.getString("skype");
            viberProfileName = mbundle.getString("viber");
            whatsAppProfileName = mbundle.getString("whatsapp");
            phoneNumber = mbundle.getString("phone");
            personalizedAds = mbundle.getBoolean("ads");
            noAds = mbundle.getBoolean("ads_enabled");
        }
        else {
            // Each local is assigned in both branches so that it is definitely assigned before the
            // checks below read it.
            facebookProfileName = null;
            twitterProfileName = null;
            instagramProfileName = null;
            googlePlusProfileName = null;
            skypeProfileName = null;
            viberProfileName = null;
            whatsAppProfileName = null;
            phoneNumber = null;
        }

        // The database is consulted only when the intent did not already disable ads; it is opened
        // and closed around this single query, so the activity holds no open handle afterwards.
        if (!noAds) {
            Database database = new Database(ReceivedDataActivity.this);
            database.open();
            boolean checkDatabaseEmpty = database.checkDatabaseEmpty("ads");
            database.close();

            // When checkDatabaseEmpty("ads") returns false, noAds turns on, so the interstitial
            // still loads but is never displayed.
            if (!checkDatabaseEmpty) {
                noAds = true;
            }
        }

        // The ad request starts here, before the rows are set up; display happens later in the
        // listener, once loading completes.
        if (personalizedAds) {
            showPersonalizedAds();
        }
        else {
            showNonPersonalizedAds();
        }

        // matches("") matches against the empty regex, so it is true only for "". This test
        // therefore skips both null and empty handles, and the same test guards every row below.
        if ((facebookProfileName != null) && (!facebookProfileName.matches(""))) {
            final LinearLayout receiveLayoutFacebook = findViewById(R.id.receiveLayoutFacebook);
            receiveLayoutFacebook.setVisibility(View.VISIBLE);

            Button receiveFacebookView = findViewById(R.id.buttonViewFacebook);
            // Copied into a final local because the anonymous listener can only capture final or
            // effectively final variables; the same pattern repeats for each service.
            final String finalFacebookProfileName = facebookProfileName;
            receiveFacebookView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    viewFacebookProfile(finalFacebookProfileName);
                }
            });
        }

        if ((twitterProfileName != null) && (!twitterProfileName.matches(""))) {
            final LinearLayout receiveLayoutTwitter = findViewById(R.id.receiveLayoutTwitter);
            receiveLayoutTwitter.setVisibility(View.VISIBLE);

            Button receiveTwitterView = findViewById(R.id.buttonViewTwitter);
            final String finalTwitterProfileName = twitterProfileName;
            receiveTwitterView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    viewTwitterProfile(finalTwitterProfileName);
                }
            });
        }

        if ((instagramProfileName != null) && (!instagramProfileName.matches(""))) {
            final LinearLayout receiveLayoutInstagram = findViewById(R.id.receiveLayoutInstagram);
            receiveLayoutInstagram.setVisibility(View.VISIBLE);

            Button receiveInstagramView = findViewById(R.id.buttonViewInstagram);
            final String finalInstagramProfileName = instagramProfileName;
            receiveInstagramView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    viewInstagramProfile(finalInstagramProfileName);
                }
            });
        }

        if ((googlePlusProfileName != null) && (!googlePlusProfileName.matches(""))) {
            final LinearLayout receiveLayoutGooglePlus = findViewById(R.id.receiveLayoutGooglePlus);
            receiveLayoutGooglePlus.setVisibility(View.VISIBLE);

            Button receiveGooglePlusView = findViewById(R.id.buttonViewGooglePlus);
            final String finalGooglePlusProfileName = googlePlusProfileName;
            receiveGooglePlusView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The Google Plus, Skype, Viber, WhatsApp and phone handlers also receive the
                    // clicked view, which anchors a Snackbar when no app handles the intent.
                    viewGooglePlusProfile(finalGooglePlusProfileName, v);
                }
            });
        }

        if ((skypeProfileName != null) && (!skypeProfileName.matches(""))) {
            final LinearLayout receiveLayoutSkype = findViewById(R.id.receiveLayoutSkype);
            receiveLayoutSkype.setVisibility(View.VISIBLE);

            Button receiveSkypeView = findViewById(R.id.buttonViewSkype);
            final String finalSkypeProfileName = skypeProfileName;
            receiveSkypeView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    viewSkypeProfile(finalSkypeProfileName, v);
                }
            });
        }

        if ((viberProfileName != null) && (!viberProfileName.matches(""))) {
            final LinearLayout receiveLayoutViber = findViewById(R.id.receiveLayoutViber);
            receiveLayoutViber.setVisibility(View.VISIBLE);

            Button receiveViberView = findViewById(R.id.buttonViewViber);
            final String finalViberProfileName = viberProfileName;
            receiveViberView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    viewViberProfile(finalViberProfileName, v);
                }
            });
        }

        if ((whatsAppProfileName != null) && (!whatsAppProfileName.matches(""))) {
            final LinearLayout receiveLayoutWhatsApp = findViewById(R.id.receiveLayoutWhatsApp);
            receiveLayoutWhatsApp.setVisibility(View.VISIBLE);

            Button receiveWhatsAppView = findViewById(R.id.buttonViewWhatsApp);
            final String finalWhatsAppProfileName = whatsAppProfileName;
            receiveWhatsAppView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    viewWhatsAppProfile(finalWhatsAppProfileName, v);
                }
            });
        }

        if ((phoneNumber != null) && (!phoneNumber.matches(""))) {
            final LinearLayout receiveLayoutPhone = findViewById(R.id.receiveLayoutPhone);
            receiveLayoutPhone.setVisibility(View.VISIBLE);

            Button receiveLayoutPhoneView = findViewById(R.id.buttonViewPhone);
            final String finalPhoneProfileName = phoneNumber;
            receiveLayoutPhoneView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    viewPhoneProfile(finalPhoneProfileName, v);
                }
            });
        }

    }

    public String getFacebookPageURL(String id) {
        final String FACEBOOK_URL = "https://www.facebook.com/" + id;
        String facebookURL;
        PackageManager packageManager = getPackageManager();

        try {
            int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
            if (versionCode >= 3002850) { //newer versions of fb app
                facebookURL = "fb://facewebmodal/f?href=" + FACEBOOK_URL;
            } else { //older versions of fb app
                facebookURL = "fb://profile/" + id;
            }
        } catch (PackageManager.NameNotFoundException e) {
            facebookURL = FACEBOOK_URL; //normal web url
        }
        return facebookURL;
    }

    /**
     * Starts the URL chosen by getFacebookPageURL; if no activity can handle it, it rebuilds the
     * same intent with the plain web profile URL and tries again.
     */
    public void viewFacebookProfile(String id) {
        Intent intentOpenFacebook = new Intent(Intent.ACTION_VIEW);
        intentOpenFacebook.setData(Uri.parse(getFacebookPageURL(id)));

        try {
            startActivity(intentOpenFacebook);
        } catch (android.content.ActivityNotFoundException e) {
            intentOpenFacebook.setData(Uri.parse("https://www.facebook.com/" + id));
            startActivity(intentOpenFacebook);
            e.printStackTrace();
        }
    }

    public String getTwitterPageURL(String id) {
        final String TWITTER_URL = "https://www.twitter.com/" + id;
        String twitterURL;
        PackageManager packageManager = getPackageManager();

        try {
            packageManager.getPackageInfo("com.twitter.android", 0);
            twitterURL = "twitter://user?screen_name=" + id;
        } catch (PackageManager.NameNotFoundException e) {
            twitterURL = TWITTER_URL; //normal web url
        }
        return twitterURL;
    }

    public void viewTwitterProfile(String id) {
        Intent intentOpenTwitter = new Intent(Intent.ACTION_VIEW);
        intentOpenTwitter.setData(Uri.parse(getTwitterPageURL(id)));
        // FLAG_ACTIVITY_NEW_TASK makes the resolved Twitter or browser activity start in its own
        // task.
        intentOpenTwitter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            startActivity(intentOpenTwitter);
        } catch (android.content.ActivityNotFoundException e) {
            intentOpenTwitter.setData(Uri.parse("https://www.twitter.com/" + id));
            startActivity(intentOpenTwitter);
            e.printStackTrace();
        }
    }

    /**
     * When the package is installed, this returns an http URL under the "_u/" path rather than a
     * custom scheme; otherwise it returns the https profile URL. Both results are web URLs, so the
     * fallback in viewInstagramProfile differs only in scheme and path.
     */
    public String getInstagramPageURL(String id) {
        final String INSTAGRAM_URL = "https://www.instagram.com/" + id;
        String instagramURL;
        PackageManager packageManager = getPackageManager();

        try {
            packageManager.getPackageInfo("com.instagram.android", 0);
            instagramURL = "http://instagram.com/_u/" + id;
        } catch (PackageManager.NameNotFoundException e) {
            instagramURL = INSTAGRAM_URL; //normal web url
        }
        return instagramURL;
    }

    public void viewInstagramProfile(String id) {
        Intent intentOpenInstagram = new Intent(Intent.ACTION_VIEW);
        intentOpenInstagram.setData(Uri.parse(getInstagramPageURL(id)));

        try {
            startActivity(intentOpenInstagram);
        } catch (android.content.ActivityNotFoundException e) {
            intentOpenInstagram.setData(Uri.parse("https://www.instagram.com/" + id));
            startActivity(intentOpenInstagram);
            e.printStackTrace();
        }
    }

    /**
     * Always opens the web profile URL, with no app-specific branch; if no activity handles it,
     * the only response is a Snackbar on the clicked view.
     */
    public void viewGooglePlusProfile(String id, View view) {
        Intent intentOpenGooglePlus = new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/" + id));
        try {
            startActivity(intentOpenGooglePlus);
        }
        catch (ActivityNotFoundException e) {
            Snackbar.make(view, R.string.snackbar_no_app_found_link, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Every dot in the stored number becomes "+", so ".15551234" turns into "+15551234".
     * Uri.encode then escapes the result, turning "+" into "%2B", before it goes into a tel: URI.
     * The intent names a fixed Viber activity, so it throws ActivityNotFoundException and falls to
     * the Snackbar when that class cannot be resolved.
     */
    public void viewViberProfile(String id, View view) {
        try {
            String num = id;
            if (num.contains(".")) {
                num = num.replace(".", "+");
            }

            Uri uri = Uri.parse("tel:" + Uri.encode(num));
            Intent viberIntent = new Intent(Intent.ACTION_DIAL, uri);
            viberIntent.setClassName("com.viber.voip", "com.viber.voip.WelcomeActivity");
            startActivity(viberIntent);
        } catch (ActivityNotFoundException e) {
            Snackbar.make(view, R.string.snackbar_no_app_found_viber, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Builds "skype:<id>?chat" and addresses a fixed Skype component; setFlags replaces any
     * existing flags with FLAG_ACTIVITY_NEW_TASK alone.
     */
    public void viewSkypeProfile(String id, View view) {
        try {
            Uri uri = Uri.parse("skype:" + id + "?chat");

            Intent skypeIntent = new Intent(Intent.ACTION_VIEW, uri);
            skypeIntent.setComponent(new ComponentName("com.skype.raider", "com.skype.raider.Main"));
            skypeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(skypeIntent);
        } catch (ActivityNotFoundException e) {
            Snackbar.make(view, R.string.snackbar_no_app_found_skype, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Dots are removed here, so ".15551234" becomes "15551234", unlike the Viber and phone
     * handlers, which turn dots into "+". The number goes into the phone query parameter of a web
     * link, and setPackage restricts that link to WhatsApp, so without WhatsApp installed the
     * Snackbar is shown instead of a browser opening.
     */
    public void viewWhatsAppProfile(String id, View view) {
        try {
            String num = id;
            if (num.contains(".")) {
                num = num.replace(".", "");
            }

            Intent intentOpenWhatsApp = new Intent(Intent.ACTION_VIEW);
            intentOpenWhatsApp.setPackage("com.whatsapp");
            intentOpenWhatsApp.setData(Uri.parse(String.format("https://api.whatsapp.com/send?phone=%s", num)));
            startActivity(intentOpenWhatsApp);
        }
        catch (ActivityNotFoundException e) {
            Snackbar.make(view, R.string.snackbar_no_app_found_whatsapp, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Applies the same dot-to-plus rewrite as the Viber handler, but concatenates the number into
     * the tel: URI without Uri.encode. ACTION_DIAL only fills in the dialer and places no call.
     */
    public void viewPhoneProfile(String id, View view) {
        try {
            String num = id;
            if (num.contains(".")) {
                num = num.replace(".", "+");
            }

            Intent intentOpenDialNumber = new Intent(Intent.ACTION_DIAL);
            intentOpenDialNumber.setData(Uri.parse("tel:" + num));
            startActivity(intentOpenDialNumber);
        }
        catch (ActivityNotFoundException e) {
            Snackbar.make(view, R.string.snackbar_no_app_found_number, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Records PERSONALIZED consent through the consent SDK, then loads an interstitial with a
     * request that carries no extras.
     */
    private void showPersonalizedAds() {

        ConsentInformation consentInformation = ConsentInformation.getInstance(ReceivedDataActivity.this);
        consentInformation.setConsentStatus(ConsentStatus.PERSONALIZED);

        final InterstitialAd mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_app_id));

        AdRequest.Builder builder = new AdRequest.Builder();
        AdRequest adRequest = builder.build();
        mInterstitialAd.loadAd(adRequest);

        // The show decision reads rotated and noAds when the ad finishes loading rather than in
        // onCreate. As a result, a rotated value restored after onCreate still suppresses the ad
        // if it arrives before loading completes.
        mInterstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                if ((!rotated) && (!noAds)) {
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    }
                }
            }
        });
    }

    /**
     * Same flow as showPersonalizedAds, but it records NON_PERSONALIZED consent and attaches the
     * extras from getNonPersonalizedAdsBundle to the AdMob adapter's request.
     */
    private void showNonPersonalizedAds() {

        ConsentInformation consentInformation = ConsentInformation.getInstance(ReceivedDataActivity.this);
        consentInformation.setConsentStatus(ConsentStatus.NON_PERSONALIZED);

        final InterstitialAd mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_app_id));

        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, getNonPersonalizedAdsBundle())
                .build();

        mInterstitialAd.loadAd(adRequest);

        mInterstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                if ((!rotated) && (!noAds)) {
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    }
                }
            }
        });
    }

    /**
     * A fresh bundle with "npa" set to "1", passed as network extras to the AdMob adapter to ask
     * for non-personalized ads.
     */
    public Bundle getNonPersonalizedAdsBundle() {
        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        return extras;
    }

    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Any recreation from saved state reads true here, because onSaveInstanceState always
        // stores true under this key.
        rotated = savedInstanceState.getBoolean("rotation");
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Stored unconditionally, not only on rotation, so any saved-state recreation, such as
        // after the process is reclaimed in the background, also marks the next instance as
        // rotated.
        savedInstanceState.putBoolean("rotation", true);
    }

    @Override
    public void onBackPressed() {
        doubleTapToExit();
    }

    /**
     * The first press shows a toast and arms the flag, and a second press within 2000 ms runs the
     * default back behaviour. Once the delay passes, the flag resets and the next press starts the
     * cycle over.
     */
    private void doubleTapToExit() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }
        doubleBackToExitPressedOnce = true;
        Toast.makeText(ReceivedDataActivity.this, R.string.toast_press_back_again, Toast.LENGTH_SHORT).show();

        // new Handler() binds to the looper of the calling thread, here the main thread, so the
        // reset runs on the UI thread.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce=false;
            }
        }, 2000);
    }
}
