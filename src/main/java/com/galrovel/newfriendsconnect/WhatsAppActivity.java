/*
 * Lets the user set, change or clear a WhatsApp number kept through Database. On start it reads
 * the stored WhatsApp, Viber and phone ids. If a WhatsApp id exists it is shown for editing;
 * otherwise a dialog offers to reuse the Viber id and then, if declined, the phone id. Numbers are
 * stored with '.' where the user sees '+', so the display paths swap '.' for '+' and the save path
 * swaps back. The save button compares the dotted input with storedNumber to choose between
 * insert, update, clear or no change, and reports the outcome in a Snackbar.
 */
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

@SuppressWarnings("deprecation")
public class WhatsAppActivity extends AppCompatActivity {

    /**
     * Dotted form of the WhatsApp id as this screen last read or wrote it; null means none was
     * read. The save handler compares input against it, so each successful write also updates it.
     */
    String storedNumber = null;

    /**
     * Lets the re-shown phone-number dialog appear only once, so a second 'no' ends the prompts.
     */
    boolean showedOnce = false;
    /**
     * Set by the Viber dialog's 'no' button; when true, the shared 'yes' handler saves the phone
     * id instead of the Viber id.
     */
    boolean savePhoneNumber = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whats_app);

        //tint the action bar, and on Lollipop (21) and above also the navigation and status bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.color_whatsapp_background)));
        }
        // Any exception while colouring the bars is printed and ignored, which leaves the default
        // colours in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.color_whatsapp_background));
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.color_whatsapp_background_dark));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        final EditText inputPhoneNumber = findViewById(R.id.input_whatsapp_phone_number);
        Button saveNumber = findViewById(R.id.button_whasapp_save_number);

        // Null or empty means there is no WhatsApp id yet, which triggers the offer to reuse
        // another stored id.
        storedNumber = getAccountsID();

        if (storedNumber != null && !storedNumber.matches("")) {
            // Turns the stored dotted form back into '+' for display, so '.123' shows as '+123'.
            // The length does not change, so the cursor lands at the end either way.
            if (storedNumber.contains(".")) {
                String displayNumber = storedNumber.replace(".", "+");
                inputPhoneNumber.setText(displayNumber);
                inputPhoneNumber.setSelection(displayNumber.length());
            } else {
                inputPhoneNumber.setText(storedNumber);
                inputPhoneNumber.setSelection(storedNumber.length());
            }
        } else {
            final String viberId = getViberID();
            final String phoneId = getPhoneID();
            // The Viber id takes priority; the phone id is only offered directly when no Viber id
            // exists.
            if (viberId != null && !viberId.matches("")) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(WhatsAppActivity.this);
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Database database = new Database(WhatsAppActivity.this);
                            database.open();
                            // On the first dialog savePhoneNumber is false, so 'yes' adopts the
                            // Viber id. After 'no' has switched the message to the phone number,
                            // the flag is true and 'yes' adopts the phone id. Either way the id is
                            // written, the log status is set to 1, and storedNumber is updated so
                            // a later save compares against it.
                            if (!savePhoneNumber) {
                                database.updateWhatsAppAccount(viberId);
                                database.updateWhatsAppAccountLogStatus(1);
                                storedNumber = viberId;
                                if (viberId.contains(".")) {
                                    inputPhoneNumber.setText(viberId.replace(".", "+"));
                                } else {
                                    inputPhoneNumber.setText(viberId);
                                }
                                // Uses the dotted id's length, which equals the displayed length
                                // because each '.' becomes one '+'.
                                inputPhoneNumber.setSelection(viberId.length());
                            } else {
                                database.updateWhatsAppAccount(phoneId);
                                database.updateWhatsAppAccountLogStatus(1);
                                storedNumber = phoneId;
                                if (phoneId.contains(".")) {
                                    inputPhoneNumber.setText(phoneId.replace(".", "+"));
                                } else {
                                    inputPhoneNumber.setText(phoneId);
                                }
                                inputPhoneNumber.setSelection(phoneId.length());
                            }

                            database.close();

                            // On success the Snackbar offers a back action that finishes the
                            // activity. On failure it shows the exception message appended to the
                            // not-saved text instead.
                            Snackbar
                                    .make(findViewById(R.id.layout_login_whatsapp), R.string.snackbar_changes_successful, Snackbar.LENGTH_LONG)
                                    .setAction(getResources().getString(R.string.snackbar_action_back), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            finish();
                                        }
                                    }).show();
                        } catch (Exception e) {
                            Snackbar.make(findViewById(R.id.layout_login_whatsapp), getString(R.string.snackbar_changes_not_saved) + e.getMessage(), Snackbar.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    }
                });
                builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Offers the phone id only when it exists and differs from the Viber id.
                        // builder.show() makes a new dialog from the same builder, with the new
                        // message and the same buttons, so its 'yes' reaches the branch above with
                        // savePhoneNumber true.
                        if (phoneId != null && !phoneId.equals(viberId) && !phoneId.matches("")) {
                            savePhoneNumber = true;
                            if (phoneId.contains(".")) {
                                builder.setMessage(getString(R.string.snackbar_detected_phone_number) + phoneId.replace(".", "+"));
                            } else {
                                builder.setMessage(getString(R.string.snackbar_detected_phone_number) + phoneId);
                            }
                            // Once the second dialog has been shown, pressing 'no' again still
                            // sets the flag and the message but shows nothing.
                            if (!showedOnce) {
                                builder.show();
                                showedOnce = true;
                            }
                        }
                    }
                });

                if (viberId.contains(".")) {
                    builder.setMessage(getString(R.string.snackbar_detected_viber) + viberId.replace(".", "+"));
                } else {
                    builder.setMessage(getString(R.string.snackbar_detected_viber) + viberId);
                }

                builder.create().show();
            } else if (phoneId != null && !phoneId.matches("")) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(WhatsAppActivity.this);
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Database database = new Database(WhatsAppActivity.this);
                            database.open();
                            database.updateWhatsAppAccount(phoneId);
                            database.updateWhatsAppAccountLogStatus(1);
                            storedNumber = phoneId;
                            if (phoneId.contains(".")) {
                                inputPhoneNumber.setText(phoneId.replace(".", "+"));
                            } else {
                                inputPhoneNumber.setText(phoneId);
                            }
                            inputPhoneNumber.setSelection(phoneId.length());

                            database.close();

                            Snackbar
                                    .make(findViewById(R.id.layout_login_whatsapp), R.string.snackbar_changes_successful, Snackbar.LENGTH_LONG)
                                    .setAction(getResources().getString(R.string.snackbar_action_back), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            finish();
                                        }
                                    }).show();
                        } catch (Exception e) {
                            Snackbar.make(findViewById(R.id.layout_login_whatsapp), getString(R.string.snackbar_changes_not_saved) + e.getMessage(), Snackbar.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    }
                });
                builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                if (phoneId.contains(".")) {
                    builder.setMessage(getString(R.string.snackbar_detected_phone_number) + phoneId.replace(".", "+"));
                } else {
                    builder.setMessage(getString(R.string.snackbar_detected_phone_number) + phoneId);
                }

                builder.create().show();
            }
        }


        saveNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trims the input and turns every '+' into '.', matching the stored form; for
                // example ' +123 ' becomes '.123'.
                String phoneNo = inputPhoneNumber.getText().toString().trim();

                if (phoneNo.contains("+")) {
                    phoneNo = phoneNo.replace("+", ".");
                }

                // Stays true unless a branch rejects the input or an exception is caught, and it
                // alone decides whether the success Snackbar appears.
                boolean updateSuccessful = true;
                try {
                    Database database;
                    try {
                        database = new Database(WhatsAppActivity.this);
                        database.open();

                        // An empty accounts table needs an insert; otherwise a row already exists
                        // and is updated.
                        boolean empty = database.checkDatabaseEmpty("accounts");

                        if (empty) {
                            //insert new whatsapp account into the database
                            if (!phoneNo.matches("")) {
                                database.insertWhatsAppAccount(phoneNo);
                                database.updateWhatsAppAccountLogStatus(1);

                                //perform the login
                                storedNumber = phoneNo;
                            } else {
                                Snackbar.make(v, R.string.snackbar_hint_number, Snackbar.LENGTH_LONG).show();
                                updateSuccessful = false;
                            }
                        } else {
                            //decide if the stored whatsapp id is null or not
                            if (storedNumber == null || storedNumber.matches("")) {
                                // A row exists but holds no WhatsApp id, so a non-empty number is
                                // written into it like a first save, and an empty one is rejected
                                // with a hint.
                                if (!phoneNo.matches("")) {
                                    database.updateWhatsAppAccount(phoneNo);
                                    database.updateWhatsAppAccountLogStatus(1);

                                    //perform the login
                                    storedNumber = phoneNo;
                                } else {
                                    Snackbar.make(v, R.string.snackbar_hint_number, Snackbar.LENGTH_LONG).show();
                                    updateSuccessful = false;
                                }
                            } else {
                                //delete the old whatsapp account
                                if (phoneNo.matches("")) {
                                    // Clearing the field blanks the id and sets the log status to
                                    // 0. storedNumber becomes empty, so the next save takes the
                                    // no-id branch above.
                                    database.updateWhatsAppAccount("");
                                    database.updateWhatsAppAccountLogStatus(0);

                                    //stop login
                                    storedNumber = "";
                                } else {
                                    //update the existing whatsapp account
                                    if (!phoneNo.equals(storedNumber)) {
                                        // Only a number that differs from storedNumber is written.
                                        // Submitting the same one reports that it is the same
                                        // number and skips the success message.
                                        database.updateWhatsAppAccount(phoneNo);
                                        database.updateWhatsAppAccountLogStatus(1);

                                        //perform the login
                                        storedNumber = phoneNo;
                                    } else {
                                        updateSuccessful = false;
                                        Snackbar.make(v, R.string.snackbar_same_number, Snackbar.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        //a failure before closing counts as not saved
                        updateSuccessful = false;
                        // Rethrown so the outer handler shows the error Snackbar with the
                        // exception's message.
                        throw e;
                    }

                    database.close();
                } catch (Exception e) {
                    // Shows the not-saved text followed by the exception message.
                    Snackbar.make(v, getString(R.string.snackbar_changes_not_saved) + e.getMessage(), Snackbar.LENGTH_LONG).show();
                    e.printStackTrace();
                }


                if (updateSuccessful) {
                    Snackbar
                            .make(v, R.string.snackbar_changes_successful, Snackbar.LENGTH_LONG)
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
     * Returns the whatsapp_id column from the connected-accounts cursor, opening and closing its
     * own Database. The loop overwrites the value on each row, so with several rows the last one
     * wins. With no rows, or if anything throws, the result is null.
     */
    public String getAccountsID() {
        String acountsId = null;

        try {
            Database database = new Database(this);
            database.open();

            final Cursor accountsCursor = database.getConnectedAccountsId();

            if (accountsCursor != null && accountsCursor.getCount() != 0) {
                if (accountsCursor.moveToFirst()) {
                    do {
                        acountsId = accountsCursor.getString(accountsCursor.getColumnIndex("whatsapp_id"));
                    } while (accountsCursor.moveToNext());
                }
            }

            if (accountsCursor != null) {
                accountsCursor.close();
            }
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return acountsId;
    }

    /**
     * Same as getAccountsID but reads the viber_id column, with the same last-row and null rules.
     */
    public String getViberID() {
        String acountsId = null;

        try {
            Database database = new Database(this);
            database.open();

            final Cursor accountsCursor = database.getConnectedAccountsId();

            if (accountsCursor != null && accountsCursor.getCount() != 0) {
                if (accountsCursor.moveToFirst()) {
                    do {
                        acountsId = accountsCursor.getString(accountsCursor.getColumnIndex("viber_id"));
                    } while (accountsCursor.moveToNext());
                }
            }

            if (accountsCursor != null) {
                accountsCursor.close();
            }
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return acountsId;
    }

    /**
     * Same pattern for the phone_id column; this result and getViberID feed the reuse dialogs in
     * onCreate.
     */
    public String getPhoneID() {
        String acountsId = null;

        try {
            Database database = new Database(this);
            database.open();

            final Cursor accountsCursor = database.getConnectedAccountsId();

            if (accountsCursor != null && accountsCursor.getCount() != 0) {
                if (accountsCursor.moveToFirst()) {
                    do {
                        acountsId = accountsCursor.getString(accountsCursor.getColumnIndex("phone_id"));
                    } while (accountsCursor.moveToNext());
                }
            }

            if (accountsCursor != null) {
                accountsCursor.close();
            }
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return acountsId;
    }
}
