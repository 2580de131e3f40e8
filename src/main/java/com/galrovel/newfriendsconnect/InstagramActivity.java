/*
 * Lets the user view, test and save an Instagram username kept in the "accounts" table of the
 * app's Database. onCreate fills the input from getAccountsID and wires two buttons: Save compares
 * the trimmed input with storedUsername and then inserts, updates or clears the account and its
 * log status, and Test opens the profile through viewInstagramProfile. storedUsername is the
 * shared state between the two steps: it is read at start-up and rewritten after every successful
 * write, so later saves compare against it and not against a fresh database read.
 */
package com.galrovel.newfriendsconnect;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

public class InstagramActivity extends AppCompatActivity {
    /**
     * Last value known to be saved: null when no row gave a username, "" after the user cleared
     * it, otherwise the saved name. Save uses it to tell a new name from an unchanged one.
     */
    String storedUsername = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instagram);

        final ActionBar bar = getSupportActionBar();

        if (bar != null) {
            // getSupportActionBar returns null when the theme has no action bar, so the colour is
            // set only when one exists.
            bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.darker_gray)));
        }

        // Navigation and status bar colour setters exist only from API 21, so older devices keep
        // the default colours.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Window window = getWindow();
                window.setNavigationBarColor(ContextCompat.getColor(this, android.R.color.darker_gray));
                window.setStatusBarColor(ContextCompat.getColor(this, android.R.color.darker_gray));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        final EditText inputUsername = findViewById(R.id.input_instagram_username);
        Button buttonTestUsername = findViewById(R.id.button_instagram_test_username);
        Button buttonSaveUsername = findViewById(R.id.button_instagram_save_username);

        // Reads the username once at start-up; it is not reloaded after later saves.
        storedUsername = getAccountsID();

        if (storedUsername != null) {
            inputUsername.setText(storedUsername);
            // Puts the cursor after the last character so typing continues at the end of the
            // prefilled name.
            inputUsername.setSelection(storedUsername.length());
        }

        buttonSaveUsername.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts true; every branch that writes nothing or fails sets it false, which
                // suppresses the success snackbar.
                boolean isSaved = true;
                Database db = null;
                String username = inputUsername.getText().toString().trim();

                try {
                    db = new Database(InstagramActivity.this);
                    db.open();

                    // An empty table has no row to update, so the first save inserts one and every
                    // later save goes through the update paths below.
                    if (db.checkDatabaseEmpty("accounts")) { // if the database is empty
                        if (!username.matches("")) { // if the field is not empty
                            db.insertInstagramAccount(username); // insert the new value as Instagram Account
                            db.updateInstagramAccountLogStatus(1);

                            storedUsername = username; // store the new Instagram Account
                        } else {
                            Snackbar.make(v, R.string.snackbar_hint_instagram, Snackbar.LENGTH_LONG).show();
                            isSaved = false;
                        }
                    } else {
                        // The branch is decided by the in-memory storedUsername, not by the row's
                        // current content.
                        if (storedUsername != null && !storedUsername.matches("")) { // if an account is already stored
                            if (username.matches("")) { // field to be deleted
                                db.updateInstagramAccount("");
                                db.updateInstagramAccountLogStatus(0); // rewrite the Instagram Account

                                storedUsername = ""; // store the new Instagram Account
                            } else {
                                // Saving the same name again (for example "anna" over "anna")
                                // writes nothing and shows a hint instead.
                                if (!username.equals(storedUsername)) {
                                    db.updateInstagramAccount(username);
                                    db.updateInstagramAccountLogStatus(1); // rewrite the Instagram Account

                                    storedUsername = username; // store the new Instagram Account
                                } else {
                                    Snackbar.make(v, R.string.snackbar_same_username, Snackbar.LENGTH_LONG).show();
                                    isSaved = false;
                                }
                            }
                        } else {
                            // A row exists but no name is stored (null or ""), so a non-empty
                            // input is written as an update rather than an insert.
                            if (!username.matches("")) { // if the field is not empty
                                db.updateInstagramAccount(username);
                                db.updateInstagramAccountLogStatus(1); // rewrite the Instagram Account

                                storedUsername = username; // store the new Instagram Account
                            } else {
                                Snackbar.make(v, R.string.snackbar_hint_instagram, Snackbar.LENGTH_LONG).show();
                                isSaved = false;
                            }
                        }
                    }
                } catch (Exception e) {
                    // isSaved false suppresses the success message; the close step below still
                    // runs.
                    isSaved = false;
                    Snackbar.make(v, getString(R.string.snackbar_error) + e.getMessage(), Snackbar.LENGTH_LONG).show();
                }

                // a failed close is reported but keeps the result of the changes
                if (db != null) {
                    try {
                        db.close();
                    } catch (Exception e) {
                        Snackbar.make(v, getString(R.string.snackbar_error) + e.getMessage(), Snackbar.LENGTH_LONG).show();
                    }
                }

                // The success snackbar offers an action that closes this activity.
                if (isSaved) {
                    Snackbar snackbar = Snackbar.make(v, R.string.snackbar_changes_successful, Snackbar.LENGTH_LONG);
                    snackbar.setAction(getResources().getString(R.string.snackbar_action_back), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            InstagramActivity.this.finish();
                        }
                    });
                    snackbar.show();
                }
            }
        });

        buttonTestUsername.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = inputUsername.getText().toString().trim();

                // matches("") is true only for the empty string, so after trim a field holding
                // only spaces counts as empty.
                if (!username.matches("")) { // if the field is not empty
                    viewInstagramProfile(username);
                } else {
                    Snackbar.make(v, R.string.snackbar_no_username_entered, Snackbar.LENGTH_LONG).show();
                }
            }
        });

    }

    /**
     * Returns the "_u/" link when the Instagram package is installed, which getPackageInfo signals
     * by not throwing; otherwise NameNotFoundException is ignored and the plain web profile URL is
     * returned.
     */
    public String getInstagramPageURL(String username) {
        final String urlPath = "https://www.instagram.com/" + username;
        try {
            this.getPackageManager().getPackageInfo("com.instagram.android", 0);
            return "http://instagram.com/_u/" + username;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return urlPath;
    }

    /**
     * Opens the URL from getInstagramPageURL with ACTION_VIEW; if no activity handles it, it
     * retries once with the web profile URL.
     */
    public void viewInstagramProfile(String username) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(getInstagramPageURL(username)));

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent.setData(Uri.parse("https://www.instagram.com/" + username));
            startActivity(intent);
            e.printStackTrace();
        }

    }

    /**
     * Reads the "instagram_id" column from every row the cursor returns, so the last row's value
     * wins. Returns null when there are no rows, when the cursor is null or when any step throws,
     * since the exception is only printed.
     */
    public String getAccountsID() {
        String username = null;
        Database db;
        Cursor cursor;

        try {
            db = new Database(this);
            db.open();
            cursor = db.getConnectedAccountsId();

            if (cursor != null && cursor.getCount() != 0) {
                if (cursor.moveToFirst()) {
                    do {
                        username = cursor.getString(cursor.getColumnIndex("instagram_id"));
                    } while (cursor.moveToNext());
                }
            }

            if (cursor != null) {
                cursor.close();
            }
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return username;
    }

}
