package com.dalsano.authenticator.persistence.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalsano.authenticator.persistence.model.Account;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the accounts table. Call it off the main thread.
 */
public class AccountDao {

    private final SQLiteOpenHelper helper;

    AccountDao(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    /**
     * All accounts, in the order they were added.
     */
    public List<Account> getAll() {
        List<Account> accounts = new ArrayList<Account>();
        Cursor cursor = helper.getReadableDatabase().rawQuery(
                "SELECT id, issuer, user_name, secret_key FROM accounts ORDER BY id", null);
        try {
            while (cursor.moveToNext()) {
                Account account = new Account();
                account.setId(cursor.getInt(0));
                account.setIssuer(cursor.getString(1));
                account.setUserName(cursor.getString(2));
                account.setEncryptedSecretKey(cursor.getString(3));
                accounts.add(account);
            }
        } finally {
            cursor.close();
        }
        return accounts;
    }

    /**
     * Stores the account and gives it its new id, which is also returned.
     */
    public int insert(Account account) {
        int id = (int) helper.getWritableDatabase().insertOrThrow("accounts", null, toValues(account));
        account.setId(id);
        return id;
    }

    public void update(Account account) {
        helper.getWritableDatabase().update("accounts", toValues(account), "id = ?",
                new String[]{String.valueOf(account.getId())});
    }

    public void delete(Account account) {
        helper.getWritableDatabase().delete("accounts", "id = ?",
                new String[]{String.valueOf(account.getId())});
    }

    private static ContentValues toValues(Account account) {
        ContentValues values = new ContentValues();
        values.put("issuer", account.getIssuer());
        values.put("user_name", account.getUserName());
        values.put("secret_key", account.getEncryptedSecretKey());
        return values;
    }
}
