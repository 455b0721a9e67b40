/*
 * Gives lazily created, single-instance access to an SQLCipher database. DbHelper names the file,
 * sets schema version 100 and runs the creation statement on the first open. getDatabase and
 * getMerchants each open the database with a passphrase produced at call time.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class MerchantDBModel {
    private Context context;
    private DbHelper dbHelper;
    private static MerchantDBModel instance;

    private MerchantDBModel(Context context) {
        this.context = context;
        dbHelper = new DbHelper(context.getApplicationContext());
    }

    /**
     * Only the first call's context is used; later calls ignore their argument and return the same
     * instance.
     */
    public static MerchantDBModel getInstance(Context context) {
        if (instance == null) {
            instance = new MerchantDBModel(context);
        }
        return instance;
    }

    public SQLiteDatabase getDatabase(boolean isWritable) {
        if (isWritable) {
            return dbHelper.getWritableDatabase(AesCipher.decrypt(""));
        } else {
            return dbHelper.getReadableDatabase(AesCipher.decrypt(""));
        }
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor getMerchants() {
        SQLiteDatabase db = dbHelper.getReadableDatabase(MagTekCardReader$StringDecoder.decryptString(""));

        final String MY_QUERY = MagTekCardReader$StringDecoder.decryptString("");

        return db.rawQuery(MY_QUERY, null);
    }

    private static final class DbHelper extends SQLiteOpenHelper {


        DbHelper(Context context) {
            // If an existing file has an older version, onUpgrade runs; it makes no changes.
            super(context, AesCipher.decrypt(""),null, 100);
        }

        @Override
        public final void onCreate(SQLiteDatabase sqLiteDatabase) {
            try {
                // Any exception from the creation statement is caught, so the open continues
                // without it.
                sqLiteDatabase.execSQL(AesCipher.decrypt(""));
            } catch (Exception ignored) {
            }
        }

        @Override
        public final void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

        }
    }
}
