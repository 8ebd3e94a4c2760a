package standin;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;

import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import cn.drarito.framework.base.util.Utils;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.dao.CacheManager;
import cn.drarito.mobile.tv.utils.StoragePaths;
import config.AppConfig;
import config2.ConfigKeys;
import player.Player2;
import player.PlayerFactory;
import player2.HlsPlayer;
import player2.MultiPlayer;

/**
 * Starts the stand-in service server on a free loopback port for a test and points the app's own settings at
 * it, as the UserCenter reply would: the login domains in AppConfig and the AAA, EPG and report domains in
 * ItvContext. First it sets up the player framework as Application.initVideoFramework does at app start
 * (the test application does not run it).
 */
public class StandInRule extends ExternalResource {
    @Override
    protected void before() throws Throwable {
        AppConfig.init(RuntimeEnvironment.getApplication(), Build.MODEL, "3", "2", null, new PlayerFactory() {
            @Override
            public Player2 createHLSPlayer() {
                return new HlsPlayer();
            }

            @Override
            public Player2 createMultiPlayer() {
                return new MultiPlayer();
            }
        });
        AppConfig.setFallbackStbVersion(Utils.getVersionName(RuntimeEnvironment.getApplication()));
        AppConfig.setRetryCount(2);
        AppConfig.setBackgroundUpdate(false);
        AppConfig.setAutoUpdate(false);
        AppConfig.setDeviceName(StoragePaths.getDeviceName());
        AppConfig.setForceUpdate(false);
        AppConfig.setUpdateMode(0);
        StandInServer.start(0);
        StandInServer.clearReports();
        AppConfig.setEncryptedAuth(StandInServer.getBaseUrl());
        AppConfig.setSecretKey(StandInServer.getBaseUrl());
        ItvContext.setParam(ConfigKeys.DomainKeys.AAA, StandInServer.getAaaDomain());
        ItvContext.setParam(ConfigKeys.DomainKeys.EPG, StandInServer.getEpgDomain());
        ItvContext.setParam(ConfigKeys.DomainKeys.REPORT, StandInServer.getReportDomain());
        ItvContext.setParam(ConfigKeys.DomainKeys.REPORT_30, StandInServer.getBilogDomain());
    }

    /**
     * Runs the main looper until done holds or 10 s have passed: answers and reports arrive on other
     * threads and are handed to the main thread.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Override
    protected void after() {
        StandInServer.stop();
        // cached answers name this server's port; the next test's server has another
        CacheManager.forceClearAll();
        ItvContext.clear();
    }
}
