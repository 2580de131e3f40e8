package com.galrovel.newfriendsconnect;

import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * An activity to edit the Viber phone number
 */
public class ViberActivity extends AppCompatActivity {
    /**
     * Stored form of the number, with '.' where the user typed '+'. It is null when nothing was
     * loaded and "" after the user clears it.
     */
    String storedNumber = null;   // Stored Viber phone number
    /**
     * Set after the phone-number prompt has been shown from a "no" on the WhatsApp prompt, so
     * declining again does not reopen it.
     */
    boolean showedOnce = false; // Stop multiple dialogs from being displayed
    /**
     * Read when "yes" is clicked, not when the dialog was built. After the WhatsApp number is
     * declined, the same builder's "yes" saves phoneID instead.
     */
    boolean savePhoneNumber = false;    // Set to true if user wants to save phone number instead of WhatsApp number

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viber);

        ActionBar actionBar = getSupportActionBar();    // Change action bar color to match Viber
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.color_viber_background)));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {    // Change navigation and status bar colors for API version 21 and above
            try {
                getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.color_viber_background));
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.color_viber_background_dark));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        final EditText inputPhoneNumber = findViewById(R.id.input_viber_phone_number);  // Layout widgets
        final Button saveButton = findViewById(R.id.button_viber_save_number);

        storedNumber = getAccountsID(); // Get stored Viber number from database connect accounts table

        if (storedNumber != null && !storedNumber.matches("")) {    // If phone number exists, insert into phone number EditText element
            // Numbers are stored with '.' and shown with '+', e.g. stored ".123" is displayed as
            // "+123".
            if (storedNumber.contains(".")) {   // Number contains '.', convert to '+' before inserting into EditText
                String phoneNumber = storedNumber.replace(".", "+");
                inputPhoneNumber.setText(phoneNumber);
                inputPhoneNumber.setSelection(phoneNumber.length());
            }
            else {  // No '.' to replace
                inputPhoneNumber.setText(storedNumber);
                inputPhoneNumber.setSelection(storedNumber.length());
            }
        }
        else {  // No Viber number stored yet, check if phone number or WhatsApp number exists, then offer to insert it into EditText
            // Only offered when no Viber number is stored. The WhatsApp number is offered first;
            // the phone number is offered if there is no WhatsApp number, or after the WhatsApp
            // one is declined.
            final String whatsAppID = getWhatsAppID();
            final String phoneID = getPhoneID();

            if (whatsAppID != null && !whatsAppID.matches("")) {    // WhatsApp ID available
                // Declared final so the "no" listener can reuse this builder, keeping both
                // buttons, for the phone-number prompt.
                final AlertDialog.Builder builder = new AlertDialog.Builder(ViberActivity.this);
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            Database database = new Database(ViberActivity.this);
                            database.open();

                            if (!savePhoneNumber) { // Save WhatsApp number
                                database.updateViberAccount(whatsAppID);
                                database.updateViberAccountLogStatus(1);
                                storedNumber = whatsAppID;

                                if (whatsAppID.contains(".")) { // Replace '.' with '+' before inserting into the UI
                                    inputPhoneNumber.setText(whatsAppID.replace(".", "+"));
                                }
                                else {  // No '.' in the id string
                                    inputPhoneNumber.setText(whatsAppID);
                                }
                                // replace swaps one character for one, so the raw length equals
                                // the displayed length and the cursor lands at the end.
                                inputPhoneNumber.setSelection(whatsAppID.length());
                            }
                            else {  // Save phone number second option
                                database.updateViberAccount(phoneID);
                                database.updateViberAccountLogStatus(1);
                                storedNumber = phoneID;

                                if (phoneID.contains(".")) {
                                    inputPhoneNumber.setText(phoneID.replace(".", "+"));
                                }
                                else {
                                    inputPhoneNumber.setText(phoneID);
                                }
                                inputPhoneNumber.setSelection(phoneID.length());
                            }

                            database.close();
                            // The success snackbar is only reached if every database call above
                            // returned without throwing.
                            Snackbar.make(findViewById(R.id.layout_number_viber), R.string.snackbar_changes_successful, Snackbar.LENGTH_LONG)
                                    .setAction(getResources().getString(R.string.snackbar_action_back), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            finish();
                                        }
                                    }).show();
                        }
                        catch (Exception ex) {
                            Snackbar.make(findViewById(R.id.layout_number_viber), getResources().getString(R.string.snackbar_error)
                                    + ex.getMessage(), Snackbar.LENGTH_LONG).show();
                            ex.printStackTrace();
                        }
                    }})
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The second prompt appears only when the phone number is non-empty
                            // and differs from the WhatsApp number. Otherwise declining ends the
                            // offer.
                            if (phoneID != null && !phoneID.equals(whatsAppID) && !phoneID.matches("")) {  // WhatsApp and ID is different, offer to save phone number
                                savePhoneNumber = true;
                                if (phoneID.contains(".")) {
                                    String number = getString(R.string.snackbar_detected_phone_number) + phoneID.replace(".", "+");
                                    builder.setMessage(number);
                                }
                                else {  // No '.' in the id string
                                    String number = getString(R.string.snackbar_detected_phone_number) + phoneID;
                                    builder.setMessage(number);
                                }

                                if (!showedOnce) {   // Prevent dialog from being displayed multiple times
                                    // show() builds a new dialog from the reused builder, with the
                                    // phone-number message and the same buttons.
                                    builder.show();
                                    showedOnce = true;
                                }
                            }
                        }
                    });
                // The message shows the '+' form, while "yes" saves the stored '.' form.
                if (whatsAppID.contains(".")) { // Store '.' in DB and replace with '+' when displaying in UI
                    String number = getString(R.string.snackbar_detected_whats_app) + whatsAppID.replace(".", "+");
                    builder.setMessage(number);
                }
                else {  // No '.' in the id string
                    String number = getString(R.string.snackbar_detected_whats_app) + whatsAppID;
                    builder.setMessage(number);
                }
                builder.create().show();
            }
            else if (phoneID != null && !phoneID.matches("")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ViberActivity.this);
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            Database database = new Database(ViberActivity.this);
                            database.open();

                            // Save phone number
                            database.updateViberAccount(phoneID);
                            database.updateViberAccountLogStatus(1);
                            storedNumber = phoneID;

                            if (phoneID.contains(".")) {
                                inputPhoneNumber.setText(phoneID.replace(".", "+"));
                            }
                            else {
                                inputPhoneNumber.setText(phoneID);
                            }
                            inputPhoneNumber.setSelection(phoneID.length());

                            database.close();
                            Snackbar.make(findViewById(R.id.layout_number_viber), R.string.snackbar_changes_successful, Snackbar.LENGTH_LONG)
                                    .setAction(getResources().getString(R.string.snackbar_action_back), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            finish();
                                        }
                                    }).show();
                        }
                        catch (Exception ex) {
                            Snackbar.make(findViewById(R.id.layout_number_viber), getResources().getString(R.string.snackbar_error)
                                    + ex.getMessage(), Snackbar.LENGTH_LONG).show();
                            ex.printStackTrace();
                        }
                    }})
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        // Declining leaves the field empty and writes nothing.
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
                if (phoneID.contains(".")) {
                    String number = getString(R.string.snackbar_detected_phone_number) + phoneID.replace(".", "+");
                    builder.setMessage(number);
                }
                else {  // No '.' in the id string
                    String number = getString(R.string.snackbar_detected_phone_number) + phoneID;
                    builder.setMessage(number);
                }
                builder.create().show();
            }
        }

        saveButton.setOnClickListener(new View.OnClickListener() {  // Save button clicked
            @Override
            public void onClick(View view) {
                // Trimmed first, so input made only of spaces counts as empty.
                String updateInput = inputPhoneNumber.getText().toString().trim();
                boolean successful = false;  // Save updated successfully

                // Converted to the stored form before any comparison, so input and storedNumber
                // are compared in the same form, e.g. "+123" becomes ".123".
                if (updateInput.contains("+")) {    // Replace '+' with '.' before storing the number in database
                    updateInput = updateInput.replace("+", ".");
                }

                try {
                    Database database = new Database(ViberActivity.this);
                    database.open();

                    // A row is inserted only when the table has no rows; every other path uses the
                    // update methods. The log status is 1 while a number is saved and 0 once it is
                    // cleared.
                    if (database.checkDatabaseEmpty("accounts")) {    // Account table is empty, insert new row
                        if (!updateInput.matches("")) { // User has entered a number
                            database.insertViberAccount(updateInput);
                            database.updateViberAccountLogStatus(1);
                            // Kept in the stored '.' form, matching what the next save compares
                            // against.
                            storedNumber = updateInput;
                            successful = true;
                        }
                        else {  // No number entered, show snackbar
                            Snackbar.make(view, R.string.snackbar_hint_number, Snackbar.LENGTH_LONG).show();
                        }
                    }
                    else {  // Account table not empty
                        // Both null and "" mean no stored number, so a number cleared earlier goes
                        // through the update path rather than a second insert.
                        if (storedNumber != null && !storedNumber.matches("")) {    // Stored number exists, update with new UID
                            if (updateInput.matches("")) {  // User deleted the stored number from database, update anyway with ""
                                database.updateViberAccount("");
                                database.updateViberAccountLogStatus(0);
                                storedNumber = "";
                                successful = true;
                            }
                            else if (!updateInput.equals(storedNumber)) {    // New number entered
                                database.updateViberAccount(updateInput);
                                database.updateViberAccountLogStatus(1);
                                storedNumber = updateInput;
                                successful = true;
                            }
                            else {  // New input number is the same as the stored number, show snackbar
                                Snackbar.make(view, R.string.snackbar_same_number, Snackbar.LENGTH_LONG).show();
                            }
                        }
                        else {  // No stored number exists, update column with input text
                            if (!updateInput.matches("")) {  // User has entered a number
                                database.updateViberAccount(updateInput);
                                database.updateViberAccountLogStatus(1);
                                storedNumber = updateInput;
                                successful = true;
                            }
                            else {  // No number entered, show snackbar
                                Snackbar.make(view, R.string.snackbar_hint_number, Snackbar.LENGTH_LONG).show();
                            }
                        }
                    }
                    database.close();
                }
                catch (Exception ex) {
                    Snackbar.make(view, getResources().getString(R.string.snackbar_error) + ex.getMessage(), Snackbar.LENGTH_LONG).show();
                    ex.printStackTrace();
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
    }

    /**
     * Get stored Viber UID from database connect accounts table
     * @return - UID value or null if nothing found
     */
    public String getAccountsID() {
        String accountsID = null;

        try {
            Database database = new Database(this);
            database.open();

            // Query database and obtain the value in the 'viber_id' column
            Cursor cursor = database.getConnectedAccountsId();
            // With several rows the loop keeps overwriting, so the last row's value is returned.
            // No rows, or any exception, give null.
            if (cursor != null && cursor.getCount() != 0) {  // Table has values
                if (cursor.moveToFirst()) {  // Table has values to loop over
                    do {
                        accountsID = cursor.getString(cursor.getColumnIndex("viber_id")); // Return the value in the 'viber_id' column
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

    /**
     * Get stored WhatsApp id from database connect accounts table
     * @return - WhatsApp id value or null if nothing found
     */
    public String getWhatsAppID() {
        // Opens its own Database and runs the same query as getAccountsID, reading a different
        // column.
        String whatsAppID = null;

        try {
            Database database = new Database(this);
            database.open();

            // Query database and obtain the value in the 'whatsapp_id' column
            Cursor cursor = database.getConnectedAccountsId();
            // The last row's value wins. No rows, a missing value or an exception leave null,
            // which onCreate treats as no WhatsApp number.
            if (cursor != null && cursor.getCount() != 0) {  // Table has values
                if (cursor.moveToFirst()) {  // Table has values to loop over
                    do {
                        whatsAppID = cursor.getString(cursor.getColumnIndex("whatsapp_id")); // Return the value in the 'whatsapp_id' column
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

        return whatsAppID;
    }

    /**
     * Get stored phone id from database connect accounts table
     * @return - phone id value or null if nothing found
     */
    public String getPhoneID() {
        // Same query again, reading the phone column.
        String phoneID = null;

        try {
            Database database = new Database(this);
            database.open();

            // Query database and obtain the value in the 'phone_id' column
            Cursor cursor = database.getConnectedAccountsId();
            // The last row's value wins. No rows or an exception give null, which onCreate treats
            // as no phone number.
            if (cursor != null && cursor.getCount() != 0) {  // Table has values
                if (cursor.moveToFirst()) {  // Table has values to loop over
                    do {
                        phoneID = cursor.getString(cursor.getColumnIndex("phone_id")); // Return the value in the 'phone_id' column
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

        return phoneID;
    }
}
