package lib.common.mobile.app.account;

import util.StringUtils;

/**
 * One saved login: user name, password, an optional display name, the MSISDN it was registered
 * with (MPT accounts, type 5) and the server's user type. AccountStore keeps these by user name.
 */
public class Account {

    private final String userName;
    private final String password;
    private final String displayName;
    private final String msisdn;
    private final int type;

    public Account(String userName, String password, String displayName, String msisdn, int type) {
        this.userName = userName;
        this.password = password;
        this.displayName = displayName;
        this.msisdn = msisdn;
        this.type = type;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    /**
     * The MSISDN for accounts registered by phone number, otherwise the user name.
     */
    public String getAccountId() {
        return StringUtils.isEmpty(msisdn) ? userName : msisdn;
    }

    /**
     * Falls back to the user name when no display name was saved.
     */
    public String getDisplayName() {
        return StringUtils.isEmpty(displayName) ? userName : displayName;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public int getType() {
        return type;
    }
}
