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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * An activity to edit the Twitter username
 */
public class TwitterActivity extends AppCompatActivity {
    /**
     * Holds the value as read from or last written to the database. It is null when nothing was
     * loaded and "" after the user clears it. The save handler relies on this to pick its branch.
     */
    String storedUsername = null;   // Stored Twitter username

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_twitter);

        ActionBar actionBar = getSupportActionBar();    // Change action bar color to match Twitter
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.color_twitter_light)));
        }
        // setNavigationBarColor and setStatusBarColor exist only from API 21, so older devices
        // keep the default bar colors. Any failure here is only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {    // Change navigation and status bar colors for API version 21 and above
            try {
                getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.color_twitter_background));
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.color_twitter_light));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        final EditText inputUsername = findViewById(R.id.input_twitter_username);    // Layout widgets
        final Button testButton = findViewById(R.id.button_twitter_test_username);
        final Button saveButton = findViewById(R.id.button_twitter_save_username);
        TextView helpLink = findViewById(R.id.link_twitter_help_username);

        storedUsername = getAccountsID();   // Get stored username from database connect accounts table

        if (storedUsername != null) {   // If username exists, insert into username EditText element
            inputUsername.setText(storedUsername);
            // Puts the cursor after the last character of the loaded name.
            inputUsername.setSelection(storedUsername.length());
        }

        helpLink.setOnClickListener(new View.OnClickListener() {    // Help link for user to find his Twitter username
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.twitter.com/en/managing-your-account/change-twitter-handle"));
                startActivity(intent);
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {  // Save button clicked
            @Override
            public void onClick(final View view) {
                // Trimmed first, so input made only of spaces counts as empty and is never saved.
                String updateInput = inputUsername.getText().toString().trim();
                boolean successful = false;  // Save updated successfully

                try {
                    Database database = new Database(TwitterActivity.this);
                    database.open();

                    // A row is inserted only when the table has no rows; every other path uses the
                    // update methods. The log status is 1 while a name is saved and 0 once it is
                    // cleared.
                    if (database.checkDatabaseEmpty("accounts")) {    // Account table is empty, insert new row
                        if (!updateInput.matches("")) { // User has entered a username
                            database.insertTwitterAccount(updateInput);
                            database.updateTwitterAccountLogStatus(1);
                            // Kept in step with the database, so a repeat save in the same session
                            // is recognised as unchanged.
                            storedUsername = updateInput;
                            successful = true;
                        }
                        else {  // No username entered, show snackbar
                            Snackbar.make(view, R.string.snackbar_hint_twitter, Snackbar.LENGTH_LONG).show();
                        }
                    }
                    else {  // Account table not empty
                        // Both null and "" mean no stored name, so a name cleared earlier goes
                        // through the update path rather than a second insert.
                        if (storedUsername != null && !storedUsername.matches("")) {    // Stored username exists, update with new UID
                            if (updateInput.matches("")) {  // User deleted the stored username from database, update anyway with ""
                                database.updateTwitterAccount("");
                                database.updateTwitterAccountLogStatus(0);
                                storedUsername = "";
                                successful = true;
                            }
                            else if (!updateInput.equals(storedUsername)) {    // New username entered
                                database.updateTwitterAccount(updateInput);
                                database.updateTwitterAccountLogStatus(1);
                                storedUsername = updateInput;
                                successful = true;
                            }
                            else {  // New input username is the same as the stored username, show snackbar
                                Snackbar.make(view, R.string.snackbar_same_username, Snackbar.LENGTH_LONG).show();
                            }
                        }
                        else {  // No stored username exists, update column with input text
                            if (!updateInput.matches("")) {  // User has entered a username
                                database.updateTwitterAccount(updateInput);
                                database.updateTwitterAccountLogStatus(1);
                                storedUsername = updateInput;
                                successful = true;
                            }
                            else {  // No username entered, show snackbar
                                Snackbar.make(view, R.string.snackbar_hint_twitter, Snackbar.LENGTH_LONG).show();
                            }
                        }
                    }
                    database.close();
                }
                catch (Exception ex) {
                    Snackbar.make(view, getResources().getString(R.string.snackbar_error) + ex.getMessage(), Snackbar.LENGTH_LONG).show();
                }

                // The flag is only true if a write branch completed. The Back action finishes the
                // activity.
                if (successful) {
                    Snackbar.make(view, R.string.snackbar_changes_successful, Snackbar.LENGTH_LONG)
                            .setAction(getResources().getString(R.string.snackbar_action_back), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    finish();
                                }
                            })
                            .show();
                }
            }
        });

        testButton.setOnClickListener(new View.OnClickListener() {  // Test button clicked for user to check if username is correct
            @Override
            public void onClick(View view) {
                // Reads the field as it is now, saved or not. The test button never writes to the
                // database.
                String updateInput = inputUsername.getText().toString().trim();

                if (!updateInput.matches("")) {  // User has entered a username
                    viewTwitterProfile(updateInput);    // Open Twitter profile
                }
                else {  // No username entered, show snackbar
                    Snackbar.make(view, R.string.snackbar_no_username_entered, Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Check if the Twitter app is installed
     * @param username - Twitter username
     * @return - Twitter page url if Twitter app is installed, url link to https://www.twitter.com otherwise
     */
    public String getTwitterPageURL(String username){
        String twitterAppUrl = "https://www.twitter.com/" + username;
        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed, so
            // reaching the next line means it is present.
            getPackageManager().getPackageInfo("com.twitter.android", 0);   // Check if Twitter is installed
            twitterAppUrl = "twitter://user?screen_name=" + username;   // Open Twitter app to show account page
        }
        catch (PackageManager.NameNotFoundException ex) {
            // If Twitter app isn't installed, use url link to show web version of page
        }
        return twitterAppUrl;
    }

    /**
     * A method that opens up the Twitter page of user with entered username
     * @param username - Twitter username to search for
     */
    public void viewTwitterProfile(String username){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String url = getTwitterPageURL(username);   // Fetch page url
        intent.setData(Uri.parse(url));
        // FLAG_ACTIVITY_NEW_TASK opens the profile in a separate task rather than on top of this
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Start the activity in a new task
        try {
            startActivity(intent);
        }
        catch(ActivityNotFoundException e) {
            // Used when no installed activity handles the link from getTwitterPageURL. An
            // ActivityNotFoundException from this second call reaches the caller.
            intent.setData(Uri.parse("https://www.twitter.com/" + username));
            startActivity(intent);
            e.printStackTrace();
        }
    }

    /**
     * Get stored Twitter UID from database connect accounts table
     * @return - UID value or null if nothing found
     */
    public String getAccountsID() {
        String accountsID = null;

        try {
            Database database = new Database(this);
            database.open();

            // Query database and obtain the value in the 'twitter_id' column
            Cursor cursor = database.getConnectedAccountsId();
            // With several rows the loop keeps overwriting, so the last row's value is returned.
            // No rows, or any exception, give null.
            if (cursor != null && cursor.getCount() != 0) {  // Table has values
                if (cursor.moveToFirst()) {  // Table has values to loop over
                    do {
                        accountsID = cursor.getString(cursor.getColumnIndex("twitter_id")); // Return the value in the 'twitter_id' column
                    } while (cursor.moveToNext());
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return accountsID;
    }
}
