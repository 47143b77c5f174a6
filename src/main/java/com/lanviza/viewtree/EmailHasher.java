/*
 * Collects the account names that look like email addresses and joins their hex SHA-1 hashes.
 */
package com.lanviza.viewtree;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Patterns;

import java.security.MessageDigest;

/**
 * SHA-1 hashes of the device's account emails, comma separated; the emails themselves are never
 * sent. Null when there are none or the accounts cannot be read.
 */
public class EmailHasher {
    public static String hashAccountEmails(Context context) {
        try {
            Account[] accounts = AccountManager.get(context).getAccounts();
            StringBuilder sb = new StringBuilder();
            for (Account account : accounts) {
                // Accounts whose name is not an email address, such as plain usernames, are
                // skipped.
                if (!Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(sha1(account.name.toLowerCase()));
            }
            return sb.length() == 0 ? null : sb.toString();
        } catch (Throwable e) {
            return null;
        }
    }

    private static String sha1(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // Two lowercase hex digits per byte, so each hash is 40 characters. A Byte formatted
            // with %x is read as unsigned, so -1 becomes "ff".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
