/*
 * Tests the sign-in chain through MobileLogin and StbLogin. Outcome records which callback ran,
 * and signIn waits until ok is set. After a success the test checks the token, domains and config
 * that ItvContext holds. Refusals carry their code as the exception message. With no encrypted
 * auth set, StbLogin fails before request returns.
 */
package cn.drarito.framework.vedio.api.v3.request.aaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.dao.CacheManager;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import config.AppConfig;
import config2.ConfigKeys;
import standin.StandInRule;

/** The sign-in chain (user centre, Authenticate, EPG Config) as the login screen starts it. */
@RunWith(RobolectricTestRunner.class)
public class MobileLoginTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    public static class Outcome implements IRequest.RequestCallback {
        /**
         * ok stays null until a callback runs, so await can tell "no answer yet" apart from a
         * failure.
         */
        public Boolean ok;
        public Throwable error;
        public IRequest request;

        @Override
        public void success(IRequest request) {
            this.request = request;
            ok = true;
        }

        @Override
        public void failure(IRequest request, Throwable e) {
            this.request = request;
            ok = false;
            error = e;
        }
    }

    public static Outcome signIn(String user, String password) throws InterruptedException {
        Outcome o = new Outcome();
        // signIn passes null as the third argument.
        new MobileLogin(user, password, null).request(o);
        StandInRule.await(() -> o.ok != null);
        return o;
    }

    @Test
    public void acceptedUserGetsTokenDomainsAndEpgConfig() throws Exception {
        Outcome o = signIn("standin-stb", "standin-pass");
        assertEquals(Boolean.TRUE, o.ok);
        assertTrue(ItvContext.isLogin());
        // The token handed back for this user starts with "st_standin_".
        assertTrue(ItvContext.getToken().startsWith("st_standin_"));
        assertTrue(ItvContext.getEpgDomain().endsWith("/epg/"));
        assertEquals("100", ItvContext.getParam(ConfigKeys.ParamKeys.ROOT_LIVE_ID));
        // The EPG Config step sets CacheManager.EPG_ON_OFF.
        assertTrue(CacheManager.EPG_ON_OFF);
    }

    @Test
    public void wrongPasswordAndUnknownUserAreRefusedWithTheirCodes() throws Exception {
        Outcome wrong = signIn("standin-stb", "guess");
        assertEquals(Boolean.FALSE, wrong.ok);
        // The refusal code arrives as the exception message.
        assertEquals("311002", wrong.error.getMessage());
        assertFalse(ItvContext.isLogin());

        Outcome unknown = signIn("nobody", "standin-pass");
        // An unknown user gets a different code from a wrong password.
        assertEquals("302039", unknown.error.getMessage());
    }

    @Test
    public void withoutARootDomainTheLoginFailsAtOnce() {
        // Clearing the encrypted auth leaves no root domain.
        AppConfig.setEncryptedAuth(null);
        Outcome o = new Outcome();
        new StbLogin().request(o);
        // There is no await here: the failure callback has already run by the time request
        // returns.
        assertEquals(Boolean.FALSE, o.ok);
        assertEquals("Root Domain Is Null", o.error.getMessage());
    }
}
