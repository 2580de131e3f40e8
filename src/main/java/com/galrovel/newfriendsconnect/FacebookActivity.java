/*
 * Lets the user enter, save, clear and test a Facebook username, kept in the Facebook columns of
 * the single accounts row through Database. onCreate reads the stored ID once into storedUsername,
 * fills the text field with it and wires three click handlers: a help link, a save button that
 * inserts or updates the row and its log status, and a test button that opens the profile.
 * storedUsername is shared between loading and saving and is updated after each write, so later
 * saves compare against the last value written instead of rereading the database.
 */
package com.galrovel.newfriendsconnect;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class FacebookActivity extends AppCompatActivity
{
    /**
     * Null when no row or ID was read, empty after the user clears the ID; the save handler uses
     * it to choose between setting, changing and clearing.
     */
    String storedUsername = null;

    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facebook);

        // Window.setNavigationBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            try
            {
                getWindow().setNavigationBarColor (ContextCompat.getColor(this, R.color.color_facebook_background));
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        final EditText input_username = findViewById(R.id.input_facebook_username);
        final Button buttonTestUsername = findViewById(R.id.button_facebook_test_username);
        final Button buttonSaveUsername = findViewById(R.id.button_facebook_save_username);
        final TextView linkHelpUsername = findViewById(R.id.link_facebook_help_username);

        // Read before the listeners are attached, so the first save already knows what is stored.
        storedUsername = getAccountsID();

        if (storedUsername != null)
        {
            input_username.setText(storedUsername);
            // Places the cursor after the last character of the loaded name.
            input_username.setSelection(storedUsername.length());
        }

        linkHelpUsername.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.facebook.com/help/www/162586890471598?helpref=platform_switcher"));
                startActivity(browserIntent);
            }
        });

        buttonSaveUsername.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Trimmed so input made only of spaces counts as empty; matches("") is true only
                // for the empty string.
                String passedUser = input_username.getText().toString().trim();
                Database db;
                boolean dbSuccess;

                try
                {
                    dbSuccess = true;

                    db = new Database(FacebookActivity.this);
                    // Sets the shared static handle that checkDatabaseEmpty and the insert and
                    // update calls below rely on.
                    db.open();

                    // An empty table means no row yet, so the ID is inserted as a new row and the
                    // status update then reaches that row as _id 1.
                    if(db.checkDatabaseEmpty(Database.DATABASE_TABLE_ACCOUNTS))
                    {
                        if(!passedUser.matches(""))
                        {
                            db.insertFacebookAccount(passedUser);
                            db.updateFacebookAccountLogStatus(1);
                            storedUsername = passedUser;
                        }
                        else
                        {
                            dbSuccess = false;
                            Snackbar.make(view, R.string.snackbar_hint_facebook, Snackbar.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        // The row exists and holds an ID: empty input clears it, a different input
                        // replaces it, the same input writes nothing. Example: stored "abc" and
                        // input "abc" show the same-username message and leave dbSuccess false.
                        if ((storedUsername != null) && !storedUsername.matches(""))
                        {
                            if (passedUser.matches(""))
                            {
                                db.updateFacebookAccount("");
                                db.updateFacebookAccountLogStatus(0);
                                storedUsername = "";
                            }
                            else if (!passedUser.equals(storedUsername))
                            {
                                db.updateFacebookAccount(passedUser);
                                db.updateFacebookAccountLogStatus(1);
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
                            // The row exists but has no Facebook ID, for example after another
                            // screen created it or after a clear; a non-empty input is written
                            // into that row.
                            if(!passedUser.matches(""))
                            {
                                db.updateFacebookAccount(passedUser);
                                db.updateFacebookAccountLogStatus(1);
                                storedUsername = passedUser;
                            }
                            else
                            {
                                dbSuccess = false;
                                Snackbar.make(view, R.string.snackbar_hint_facebook, Snackbar.LENGTH_LONG).show();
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
                    // A failure while constructing, opening, checking or writing ends here, and
                    // the error text is shown instead of the success message.
                    dbSuccess = false;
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

        buttonTestUsername.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                String passedUser = input_username.getText().toString().trim();
                // Testing uses the field's current text, so an unsaved ID can be checked before
                // saving.
                if (!passedUser.matches(""))
                {
                    viewFacebookProfile(passedUser);
                }
                else
                {
                    Snackbar.make(v, R.string.snackbar_no_username_entered, Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }

    public String getFacebookPageURL(String sUserName)
    {
        String FACEBOOK_URL = "https://www.facebook.com/" + sUserName;
        String FACEBOOK_PAGE_ID = sUserName;
        PackageManager packageManager = getPackageManager();
        try
        {
            int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
            if (versionCode >= 3002850)
            { //newer versions of fb app
                return "fb://facewebmodal/f?href=" + FACEBOOK_URL;
            }
            else
            { //older versions of fb app
                return "fb://profile/" + FACEBOOK_PAGE_ID;
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return FACEBOOK_URL; //normal web url
        }
    }

    /**
     * If no activity handles the chosen URI, it retries once with the web profile URL.
     */
    public void viewFacebookProfile(String sUsername)
    {
        Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
        facebookIntent.setData(Uri.parse(getFacebookPageURL(sUsername)));
        try
        {
            startActivity(facebookIntent);
        }
        catch (ActivityNotFoundException e)
        {
            facebookIntent.setData(Uri.parse("https://www.facebook.com/" + sUsername));
            startActivity(facebookIntent);
            e.printStackTrace();
        }
    }

    /**
     * Opens its own Database instance; getConnectedAccountsId then closes the shared handle and
     * reopens it through this instance's helper, which db.close releases. The loop keeps the last
     * row's value, and the query's _id filter allows at most one row. Returns null when there is
     * no row, the column is NULL, or anything throws.
     */
    public String getAccountsID()
    {
        Cursor cursor;
        String sReturn = null;
        try
        {
            Database db = new Database(FacebookActivity.this);
            db.open();

            cursor = db.getConnectedAccountsId();

            if (cursor != null && cursor.getCount()!= 0 && cursor.moveToFirst())
            {
                do
                {
                    sReturn = cursor.getString(cursor.getColumnIndex(Database.KEY_FACEBOOK_ACCOUNT_ID));
                } while (cursor.moveToNext());
            }
            if (cursor != null)
            {
                // The cursor is closed before db.close so it is not left on a closed database.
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
