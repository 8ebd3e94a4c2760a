package lib.common.mobile.app.account;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import util.StringUtils;

/**
 * Saved accounts and the current one, kept in a private preferences file. The list is stored as a
 * JSON array under KEY_ACCOUNTS; the current account is the one whose user name is stored under
 * KEY_CURRENT.
 */
public class AccountStore {

    private static final String PREFS_NAME = "accounts";
    private static final String KEY_ACCOUNTS = "account_list";
    private static final String KEY_CURRENT = "current_user";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * All saved accounts in the order they were first saved; empty when none are saved.
     */
    public static synchronized List<Account> getAccounts(Context context) {
        List<Account> accounts = new ArrayList<>();
        String json = prefs(context).getString(KEY_ACCOUNTS, null);
        if (StringUtils.isEmpty(json)) {
            return accounts;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                accounts.add(new Account(item.optString("u"), item.optString("p"),
                        item.optString("d"), item.optString("m"), item.optInt("t")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return accounts;
    }

    private static void putAccounts(Context context, List<Account> accounts) {
        JSONArray array = new JSONArray();
        try {
            for (Account account : accounts) {
                JSONObject item = new JSONObject();
                item.put("u", StringUtils.nullToEmpty(account.getUserName()));
                item.put("p", StringUtils.nullToEmpty(account.getPassword()));
                item.put("d", StringUtils.nullToEmpty(account.getDisplayName()));
                item.put("m", StringUtils.nullToEmpty(account.getMsisdn()));
                item.put("t", account.getType());
                array.put(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        prefs(context).edit().putString(KEY_ACCOUNTS, array.toString()).apply();
    }

    private static int indexOf(List<Account> accounts, String userName) {
        for (int i = 0; i < accounts.size(); i++) {
            if (StringUtils.isEqual(accounts.get(i).getUserName(), userName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The current account, or null when none is set or it is no longer saved.
     */
    public static synchronized Account getCurrentAccount(Context context) {
        String name = getAccountName(context);
        if (StringUtils.isEmpty(name)) {
            return null;
        }
        List<Account> accounts = getAccounts(context);
        int index = indexOf(accounts, name);
        return index < 0 ? null : accounts.get(index);
    }

    /**
     * The current account's user name, or null when no account is current.
     */
    public static String getAccountName(Context context) {
        return prefs(context).getString(KEY_CURRENT, null);
    }

    /**
     * Adds the account, or replaces the saved one with the same user name. It becomes current only
     * when no account is current yet.
     */
    public static synchronized void saveAccount(Context context, Account account) {
        if (account == null || StringUtils.isEmpty(account.getUserName())) {
            return;
        }
        List<Account> accounts = getAccounts(context);
        int index = indexOf(accounts, account.getUserName());
        if (index < 0) {
            accounts.add(account);
        } else {
            accounts.set(index, account);
        }
        putAccounts(context, accounts);
        if (StringUtils.isEmpty(getAccountName(context))) {
            setCurrentUserName(context, account.getUserName());
        }
    }

    /**
     * Replaces the current account's password; nothing happens when no account is current.
     */
    public static synchronized void setPassword(Context context, String password) {
        Account current = getCurrentAccount(context);
        if (current == null) {
            return;
        }
        List<Account> accounts = getAccounts(context);
        int index = indexOf(accounts, current.getUserName());
        accounts.set(index, new Account(current.getUserName(), password, current.getDisplayName(),
                current.getMsisdn(), current.getType()));
        putAccounts(context, accounts);
    }

    /**
     * Leaves the current account; the saved accounts stay for switching.
     */
    public static void logout(Context context) {
        resetCurrentAccount(context);
    }

    /**
     * Removes every saved account and the current one.
     */
    public static synchronized void clearAccount(Context context) {
        prefs(context).edit().remove(KEY_ACCOUNTS).remove(KEY_CURRENT).apply();
    }

    /**
     * True when a saved account has this user name or was registered with this MSISDN.
     */
    public static boolean hasAccount(Context context, String name) {
        if (StringUtils.isEmpty(name)) {
            return false;
        }
        for (Account account : getAccounts(context)) {
            if (name.equals(account.getUserName()) || name.equals(account.getMsisdn())) {
                return true;
            }
        }
        return false;
    }

    public static void resetCurrentAccount(Context context) {
        prefs(context).edit().remove(KEY_CURRENT).apply();
    }

    public static void setCurrentUserName(Context context, String userName) {
        prefs(context).edit().putString(KEY_CURRENT, userName).apply();
    }
}
