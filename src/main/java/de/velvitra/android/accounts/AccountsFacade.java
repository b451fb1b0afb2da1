/*
 * Wraps the Android AccountManager for accounts of the app's own type, which is read from a string
 * resource, and stores the active account's username in a private preferences file. Each lookup
 * scans every account of that type and matches either the name or a UUID kept in the account's
 * user data. The active account is resolved through that same scan, so a stored name whose account
 * has since been removed yields null.
 */
package de.velvitra.android.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import de.velvitra.android.R;

import java.util.UUID;

import rx.functions.Action1;

public class AccountsFacade {

    /**
     * Each account's UUID is stored under this key in its string form, and getUUID parses it back.
     */
    public static final String USERDATA_UUID = "uuid";

    private static final String PREFS_NAME = "accounts";
    private static final String PREF_ACTIVE_ACCOUNT_USERNAME = "active_account_username";

    private final Context context;
    private final AccountManager manager;

    public AccountsFacade(Context context) {
        this.context = context;
        this.manager = AccountManager.get(context);
    }

    public Account[] getAccounts() {
        return manager.getAccountsByType(getAccountType());
    }

    /**
     * Returns the first account whose name equals the username, or null if none matches.
     */
    public Account getAccount(String username) {
        for (Account account : getAccounts()) {
            if (TextUtils.equals(account.name, username)) return account;
        }
        return null;
    }

    /**
     * Accounts without a stored UUID never match. A null uuid only throws once there is at least
     * one account to compare.
     */
    public Account getAccount(UUID uuid) {
        for (Account account : getAccounts()) {
            if (TextUtils.equals(getUserData(account, USERDATA_UUID), uuid.toString())) return account;
        }
        return null;
    }

    public boolean hasAccount(String username) {
        return getAccount(username) != null;
    }

    public boolean hasAccount(UUID uuid) {
        return getAccount(uuid) != null;
    }

    /**
     * Returns null instead of an account when the manager refuses the add, for example when an
     * account with that name and type already exists.
     */
    public Account addAccount(String username, String password) {
        final Account account = new Account(username, getAccountType());
        return manager.addAccountExplicitly(account, password, null) ? account : null;
    }

    public void removeAccount(Account account) {
        removeAccount(account, null, null);
    }

    /**
     * Removal is asynchronous, so the callback runs later. The result is only read when onSuccess
     * is set, so with a null onSuccess any failure goes unreported, even if onError is given.
     */
    public void removeAccount(Account account, Action1<Boolean> onSuccess, Action1<Exception> onError) {
        manager.removeAccount(account, future -> {
            if (onSuccess == null) return;
            try {
                onSuccess.call(future.getResult());
            } catch (Exception e) {
                if (onError != null) onError.call(e);
            }
        }, null);
    }

    /**
     * Starts one asynchronous removal per account and returns without waiting, so errors are
     * dropped.
     */
    public void removeAllAccounts() {
        for (Account account : getAccounts()) {
            removeAccount(account);
        }
    }

    public String getPassword(Account account) {
        return manager.getPassword(account);
    }

    public void setPassword(Account account, String password) {
        manager.setPassword(account, password);
    }

    public String getUserData(Account account, String key) {
        return manager.getUserData(account, key);
    }

    public void setUserData(Account account, String key, String value) {
        manager.setUserData(account, key, value);
    }

    public UUID getUUID(Account account) {
        String uuid = getUserData(account, USERDATA_UUID);
        // Returns null when no UUID was stored; a malformed stored value makes UUID.fromString
        // throw.
        return uuid == null ? null : UUID.fromString(uuid);
    }

    public void setUUID(Account account, UUID uuid) {
        setUserData(account, USERDATA_UUID, uuid.toString());
    }

    public Account getActiveAccount() {
        String activeUsername = getPreferences().getString(PREF_ACTIVE_ACCOUNT_USERNAME, null);
        return activeUsername == null ? null : getAccount(activeUsername);
    }

    public void setActiveAccount(String username) {
        getPreferences().edit().putString(PREF_ACTIVE_ACCOUNT_USERNAME, username).apply();
    }

    public void clearActiveAccount() {
        getPreferences().edit().remove(PREF_ACTIVE_ACCOUNT_USERNAME).apply();
    }

    private String getAccountType() {
        return context.getString(R.string.account_type);
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
