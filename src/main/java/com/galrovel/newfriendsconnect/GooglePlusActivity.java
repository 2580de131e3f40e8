/*
 * Lets the user enter, save, clear and test a Google Plus ID, kept in the Google Plus columns of
 * the single accounts row through Database. onCreate themes the action bar and system bars, reads
 * the stored ID once into storedUsername, fills the text field and wires three handlers: a help
 * link that runs a web search, a save button that inserts or updates the row and its log status,
 * and a test button that opens the profile page. storedUsername is updated after each write, so
 * later saves compare against the last value written instead of rereading the database.
 */
package com.galrovel.newfriendsconnect;

import android.content.ActivityNotFoundException;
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class GooglePlusActivity extends AppCompatActivity
{
    /**
     * Null when nothing was read, empty after a clear; the save handler uses it to tell setting,
     * changing and clearing apart.
     */
    String storedUsername = null;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_plus);

        // getSupportActionBar returns null when the theme has no action bar, so the color is only
        // applied when one exists.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.color_google_plus_background)));
        }

        // Both window color setters exist only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            try
            {
                getWindow().setNavigationBarColor (ContextCompat.getColor(this, R.color.color_google_plus_background));
                getWindow().setStatusBarColor (ContextCompat.getColor(this, R.color.color_google_plus_background_dark));
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        final EditText input_google_plus_id = findViewById(R.id.input_google_plus_id);
        final Button buttonTestGooglePlusID = findViewById(R.id.button_google_plus_test_id);
        final Button buttonSaveGooglePlusID = findViewById(R.id.button_google_plus_save_id);
        final TextView linkHelpGooglePlusID = findViewById(R.id.link_google_plus_help_id);

        // Loaded before any listener is attached, so the first save already compares against the
        // stored value.
        storedUsername = getAccountsID();

        if (storedUsername != null)
        {
            input_google_plus_id.setText(storedUsername);
            input_google_plus_id.setSelection(storedUsername.length());
        }

        linkHelpGooglePlusID.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The search text comes from a string resource and is URL-encoded before it is
                // placed after the query marker.
                String urlUnEncoded = getString(R.string.google_search_gp_id);
                String urlEncoded = urlUnEncoded;
                try
                {
                    // UTF-8 is a charset every Java platform must support, so the catch, which
                    // keeps the unencoded text, does not run in practice.
                    urlEncoded = URLEncoder.encode(urlUnEncoded, "UTF-8");
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }

                String url = "http://www.google.com/#q=" + urlEncoded;
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        buttonSaveGooglePlusID.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Trimmed so whitespace-only input counts as empty; matches("") is true only for
                // the empty string.
                String passedUser = input_google_plus_id.getText().toString().trim();
                // Starts as null so the catch block can tell whether an instance was created
                // before closing it.
                Database db = null;
                boolean dbSuccess;

                try
                {
                    dbSuccess = true;

                    db = new Database(GooglePlusActivity.this);
                    db.open();

                    // An empty table gets a fresh row whose _id is 1, which the following status
                    // update then reaches.
                    if(db.checkDatabaseEmpty(Database.DATABASE_TABLE_ACCOUNTS))
                    {
                        if(!passedUser.matches(""))
                        {
                            db.insertGooglePlusAccount(passedUser);
                            db.updateGooglePlusAccountLogStatus(1);
                            storedUsername = passedUser;
                        }
                        else
                        {
                            dbSuccess = false;
                            Snackbar.make(view, R.string.snackbar_hint_google_plus, Snackbar.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        // A stored non-empty ID: empty input clears it with status 0, a new value
                        // replaces it with status 1, and the same value writes nothing and shows
                        // the same-username message.
                        if ((storedUsername != null) && !storedUsername.matches(""))
                        {
                            if (passedUser.matches(""))
                            {
                                db.updateGooglePlusAccount("");
                                db.updateGooglePlusAccountLogStatus(0);
                                storedUsername = "";
                            }
                            else if (!passedUser.equals(storedUsername))
                            {
                                db.updateGooglePlusAccount(passedUser);
                                db.updateGooglePlusAccountLogStatus(1);
                                storedUsername = passedUser;
                            }
                            else
                            {
                                dbSuccess = false;
                                Snackbar.make(view, R.string.snackbar_same_username, Snackbar.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            // The row exists without a Google Plus ID, for example after another
                            // screen created it; a non-empty input is written into it.
                            if(!passedUser.matches(""))
                            {
                                db.updateGooglePlusAccount(passedUser);
                                db.updateGooglePlusAccountLogStatus(1);
                                storedUsername = passedUser;
                            }
                            else
                            {
                                dbSuccess = false;
                                Snackbar.make(view, R.string.snackbar_hint_google_plus, Snackbar.LENGTH_LONG).show();
                            }
                        }
                    }

                    /* A failure while closing is reported but keeps the save result */
                    try
                    {
                        db.close();
                    }
                    catch (Exception e)
                    {
                        Snackbar.make(view, getString(R.string.snackbar_error) + e.getMessage(), Snackbar.LENGTH_LONG).show();
                    }
                }
                catch (Exception e)
                {
                    // When the instance was created before the error, its database is closed here
                    // before the error text is shown.
                    dbSuccess = false;
                    if (db != null)
                    {
                        db.close();
                    }
                    Snackbar.make(view, getString(R.string.snackbar_error) + e.getMessage(), Snackbar.LENGTH_LONG).show();
                }

                if(dbSuccess)
                {
                    // The Back action finishes the activity and returns to whatever launched it.
                    Snackbar.make(view, R.string.snackbar_changes_successful, Snackbar.LENGTH_LONG)
                            .setAction(getResources().getString(R.string.snackbar_action_back), new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    finish();
                                }
                            }).show();
                }
            }
        });

        buttonTestGooglePlusID.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Uses the field's current text, so an ID can be tested before it is saved.
                String passedUser = input_google_plus_id.getText().toString().trim();
                if (!passedUser.matches(""))
                {
                    // The clicked view is passed on so a missing-app message can be anchored to
                    // it.
                    viewGooglePlusProfile(passedUser, v);
                }
                else
                {
                    Snackbar.make(v, R.string.snackbar_no_username_entered, Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }

    public void viewGooglePlusProfile(String sUsername, View v)
    {
        // Always opens the web profile URL built from the ID; no app-specific URI is tried.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/" + sUsername));

        try
        {
            startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            // Shown when no installed app can handle the web URL.
            Snackbar.make(v, R.string.snackbar_no_app_found_link, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Opens its own Database; getConnectedAccountsId closes the shared handle and reopens it
     * through this instance's helper, which db.close then releases. The query's _id filter allows
     * at most one row, so the loop yields that row's Google Plus ID. Returns null when there is no
     * row, the column is NULL, or anything throws.
     */
    public String getAccountsID()
    {
        Cursor cursor;
        String sReturn = null;
        try
        {
            Database db = new Database(GooglePlusActivity.this);
            db.open();

            cursor = db.getConnectedAccountsId();

            if (cursor != null && cursor.getCount()!= 0 && cursor.moveToFirst())
            {
                do
                {
                    sReturn = cursor.getString(cursor.getColumnIndex(Database.KEY_GOOGLE_PLUS_ACCOUNT_ID));
                } while (cursor.moveToNext());
            }
            if (cursor != null)
            {
                // Closed before db.close so the cursor is not left on a closed database.
                cursor.close();
            }
            db.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return sReturn;
    }
}
