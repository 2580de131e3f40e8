/*
 * Checks that opening the app database creates its tables and upgrades an older file without
 * losing data. A new file must get both the accounts and ads tables. A file at schema version 1
 * that holds only accounts must gain an empty ads table when opened, and keep its rows. Each test
 * opens a Database on the Robolectric application before querying it and closes it at the end.
 */
package com.galrovel.newfriendsconnect;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /**
     * The Robolectric application supplies the database path, so the Database objects and the raw
     * SQLiteDatabase below all use the same NFCDB file.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aNewFileGetsBothTables() {
        Database db = new Database(app);
        db.open();
        // On a new file both tables read as empty. The upgrade test below relies on the same call
        // returning false once a row exists.
        assertTrue(db.checkDatabaseEmpty(Database.DATABASE_TABLE_ACCOUNTS));
        assertTrue(db.checkDatabaseEmpty(Database.DATABASE_TABLE_ADS));
        db.close();
    }

    @Test
    public void aVersionOneFileIsUpgradedKeepingItsAccounts() {
        // Builds a version 1 file by hand: the accounts table without any ads table, one row and
        // user_version 1. Opening it through Database must then take the upgrade path rather than
        // the create path.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("NFCDB"), null);
        old.execSQL("CREATE TABLE accounts (_id INTEGER PRIMARY KEY AUTOINCREMENT, facebook_id TEXT, facebook_logged INTEGER, "
                + "twitter_id TEXT, twitter_logged INTEGER, instagram_id TEXT, instagram_logged INTEGER, "
                + "google_plus_id TEXT, google_plus_logged INTEGER, skype_id TEXT, skype_logged INTEGER, "
                + "viber_id TEXT, viber_logged INTEGER, whatsapp_id TEXT, whatsapp_logged INTEGER, phone_id TEXT, phone_logged INTEGER)");
        old.execSQL("INSERT INTO accounts (facebook_id, facebook_logged) VALUES (?, ?)", new Object[]{"alice", 1});
        old.setVersion(1);
        old.close();

        Database db = new Database(app);
        db.open();
        // After the upgrade the ads table exists and is empty, while accounts still holds the row
        // written before.
        assertTrue(db.checkDatabaseEmpty(Database.DATABASE_TABLE_ADS));
        assertFalse(db.checkDatabaseEmpty(Database.DATABASE_TABLE_ACCOUNTS));
        Cursor cursor = db.getConnectedAccountsId();
        // moveToFirst positions on the single kept row, and the column is found through Database's
        // own constant.
        cursor.moveToFirst();
        assertEquals("alice", cursor.getString(cursor.getColumnIndex(Database.KEY_FACEBOOK_ACCOUNT_ID)));
        cursor.close();
        db.close();
    }
}
