/*
 * Lets the user view and save one account identifier kept in the "accounts" table of the app's
 * Database. On creation, getAccountsID reads the stored value and fills the input with it. Each
 * click on the save button then inserts, updates or clears that value, and sets a log status of 1
 * when a value is saved or 0 when it is cleared. The storedUsername field holds the last value
 * known to be in the database, so each click compares against it.
 */
package com.galrovel.newfriendsconnect;

import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

public class EmailActivity extends AppCompatActivity {

    /**
     * Stays null until getAccountsID finds a row, and becomes "" after a clear, so both null and
     * "" mean no value is stored.
     */
    String storedUsername = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_email);

        // setNavigationBarColor exists only from Lollipop on; any failure here is only printed and
        // does not stop the screen from loading.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){

            try{
            Window window= EmailActivity.this.getWindow();
            window.setNavigationBarColor(ContextCompat.getColor(EmailActivity.this, R.color.color_phone_background));
            }  catch(Exception ex){
                ex.printStackTrace();
            }

        }

        final EditText inputUsername = findViewById(R.id.input_email);
        Button buttonSave = findViewById(R.id.button_email_save_id);

        storedUsername = getAccountsID();

        if(storedUsername != null){
            inputUsername.setText(storedUsername);
            // Puts the text cursor after the last character, e.g. at position 5 for a
            // five-character value.
            inputUsername.setSelection(storedUsername.length());
        }

        buttonSave.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(final View v) {

                boolean isActionSuccessful = false;
                // Trimmed so that input of only spaces counts as empty; matches("") is true only
                // for the empty string.
                String username = inputUsername.getText().toString().trim();

                try{
                    Database database = new Database(EmailActivity.this);

                    database.open();

                    // An empty table needs a new row inserted, while every later save updates the
                    // existing row; empty input on an empty table only shows a hint.
                    if(database.checkDatabaseEmpty("accounts")){

                        if(!username.matches("")){
                            database.insertGooglePlusAccount(username);

                            database.updateGooglePlusAccountLogStatus(1);
                            storedUsername = username;
                            isActionSuccessful = true;

                        }else{
                            Snackbar.make(v, getResources().getString(R.string.snackbar_hint_email), Snackbar.LENGTH_LONG).show();
                        }


                    }else{

                        // With a value already stored, empty input clears it (status 0), a
                        // different value replaces it (status 1), and the same value only shows a
                        // warning.
                        if(storedUsername != null && !storedUsername.matches("")){
                            if(username.matches("")){
                                database.updateGooglePlusAccount("");
                                database.updateGooglePlusAccountLogStatus(0);
                                storedUsername = "";
                                isActionSuccessful = true;

                            }else if(!username.equals(storedUsername)){
                                database.updateGooglePlusAccount(username);
                                database.updateGooglePlusAccountLogStatus(1);
                                storedUsername = username;
                                isActionSuccessful = true;

                            }else{
                                Snackbar.make(v, getResources().getString(R.string.snackbar_same_username), Snackbar.LENGTH_LONG).show();
                            }

                        }else{
                            // Rows exist but nothing is stored yet, so only non-empty input is
                            // written.
                            if(!username.matches("")){
                                database.updateGooglePlusAccount(username);
                                database.updateGooglePlusAccountLogStatus(1);
                                storedUsername = username;
                                isActionSuccessful = true;
                            }else{
                                Snackbar.make(v, getResources().getString(R.string.snackbar_hint_email), Snackbar.LENGTH_LONG).show();
                            }

                        }
                    }

                    // Skipped when an exception is thrown above; the error Snackbar then shows the
                    // exception message after the fixed text.
                    database.close();
                }catch(Exception ex){
                    Snackbar.make(v, getResources().getString(R.string.snackbar_database_error) + ex.getMessage(), Snackbar.LENGTH_LONG).show();
                }




                // The flag is set only after the writes have returned, so a failed write leads to
                // the error Snackbar alone.
                if(isActionSuccessful){
                    Snackbar.make(v, getResources().getString(R.string.snackbar_changes_successful), Snackbar.LENGTH_LONG)
                            .setAction(getResources().getString(R.string.snackbar_action_back), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    finish();
                                }
                            }).show();
                }

                }

        });

    }

    /**
     * Returns the google_plus_id of the last row the cursor yields, because the loop overwrites
     * result on each row. It returns null when there are no rows or when an exception is thrown,
     * which is printed.
     */
    public String getAccountsID(){
        String result = null;

        try{
            Database database = new Database(EmailActivity.this);

            database.open();

            Cursor cursor = database.getConnectedAccountsId();
            if(cursor!=null && cursor.getCount()!=0){

                if(cursor.moveToFirst()){
                    do{

                        result = cursor.getString(cursor.getColumnIndex("google_plus_id"));

                    }while(cursor.moveToNext());
                }

            }

            if (cursor != null) {
                cursor.close();
            }
            database.close();

        }catch(Exception ex){
            ex.printStackTrace();
        }

        return result;
    }
}
