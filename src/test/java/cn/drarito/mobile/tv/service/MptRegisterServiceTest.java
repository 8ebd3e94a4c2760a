/*
 * Creating MptRegisterService is enough to start MSISDN registration. The test waits until a
 * cn.drarito.action.LOGIN broadcast is sent, then checks the user id and password it carries and
 * the account AccountStore now holds.
 */
package cn.drarito.mobile.tv.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import lib.common.mobile.app.account.Account;
import lib.common.mobile.app.account.AccountStore;
import standin.StandInRule;

/** MSISDN registration: parameters, the operator's header enrichment, the register server, LOGIN. */
@RunWith(RobolectricTestRunner.class)
public class MptRegisterServiceTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Scans every broadcast the application has sent and returns the first LOGIN one. It returns
     * null while there is none, which keeps the await polling.
     */
    private Intent loginBroadcast() {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("cn.drarito.action.LOGIN".equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }

    @Test
    public void theHeaderEnrichedMsisdnIsRegisteredAndLoginBroadcast() throws Exception {
        Robolectric.buildService(MptRegisterService.class).create();
        StandInRule.await(() -> loginBroadcast() != null);

        Intent login = loginBroadcast();
        assertEquals("standin", login.getStringExtra("cn.drarito.api.config.auth.USER_ID"));
        assertEquals("standin-pass", login.getStringExtra("cn.drarito.api.config.auth.USER_PWD"));
        // The MSISDN and the type are read from the stored current account, not from the
        // broadcast.
        Account current = AccountStore.getCurrentAccount(app);
        assertEquals("10000000000", current.getMsisdn());
        assertEquals(5, current.getType());
    }
}
