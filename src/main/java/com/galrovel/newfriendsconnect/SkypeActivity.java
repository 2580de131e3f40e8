package com.galrovel.newfriendsconnect;

import android.content.Intent;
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
 * An activity to edit the Skype username
 */
public class SkypeActivity extends AppCompatActivity {
    /**
     * Holds the value as read from or last written to the database. It is null when nothing was
     * loaded and "" after the user clears it. The save handler uses it to choose between clearing,
     * updating or refusing a repeat.
     */
    String storedUsername = null;   // Stored Skype username

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skype);

        ActionBar actionBar = getSupportActionBar();    // Change action bar color to match Skype
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.color_skype_background)));
        }
        // setNavigationBarColor and setStatusBarColor exist only from API 21, so older devices
        // keep the default bar colors. Any failure here is only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {    // Change navigation and status bar colors for API version 21 and above
            try {
                getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.color_skype_background));
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.color_twitter_light));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        final EditText inputUsername = findViewById(R.id.input_skype_username);  // Layout widgets
        final Button saveButton = findViewById(R.id.button_skype_save_username);
        TextView helpLink = findViewById(R.id.link_skype_help_username);

        storedUsername = getAccountsID();   // Get stored username from database connect accounts table

        if (storedUsername != null) {   // If username exists, insert into username EditText element
            inputUsername.setText(storedUsername);
            // Puts the cursor after the last character, so a 6-character name places it at index
            // 6.
            inputUsername.setSelection(storedUsername.length());
        }

        helpLink.setOnClickListener(new View.OnClickListener() {    // Help link for user to find his Skype username
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.skype.com/en/faq/FA10858/what-s-my-skype-name"));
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
                    Database database = new Database(SkypeActivity.this);
                    database.open();

                    // A row is inserted only when the table has no rows; every other path uses the
                    // update methods. The log status follows the name: 1 when one is saved, 0 when
                    // it is cleared.
                    if (database.checkDatabaseEmpty("accounts")) {    // Account table is empty, insert new row
                        if (!updateInput.matches("")) { // User has entered a username
                            database.insertSkypeAccount(updateInput);
                            database.updateSkypeAccountLogStatus(1);
                            // Kept in step with the database, so a second save in the same session
                            // compares against what was just written.
                            storedUsername = updateInput;
                            successful = true;
                        }
                        else {  // No username entered, show snackbar
                            Snackbar.make(view, R.string.snackbar_hint_skype, Snackbar.LENGTH_LONG).show();
                        }
                    }
                    else {  // Account table not empty
                        // Both null and "" mean no stored name, so a name cleared earlier is saved
                        // again through the update path rather than inserted.
                        if (storedUsername != null && !storedUsername.matches("")) {    // Stored username exists, update with new UID
                            if (updateInput.matches("")) {  // User deleted the stored username from database, update anyway with ""
                                database.updateSkypeAccount("");
                                database.updateSkypeAccountLogStatus(0);
                                storedUsername = "";
                                successful = true;
                            }
                            else if (!updateInput.equals(storedUsername)) {    // New username entered
                                database.updateSkypeAccount(updateInput);
                                database.updateSkypeAccountLogStatus(1);
                                storedUsername = updateInput;
                                successful = true;
                            }
                            else {  // New input username is the same as the stored username, show snackbar
                                Snackbar.make(view, R.string.snackbar_same_username, Snackbar.LENGTH_LONG).show();
                            }
                        }
                        else {  // No stored username exists, update column with input text
                            if (!updateInput.matches("")) {  // User has entered a username
                                database.updateSkypeAccount(updateInput);
                                database.updateSkypeAccountLogStatus(1);
                                storedUsername = updateInput;
                                successful = true;
                            }
                            else {  // No username entered, show snackbar
                                Snackbar.make(view, R.string.snackbar_hint_skype, Snackbar.LENGTH_LONG).show();
                            }
                        }
                    }
                    database.close();
                }
                catch (Exception ex) {
                    Snackbar.make(view, getResources().getString(R.string.snackbar_error) + ex.getMessage(), Snackbar.LENGTH_LONG).show();
                }

                // Reached even after an exception, but the flag is only true if a write branch
                // completed. The Back action closes the activity.
                if (successful) {
                    Snackbar.make(view, R.string.snackbar_changes_successful, Snackbar.LENGTH_LONG)
                            .setAction(R.string.snackbar_action_back, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    SkypeActivity.this.finish();
                                }
                            })
                            .show();
                }
            }
        });
    }

    /**
     * Get stored Skype UID from database connect accounts table
     * @return - UID value or null if nothing found
     */
    public String getAccountsID() {
        String accountsID = null;

        try {
            Database database = new Database(this);
            database.open();

            // Query database and obtain the value in the 'skype_id' column
            Cursor cursor = database.getConnectedAccountsId();
            // With several rows the loop keeps overwriting, so the last row's value is returned.
            // No rows, or any exception, give null.
            if (cursor != null && cursor.getCount() != 0) {  // Table has values
                if (cursor.moveToFirst()) {  // Table has values to loop over
                    do {
                        accountsID = cursor.getString(cursor.getColumnIndex("skype_id")); // Return the value in the 'skype_id' column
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
