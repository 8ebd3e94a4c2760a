/*
 * Holds the content URI scheme, the provider authority and the key strings that PlayProxyManager
 * matches, ignoring case, against provider rows to fill the server info fields.
 */
package com.jaldelio.playProxy;

public final class PlayProxyConstants {

    /**
     * Joined with the authority and "/api" to form the URI that resolvePlayUrl queries.
     */
    public static final String PROVIDER_SCHEME = "content://";
    public final static String AUTH_APP_AUTHORITY = "cn.drarito.auth.provider";
    public final static String AUTH_COOKIE_USER_ID = "cn.drarito.api.config.auth.USER_ID";
    public final static String AUTH_COOKIE_USER_TOKEN = "cn.drarito.api.config.auth.USER_TOKEN";
    public final static String EXTRA_PARM_NODE_ID = "cn.drarito.api.config.parm.NODE_ID";
    public final static String EXTRA_PARM_APP_SECRET_KEY = "cn.drarito.api.config.auth.CHECK_KEY";
    public final static String EPG_DOMAIN_KEY = "cn.drarito.api.config.domain.EPG";
}
