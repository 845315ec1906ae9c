package com.dalsano.authenticator.persistence.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalsano.authenticator.BoomAuthenticatorApplication;

/**
 * The app's SQLite database, created lazily on the application context.
 */
public class AppDatabase extends SQLiteOpenHelper {

    private static AppDatabase instance;

    private final AccountDao accountDao = new AccountDao(this);

    private AppDatabase() {
        super(BoomAuthenticatorApplication.getInstance(), "authenticator.db", null, 1);
    }

    public synchronized static AppDatabase getInstance() {
        if (instance == null) {
            instance = new AppDatabase();
        }
        return instance;
    }

    public AccountDao getAccountDao() {
        return accountDao;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE accounts (id INTEGER PRIMARY KEY AUTOINCREMENT, issuer TEXT,"
                + " user_name TEXT NOT NULL, secret_key TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only one so far.
    }
}
