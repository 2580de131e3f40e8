/*
 * Lets the user save a phone number in the "accounts" table and, when none is stored yet, offers
 * numbers found in the viber_id and whatsapp_id columns. Numbers are stored with "." in place of
 * "+" and shown with "+" again, so "+123" is saved as ".123" and displayed as "+123". On start-up
 * onCreate reads the stored number; if it is empty it asks about the Viber value first and, if the
 * user declines, about a differing WhatsApp value, and the fields saveWhatsApp and showedOnce
 * steer that second prompt. The Save button then inserts, updates or clears the number, comparing
 * it with storedNumber as it was last loaded or saved.
 */
package com.galrovel.newfriendsconnect;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

public class PhoneNumberActivity extends AppCompatActivity {
    /**
     * Last known saved number in stored form (with "."), null when nothing was read and "" after
     * the user cleared it.
     */
    String storedNumber = null;
    /**
     * Set after the WhatsApp prompt has been shown, so declining that second prompt cannot show it
     * again.
     */
    boolean showedOnce = false;
    /**
     * Set when the user declines the Viber prompt and a different WhatsApp number exists; the
     * shared Yes listener then saves the WhatsApp number instead of the Viber one.
     */
    boolean saveWhatsApp = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_number);

        // setNavigationBarColor exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Window window = this.getWindow();
                window.setNavigationBarColor(ContextCompat.getColor(this, R.color.color_phone_background));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        final EditText inputPhoneNumber = findViewById(R.id.input_phone_number);
        Button buttonPhoneSaveNumber = findViewById(R.id.button_phone_save_number);

        storedNumber = getAccountsID();

        if (storedNumber != null && !storedNumber.matches("")) {
            // Converts the stored form back for display, for example ".123" becomes "+123".
            if (storedNumber.contains(".")) {
                String number = storedNumber.replace(".", "+");
                inputPhoneNumber.setText(number);
                inputPhoneNumber.setSelection(number.length());
            } else {
                inputPhoneNumber.setText(storedNumber);
                inputPhoneNumber.setSelection(storedNumber.length());
            }

        } else {
            // Each lookup opens its own Database and cursor, and the prompts below are shown only
            // when no phone number is stored yet.
            final String viberID = getViberID();
            final String whatsAppID = getWhatsAppID();

            // The Viber value is offered first; the WhatsApp value is offered only when there is
            // no Viber value or the user declines it.
            if (viberID != null && !viberID.matches("")) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Database db = null;

                        // save the detected number
                        try {
                            db = new Database(PhoneNumberActivity.this);
                            db.open();

                            // The same positive listener serves both prompts, so this flag decides
                            // which detected value is written.
                            if (!saveWhatsApp) {
                                db.updatePhoneAccount(viberID);
                                db.updatePhoneAccountLogStatus(1);

                                storedNumber = viberID; // store the new Phone Account

                                if (viberID.contains(".")) {
                                    inputPhoneNumber.setText(viberID.replace(".", "+"));
                                } else {
                                    inputPhoneNumber.setText(viberID);
                                }
                                // Replacing "." with "+" keeps the length, so the stored value's
                                // length is a valid cursor position in the displayed text.
                                inputPhoneNumber.setSelection(viberID.length());
                            } else {
                                db.updatePhoneAccount(whatsAppID);
                                db.updatePhoneAccountLogStatus(1);

                                storedNumber = whatsAppID; // store the new Phone Account

                                if (whatsAppID.contains(".")) {
                                    inputPhoneNumber.setText(whatsAppID.replace(".", "+"));
                                } else {
                                    inputPhoneNumber.setText(whatsAppID);
                                }
                                inputPhoneNumber.setSelection(whatsAppID.length());
                            }

                            // The database is closed before the success snackbar is built, so the
                            // message appears only after every write succeeded.
                            db.close();

                            Snackbar snackbar = Snackbar.make(findViewById(R.id.layout_login_phone), R.string.snackbar_changes_successful, Snackbar.LENGTH_LONG);
                            snackbar.setAction(getResources().getString(R.string.snackbar_action_back), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    PhoneNumberActivity.this.finish();
                                }
                            });
                            snackbar.show();

                        } catch (Exception e) {
                            // On failure the database is closed here as well when it was opened,
                            // and the error text is appended to the generic error message.
                            if (db != null) {
                                db.close();
                            }
                            Snackbar.make(findViewById(R.id.layout_login_phone), getString(R.string.snackbar_error) + e.getMessage(), Snackbar.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    }
                })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining offers WhatsApp only when it has a value and differs
                                // from the Viber value; a matching number would be the same offer
                                // again.
                                if (whatsAppID != null && !whatsAppID.matches("")) {
                                    if (!whatsAppID.equals(viberID)) {
                                        saveWhatsApp = true;
                                        if (whatsAppID.contains(".")) {
                                            // The builder keeps the Yes and No listeners, so
                                            // changing only the message turns it into the WhatsApp
                                            // prompt.
                                            builder.setMessage(getString(R.string.snackbar_detected_whats_app) + whatsAppID.replace(".", "+"));
                                        } else {
                                            builder.setMessage(getString(R.string.snackbar_detected_whats_app) + whatsAppID);
                                        }

                                        // builder.show creates a new dialog from the same builder,
                                        // and the flag limits this to one time.
                                        if (!showedOnce) {
                                            builder.show();
                                            showedOnce = true;
                                        }
                                    }
                                }
                            }
                        });
                if (viberID.contains(".")) {
                    builder.setMessage(getString(R.string.snackbar_detected_viber) + viberID.replace(".", "+"));
                } else {
                    builder.setMessage(getString(R.string.snackbar_detected_viber) + viberID);
                }

                // Shows the Viber prompt; all saving happens in the listeners above.
                builder.create().show();
            } else if (whatsAppID != null && !whatsAppID.matches("")) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Database db;

                        // save the WhatsApp number
                        try {
                            db = new Database(PhoneNumberActivity.this);
                            db.open();

                            // Writes through update, not insert, so it relies on an accounts row
                            // already existing.
                            db.updatePhoneAccount(whatsAppID);
                            db.updatePhoneAccountLogStatus(1);

                            storedNumber = whatsAppID; // store the new Phone Account

                            if (whatsAppID.contains(".")) {
                                inputPhoneNumber.setText(whatsAppID.replace(".", "+"));
                            } else {
                                inputPhoneNumber.setText(whatsAppID);
                            }
                            inputPhoneNumber.setSelection(whatsAppID.length());

                            db.close();

                            Snackbar snackbar = Snackbar.make(findViewById(R.id.layout_login_phone), R.string.snackbar_changes_successful, Snackbar.LENGTH_LONG);
                            snackbar.setAction(getResources().getString(R.string.snackbar_action_back), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    PhoneNumberActivity.this.finish();
                                }
                            });
                            snackbar.show();

                        } catch (Exception e) {
                            Snackbar.make(findViewById(R.id.layout_login_phone), getString(R.string.snackbar_error) + e.getMessage(), Snackbar.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    }
                })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            // Declining leaves the field empty and stores nothing.
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                if (whatsAppID.contains(".")) {
                    builder.setMessage(getString(R.string.snackbar_detected_whats_app) + whatsAppID.replace(".", "+"));
                } else {
                    builder.setMessage(getString(R.string.snackbar_detected_whats_app) + whatsAppID);
                }
                // Shows the WhatsApp-only prompt.
                builder.create().show();
            }
        }

        buttonPhoneSaveNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts true and is cleared on every path that writes nothing or throws, so
                // success is shown only after a write.
                boolean isSaved = true;
                Database db = null;

                String number = inputPhoneNumber.getText().toString().trim();

                // Converts to stored form before any comparison, so "+123" is compared with
                // storedNumber as ".123".
                if (number.contains("+")) {
                    number = number.replace("+", ".");
                }

                try {
                    db = new Database(PhoneNumberActivity.this);
                    db.open();

                    // With no row yet, the first non-empty number is inserted; later saves update
                    // the existing row.
                    if (db.checkDatabaseEmpty("accounts")) { // if the database is empty
                        if (!number.matches("")) { // if the field is not empty
                            db.insertPhoneAccount(number); // insert the new value as Phone Account
                            db.updatePhoneAccountLogStatus(1);

                            storedNumber = number; // store the new Phone Account
                        } else {
                            Snackbar.make(v, R.string.snackbar_hint_number, Snackbar.LENGTH_LONG).show();
                            isSaved = false;
                        }
                    } else {
                        // An empty input with a stored number clears it and sets the log status to
                        // 0, while any other change sets it to 1.
                        if (storedNumber != null && !storedNumber.matches("")) { // if a number is already stored
                            if (number.matches("")) { // field to be deleted
                                db.updatePhoneAccount("");
                                db.updatePhoneAccountLogStatus(0); // rewrite the Phone Account

                                storedNumber = ""; // store the new Phone Account
                            } else {
                                // Saving the same number again writes nothing and shows a hint.
                                if (!number.equals(storedNumber)) {
                                    db.updatePhoneAccount(number);
                                    db.updatePhoneAccountLogStatus(1); // rewrite the Phone Account

                                    storedNumber = number; // store the new Phone Account
                                } else {
                                    Snackbar.make(v, R.string.snackbar_same_number, Snackbar.LENGTH_LONG).show();
                                    isSaved = false;
                                }
                            }
                        } else {
                            // A row exists but holds no number, so a non-empty input is written as
                            // an update.
                            if (!number.matches("")) { // if the field is not empty
                                db.updatePhoneAccount(number);
                                db.updatePhoneAccountLogStatus(1); // rewrite the Phone Account

                                storedNumber = number; // store the new Phone Account
                            } else {
                                Snackbar.make(v, R.string.snackbar_hint_number, Snackbar.LENGTH_LONG).show();
                                isSaved = false;
                            }
                        }
                    }
                } catch (Exception e) {
                    // isSaved false suppresses the success message; the close step below still
                    // runs.
                    isSaved = false;
                    Snackbar.make(v, getString(R.string.snackbar_error) + e.getMessage(), Snackbar.LENGTH_LONG).show();
                    e.printStackTrace();
                }

                // a failed close is reported but keeps the result of the changes
                if (db != null) {
                    try {
                        db.close();
                    } catch (Exception e) {
                        Snackbar.make(v, getString(R.string.snackbar_error) + e.getMessage(), Snackbar.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }

                // The success snackbar offers an action that closes this activity.
                if (isSaved) {
                    Snackbar snackbar = Snackbar.make(v, R.string.snackbar_changes_successful, Snackbar.LENGTH_LONG);
                    snackbar.setAction(getResources().getString(R.string.snackbar_action_back), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PhoneNumberActivity.this.finish();
                        }
                    });
                    snackbar.show();
                }
            }
        });

    }

    /**
     * Returns the "phone_id" value of the last row the cursor returns, or null when there are no
     * rows, the cursor is null or any step throws.
     */
    public String getAccountsID() {
        String phone = null;
        Database db;
        Cursor cursor;

        try {
            db = new Database(this);
            db.open();
            cursor = db.getConnectedAccountsId();

            if (cursor != null && cursor.getCount() != 0) {
                if (cursor.moveToFirst()) {
                    do {
                        phone = cursor.getString(cursor.getColumnIndex("phone_id"));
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

        return phone;
    }

    /**
     * Same read pattern as getAccountsID for the "viber_id" column; onCreate calls it only when no
     * phone number is stored.
     */
    public String getViberID() {
        String viberid = null;
        Database db;
        Cursor cursor;

        try {
            db = new Database(this);
            db.open();
            cursor = db.getConnectedAccountsId();

            if (cursor != null && cursor.getCount() != 0) {
                if (cursor.moveToFirst()) {
                    do {
                        // Each row overwrites the value, so the last row's value is the one
                        // returned.
                        viberid = cursor.getString(cursor.getColumnIndex("viber_id"));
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

        return viberid;
    }

    /**
     * Same read pattern for the "whatsapp_id" column; it returns null on an empty cursor or an
     * exception.
     */
    public String getWhatsAppID() {
        String whatsappid = null;
        Database db;
        Cursor cursor;

        try {
            db = new Database(this);
            db.open();
            cursor = db.getConnectedAccountsId();

            if (cursor != null && cursor.getCount() != 0) {
                if (cursor.moveToFirst()) {
                    do {
                        // Each row overwrites the value, so the last row's value is the one
                        // returned.
                        whatsappid = cursor.getString(cursor.getColumnIndex("whatsapp_id"));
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

        return whatsappid;
    }

}
