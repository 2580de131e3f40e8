/*
 * Stores the app's per-service account IDs and logged-in flags in an SQLite accounts table, plus
 * an ads table, and exposes small insert, update and query methods over them. A caller constructs
 * an instance, calls open() to set the shared static handle, runs the insert, update or check
 * methods through that handle, then calls close(). Every update method and both queries address
 * the row whose _id is 1, so an insert into the empty table is expected to create that row first.
 * The two query methods close the shared handle and reopen it with getReadableDatabase through
 * this instance's helper before querying, and they hand the open cursor back to the caller.
 */
package com.galrovel.newfriendsconnect;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Each instance has its own helper, but all share one open handle through a static field, so
 * opening through any instance replaces the handle that every other one uses.
 */
class Database
{
    /**
     * The helper opens or creates the database file under this name in the app's private database
     * storage.
     */
    private static final String DATABASE_NAME = "NFCDB";
    /**
     * Raising this number makes the helper call onUpgrade for an existing file with a lower stored
     * version; a file at version 1 gets the ads table there, while a brand-new file gets both
     * tables in onCreate.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * Null until open() or a query method runs on some instance; the insert, update and
     * checkDatabaseEmpty methods all dereference it, so they need open() first and throw a
     * NullPointerException otherwise.
     */
    private static SQLiteDatabase dataBase;
    /**
     * Owned by this instance; close() closes only the database that this helper opened.
     */
    private DbHelper dbhelper;

    /* Table "accounts" variables */
    static final String KEY_ROWID = "_id";
    /**
     * The activities keep a single row here: they insert only when the table is empty, and every
     * update and query selects _id 1, so columns never written stay NULL.
     */
    static final String DATABASE_TABLE_ACCOUNTS = "accounts";
    static final String KEY_FACEBOOK_ACCOUNT_ID = "facebook_id";
    static final String KEY_FACEBOOK_ACCOUNT_LOG_STATUS = "facebook_logged";
    static final String KEY_TWITTER_ACCOUNT_ID = "twitter_id";
    static final String KEY_TWITTER_ACCOUNT_LOG_STATUS = "twitter_logged";
    static final String KEY_INSTAGRAM_ACCOUNT_ID = "instagram_id";
    static final String KEY_INSTAGRAM_ACCOUNT_LOG_STATUS = "instagram_logged";
    static final String KEY_GOOGLE_PLUS_ACCOUNT_ID = "google_plus_id";
    static final String KEY_GOOGLE_PLUS_ACCOUNT_LOG_STATUS = "google_plus_logged";
    static final String KEY_SKYPE_ACCOUNT_ID = "skype_id";
    static final String KEY_SKYPE_ACCOUNT_LOG_STATUS = "skype_logged";
    static final String KEY_VIBER_ACCOUNT_ID = "viber_id";
    static final String KEY_VIBER_ACCOUNT_LOG_STATUS = "viber_logged";
    static final String KEY_WHATSAPP_ACCOUNT_ID = "whatsapp_id";
    static final String KEY_WHATSAPP_ACCOUNT_LOG_STATUS = "whatsapp_logged";
    static final String KEY_PHONE_ACCOUNT_ID = "phone_id";
    static final String KEY_PHONE_ACCOUNT_LOG_STATUS = "phone_logged";

    /* Table "ads" variables */
    static final String DATABASE_TABLE_ADS = "ads";
    /**
     * Set to 1 by insertAdsRemoved; no method in this class reads it back.
     */
    static final String KEY_ADS_REMOVED = "ads_removed";


    /**
     * Every instance gets its own helper, so close() releases what this instance opened.
     */
    Database(Context ctx)
    {
        dbhelper = new DbHelper(ctx);
    }


    /* Helper class */
    private class DbHelper extends SQLiteOpenHelper
    {

        DbHelper(Context context)
        {
            // A null cursor factory makes queries use the default cursor type.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs only when the database file does not exist yet, on the first getWritableDatabase or
         * getReadableDatabase call; IF NOT EXISTS makes the statements harmless if a table is
         * already there.
         */
        @Override
        public void onCreate(SQLiteDatabase db)
        {
            /* Create table accounts */
            db.execSQL("CREATE TABLE IF NOT EXISTS " + DATABASE_TABLE_ACCOUNTS + " (" + KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    KEY_FACEBOOK_ACCOUNT_ID + " TEXT, " + KEY_FACEBOOK_ACCOUNT_LOG_STATUS + " INTEGER, " +
                    KEY_TWITTER_ACCOUNT_ID + " TEXT, " + KEY_TWITTER_ACCOUNT_LOG_STATUS + " INTEGER, " +
                    KEY_INSTAGRAM_ACCOUNT_ID + " TEXT, " + KEY_INSTAGRAM_ACCOUNT_LOG_STATUS + " INTEGER, " +
                    KEY_GOOGLE_PLUS_ACCOUNT_ID + " TEXT, " + KEY_GOOGLE_PLUS_ACCOUNT_LOG_STATUS + " INTEGER, " +
                    KEY_SKYPE_ACCOUNT_ID + " TEXT, " + KEY_SKYPE_ACCOUNT_LOG_STATUS + " INTEGER, " +
                    KEY_VIBER_ACCOUNT_ID + " TEXT, " + KEY_VIBER_ACCOUNT_LOG_STATUS + " INTEGER, " +
                    KEY_WHATSAPP_ACCOUNT_ID + " TEXT, " + KEY_WHATSAPP_ACCOUNT_LOG_STATUS + " INTEGER, " +
                    KEY_PHONE_ACCOUNT_ID + " TEXT, " + KEY_PHONE_ACCOUNT_LOG_STATUS + " INTEGER);");

            /* Create table ads */
            db.execSQL("CREATE TABLE IF NOT EXISTS " + DATABASE_TABLE_ADS + " (" + KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                                                                       KEY_ADS_REMOVED + " INTEGER);");
        }

        /**
         * Upgrades never drop or alter the accounts table, so stored account data survives a
         * version change.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {

            /* Create table ads when upgrading from database version 1 */
            if (newVersion > oldVersion)
            {
                // Example: moving from version 1 to 2 gives oldVersion 1, so the ads table is
                // created; a later move from 2 to 3 would skip this branch.
                if (oldVersion < 2)
                {
                    /* Create table ads */
                    db.execSQL("CREATE TABLE IF NOT EXISTS " + DATABASE_TABLE_ADS + " (" + KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            KEY_ADS_REMOVED + " INTEGER);");
                }
            }
        }
    }


    /* Open the database connection */
    public Database open()
    {
        // Creates the file or runs onUpgrade on first use and can throw if the database cannot be
        // opened; returning this lets a caller chain new Database(ctx).open().
        dataBase = dbhelper.getWritableDatabase();
        return this;
    }

    void close()
    {
        // Closes the database held by this instance's helper; when that is the same object as the
        // static handle, later calls through the handle on any instance find it closed.
        dbhelper.close();
    }

    boolean checkDatabaseEmpty(String sTableName)
    {
        boolean bRetVal;

        String sCountQuery;
        Cursor cursorCount;

        // The table name is concatenated into the SQL, so callers pass one of the table constants;
        // a name with no matching table makes rawQuery throw.
        sCountQuery = "SELECT * FROM " + sTableName;
        cursorCount = dataBase.rawQuery(sCountQuery, null);

        // moveToFirst returns false only when the result has no rows, so a single row is enough to
        // report the table as not empty; no row data is read.
        if (cursorCount.moveToFirst())
        {
            bRetVal = false;
        }
        else
        {
            bRetVal = true;
        }

        // Closed before returning so the cursor holds no resources past the check.
        cursorCount.close();
        return bRetVal;
    }

    /* Methods for inserting data in table  DATABASE_TABLE_ADS  */

    void insertAdsRemoved()
    {
        // Each call adds another row with its own _id; nothing checks for an existing row.
        ContentValues args = new ContentValues();
        args.put(KEY_ADS_REMOVED, 1);
        dataBase.insert(DATABASE_TABLE_ADS, null, args);
    }

    /* Methods for inserting data in table  DATABASE_TABLE_ACCOUNTS  */

    void insertFacebookAccount(String sFacebookID)
    {
        // Only the ID column is set, so the new row's log status and every other service column
        // stay NULL until updated. With AUTOINCREMENT, a table that has never held a row gives
        // this first row _id 1, the row all update methods target.
        ContentValues args = new ContentValues();
        args.put(KEY_FACEBOOK_ACCOUNT_ID, sFacebookID);
        dataBase.insert(DATABASE_TABLE_ACCOUNTS, null, args);
    }

    void updateFacebookAccount(String sFacebookID)
    {
        ContentValues newValue = new ContentValues();
        newValue.put(KEY_FACEBOOK_ACCOUNT_ID, sFacebookID);
        // Writes to _id 1 only; if no such row exists the update changes zero rows, and this
        // method does not use the returned count.
        dataBase.update(DATABASE_TABLE_ACCOUNTS, newValue, KEY_ROWID + "=" + 1, null);
    }

    void updateFacebookAccountLogStatus(int iStatus)
    {
        ContentValues newValue = new ContentValues();
        newValue.put(KEY_FACEBOOK_ACCOUNT_LOG_STATUS, iStatus);
        // The activities pass 1 when an ID is saved and 0 when it is cleared.
        dataBase.update(DATABASE_TABLE_ACCOUNTS, newValue, KEY_ROWID + "=" + 1, null);
    }

    /**
     * The insert, update and log-status methods from here on repeat the three above for each other
     * service's columns, with the same single-row rules.
     */
    void insertTwitterAccount(String sTwitterID)
    {
        ContentValues args = new ContentValues();
        args.put(KEY_TWITTER_ACCOUNT_ID, sTwitterID);
        dataBase.insert(DATABASE_TABLE_ACCOUNTS, null, args);
    }

    void updateTwitterAccount(String sTwitterID)
    {
        ContentValues newValue = new ContentValues();
        newValue.put(KEY_TWITTER_ACCOUNT_ID, sTwitterID);
        dataBase.update(DATABASE_TABLE_ACCOUNTS, newValue, KEY_ROWID + "=" + 1, null);
    }

    void updateTwitterAccountLogStatus(int iStatus)
    {
        ContentValues newValue = new ContentValues();
        newValue.put(KEY_TWITTER_ACCOUNT_LOG_STATUS, iStatus);
        dataBase.update(DATABASE_TABLE_ACCOUNTS, newValue, KEY_ROWID + "=" + 1, null);
    }

    void insertInstagramAccount(String sInstagramID)
    {
        ContentValues args = new ContentValues();
        args.put(KEY_INSTAGRAM_ACCOUNT_ID, sInstagramID);
        dataBase.insert(DATABASE_TABLE_ACCOUNTS, null, args);
    }

    void updateInstagramAccount(String sInstagramID)
    {
        ContentValues newValue = new ContentValues();
        newValue.put(KEY_INSTAGRAM_ACCOUNT_ID, sInstagramID);
        dataBase.update(DATABASE_TABLE_ACCOUNTS, newValue, KEY_ROWID + "=" + 1, null);
    }

    void updateInstagramAccountLogStatus(int iStatus)
    {
        ContentValues newValue = new ContentValues();
        newValue.put(KEY_INSTAGRAM_ACCOUNT_LOG_STATUS, iStatus);
        dataBase.update(DATABASE_TABLE_ACCOUNTS, newValue, KEY_ROWID + "=" + 1, null);
    }

    void insertGooglePlusAccount(String sGooglePlusID)
    {
        ContentValues args = new ContentValues();
        args.put(KEY_GOOGLE_PLUS_ACCOUNT_ID, sGooglePlusID);
        dataBase.insert(DATABASE_TABLE_ACCOUNTS, null, args);
    }

    void updateGooglePlusAccount(String sGooglePlusID)
    {
        ContentValues newValue = new ContentValues();
        newValue.put(KEY_GOOGLE_PLUS_ACCOUNT_ID, sGooglePlusID);
        dataBase.update(DATABASE_TABLE_ACCOUNTS, newValue, KEY_ROWID + "=" + 1, null);
    }

    void updateGooglePlusAccountLogStatus(int iStatus)
    {
        ContentValues newValue = new ContentValues();
        newValue.put(KEY_GOOGLE_PLUS_ACCOUNT_LOG_STATUS, iStatus);
        dataBase.update(DATABASE_TABLE_ACCOUNTS, newValue, KEY_ROWID + "=" + 1, null);
    }

    void insertViberAccount(String sViberID)
    {
        ContentValues args = new ContentValues();
        args.put(KEY_VIBER_ACCOUNT_ID, sViberID);
        dataBase.insert(DATABASE_TABLE_ACCOUNTS, null, args);
    }

    void updateViberAccount(String sViberID)
    {
        ContentValues newValue = new ContentValues();
        newValue.put(KEY_VIBER_ACCOUNT_ID, sViberID);
        dataBase.update(DATABASE_TABLE_ACCOUNTS, newValue, KEY_ROWID + "=" + 1, null);
    }

    void updateViberAccountLogStatus(int iStatus)
    {
        ContentValues newValue = new ContentValues();
        newValue.put(KEY_VIBER_ACCOUNT_LOG_STATUS, iStatus);
        dataBase.update(DATABASE_TABLE_ACCOUNTS, newValue, KEY_ROWID + "=" + 1, null);
    }

    void insertSkypeAccount(String sSkypeID)
    {
        ContentValues args = new ContentValues();
        args.put(KEY_SKYPE_ACCOUNT_ID, sSkypeID);
        dataBase.insert(DATABASE_TABLE_ACCOUNTS, null, args);
    }

    void updateSkypeAccount(String sSkypeID)
    {
        ContentValues newValue = new ContentValues();
        newValue.put(KEY_SKYPE_ACCOUNT_ID, sSkypeID);
        dataBase.update(DATABASE_TABLE_ACCOUNTS, newValue, KEY_ROWID + "=" + 1, null);
    }

    void updateSkypeAccountLogStatus(int iStatus)
    {
        ContentValues newValue = new ContentValues();
        newValue.put(KEY_SKYPE_ACCOUNT_LOG_STATUS, iStatus);
        dataBase.update(DATABASE_TABLE_ACCOUNTS, newValue, KEY_ROWID + "=" + 1, null);
    }

    void insertWhatsAppAccount(String sWhatsAppID)
    {
        ContentValues args = new ContentValues();
        args.put(KEY_WHATSAPP_ACCOUNT_ID, sWhatsAppID);
        dataBase.insert(DATABASE_TABLE_ACCOUNTS, null, args);
    }

    void updateWhatsAppAccount(String sWhatsAppID)
    {
        ContentValues newValue = new ContentValues();
        newValue.put(KEY_WHATSAPP_ACCOUNT_ID, sWhatsAppID);
        dataBase.update(DATABASE_TABLE_ACCOUNTS, newValue, KEY_ROWID + "=" + 1, null);
    }

    void updateWhatsAppAccountLogStatus(int iStatus)
    {
        ContentValues newValue = new ContentValues();
        newValue.put(KEY_WHATSAPP_ACCOUNT_LOG_STATUS, iStatus);
        dataBase.update(DATABASE_TABLE_ACCOUNTS, newValue, KEY_ROWID + "=" + 1, null);
    }

    void insertPhoneAccount(String sPhoneID)
    {
        ContentValues args = new ContentValues();
        args.put(KEY_PHONE_ACCOUNT_ID, sPhoneID);
        dataBase.insert(DATABASE_TABLE_ACCOUNTS, null, args);
    }

    void updatePhoneAccount(String sPhoneID)
    {
        ContentValues newValue = new ContentValues();
        newValue.put(KEY_PHONE_ACCOUNT_ID, sPhoneID);
        dataBase.update(DATABASE_TABLE_ACCOUNTS, newValue, KEY_ROWID + "=" + 1, null);
    }

    void updatePhoneAccountLogStatus(int iStatus)
    {
        ContentValues newValue = new ContentValues();
        newValue.put(KEY_PHONE_ACCOUNT_LOG_STATUS, iStatus);
        dataBase.update(DATABASE_TABLE_ACCOUNTS, newValue, KEY_ROWID + "=" + 1, null);
    }

    /* Methods for retrieving data from table  DATABASE_TABLE_ACCOUNTS  */

    Cursor getConnectedAccountsStatus()
    {
        // Returns null when opening or querying throws; otherwise an open cursor that the caller
        // must close.
        Cursor cursor = null;
        try
        {
            // Closes any open shared handle first, whichever instance opened it, before it is
            // replaced below by the one from this instance's helper.
            if (dataBase != null && dataBase.isOpen())
            {
                dataBase.close();
            }

            // Only the _id and status columns are fetched; cursor column positions follow this
            // array.
            String [] columns = new String[]{KEY_ROWID, KEY_FACEBOOK_ACCOUNT_LOG_STATUS, KEY_TWITTER_ACCOUNT_LOG_STATUS, KEY_INSTAGRAM_ACCOUNT_LOG_STATUS, KEY_GOOGLE_PLUS_ACCOUNT_LOG_STATUS,
                                             KEY_SKYPE_ACCOUNT_LOG_STATUS, KEY_VIBER_ACCOUNT_LOG_STATUS, KEY_WHATSAPP_ACCOUNT_LOG_STATUS, KEY_PHONE_ACCOUNT_LOG_STATUS};

            String selection = KEY_ROWID + "=?";
            // The row ID is bound as a parameter rather than concatenated; since _id is the
            // primary key, the cursor holds zero or one row.
            String whereArgs[] = new String[]{"1"};

            // If this helper's handle was the one closed above, getReadableDatabase opens a fresh
            // one, and the static field now points to it for every instance.
            dataBase = dbhelper.getReadableDatabase();
            cursor = dataBase.query(DATABASE_TABLE_ACCOUNTS, columns, selection, whereArgs, null, null, null);
        }
        catch (Exception e)
        {
            System.out.println("DATABASE ERROR! ");
            e.printStackTrace();
        }

        return cursor;
    }

    /**
     * Same steps as getConnectedAccountsStatus, but selects the ID columns; FacebookActivity and
     * GooglePlusActivity each read their own column from the single row it returns.
     */
    Cursor getConnectedAccountsId()
    {
        Cursor cursor = null;
        try
        {
            if (dataBase != null && dataBase.isOpen())
            {
                dataBase.close();
            }

            String [] columns = new String[]{KEY_ROWID, KEY_FACEBOOK_ACCOUNT_ID, KEY_TWITTER_ACCOUNT_ID, KEY_INSTAGRAM_ACCOUNT_ID, KEY_GOOGLE_PLUS_ACCOUNT_ID,
                                             KEY_SKYPE_ACCOUNT_ID, KEY_VIBER_ACCOUNT_ID, KEY_WHATSAPP_ACCOUNT_ID, KEY_PHONE_ACCOUNT_ID};

            String selection = KEY_ROWID + "=?";
            String whereArgs[] = new String[]{"1"};

            dataBase = dbhelper.getReadableDatabase();
            // Both activities close this cursor before calling close() on the instance that
            // produced it.
            cursor = dataBase.query(DATABASE_TABLE_ACCOUNTS, columns, selection, whereArgs, null, null, null);
        }
        catch (Exception e)
        {
            System.out.println("DATABASE ERROR! ");
            e.printStackTrace();
        }

        return cursor;
    }
}
