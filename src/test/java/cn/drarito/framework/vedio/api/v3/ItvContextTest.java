/*
 * Tests ItvContext's static parameter store: getParamInt's fallbacks, the rule that login needs a
 * token and a non-anonymous user id, and how local data and session data merge. setUp clears the
 * store first because the static state otherwise carries over between tests.
 */
package cn.drarito.framework.vedio.api.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import config2.ConfigKeys;

/**
 * The typed reads, login rule and offline restore of the framework's parameter store.
 */
@RunWith(RobolectricTestRunner.class)
public class ItvContextTest {

    private static final String KEY = "cn.drarito.api.config.parm.PLAYTALKINTERVAL";

    @Before
    public void setUp() {
        // Without this call, values set by one test would leak into the next, and results would
        // depend on test order.
        ItvContext.clear();
    }

    @Test
    public void getParamIntFallsBackOnMissingEmptyOrMalformedValues() {
        assertEquals(1800, ItvContext.getParamInt(KEY, 1800));
        ItvContext.setParam(KEY, "");
        assertEquals(1800, ItvContext.getParamInt(KEY, 1800));
        ItvContext.setParam(KEY, "30s");
        // A value with trailing letters such as "30s" counts as malformed and returns the default,
        // 1800.
        assertEquals(1800, ItvContext.getParamInt(KEY, 1800));
        ItvContext.setParam(KEY, " 60 ");
        // " 60 " gives 60, so spaces are trimmed before parsing. This read goes through getParmInt
        // rather than getParamInt.
        assertEquals(60, ItvContext.getParmInt(KEY, 1800));
    }

    @Test
    public void anonymousUserWithATokenIsNotLoggedIn() {
        ItvContext.setParam(ConfigKeys.AuthKeys.USER_TOKEN, "t");
        assertFalse(ItvContext.isLogin());
        ItvContext.setParam(ConfigKeys.AuthKeys.USER_ID, "anonymous");
        // A token together with the user id "anonymous" still counts as logged out.
        assertFalse(ItvContext.isLogin());
        ItvContext.setParam(ConfigKeys.AuthKeys.USER_ID, "u1");
        assertTrue(ItvContext.isLogin());
    }

    @Test
    public void localCopyFillsOnlyWhatTheSessionHasNotSet() {
        ItvContext.setParam(KEY, "60");
        Map<String, String> saved = new HashMap<>();
        saved.put(KEY, "10");
        saved.put(ConfigKeys.DomainKeys.EPG, "http://epg/");
        // putAllLocalData keeps KEY at the session's "60" but fills the EPG domain, which was
        // unset.
        ItvContext.putAllLocalData(saved);
        assertEquals("60", ItvContext.getParam(KEY));
        assertEquals("http://epg/", ItvContext.getEpgDomain());
        // putAllData, by contrast, overwrites the session value with the saved "10".
        ItvContext.putAllData(saved);
        assertEquals("10", ItvContext.getParam(KEY));
    }
}
