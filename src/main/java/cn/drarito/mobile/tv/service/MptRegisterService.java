/*
 * Background service that, once created, fetches configuration parameters and then tries to learn
 * the device's MSISDN from a header-enrichment URL on a background thread. It handles up to three
 * attempts, following a 302 redirect by hand. With a number in hand it either registers a new MPT
 * account through the register URL and broadcasts a login intent within the app's own package, or
 * marks the device as MSISDN-logged-in when the current stored account already matches. The steps
 * share state through the static DeviceUtils fields tid and registerUrl, which the GetPara success
 * callback sets before any later step reads them. The service stops itself on a GetPara failure,
 * after the header-enrichment attempt, after a successful registration and after repeated
 * registration failures.
 */
package cn.drarito.mobile.tv.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

import config.AppConfig;
import lib.common.mobile.app.DeviceUtils;
import lib.common.mobile.app.account.Account;
import lib.common.mobile.app.account.AccountStore;
import util.StringUtils;
import cn.drarito.mobile.tv.utils.AppPreferences;
import common.base.sdk.thread.task.BackgroundTask;

import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.aaa.GetMSISDNRequest;
import cn.drarito.framework.vedio.api.v3.request.aaa.GetParaRequest;
import cn.drarito.framework.vedio.api.v3.request.aaa.MptRegisterRequest;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import json.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MptRegisterService extends Service {
    public static final String LOG_TAG = "itvapp.MptRegisterService";
    /**
     * Counts registration failures across all retries in this service instance; it is never reset.
     */
    public int failureCount = 0;
    /**
     * Counts passes of the header-enrichment loop, failed ones included, not only redirects; never
     * reset.
     */
    public int redirectCount = 0;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.d(LOG_TAG, "onCreate");
        // The request chain starts here, so it runs once per service creation; onStartCommand adds
        // nothing.
        requestGetPara();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Logger.d(LOG_TAG, "onDestroy");
        super.onDestroy();
    }

    private void requestGetPara() {
        GetParaRequest request = new GetParaRequest(AppConfig.paraRequestParam, null);
        Logger.d(LOG_TAG, "request GetParaRequest");
        request.request(new IRequest.AbsCallback() {

            @Override
            public void failure(IRequest request, Throwable e) {
                super.failure(request, e);
                // The service ends when the parameter request fails.
                stopSelf();
            }

            @Override
            public void success(IRequest request) {
                super.success(request);
                GetParaRequest req = (GetParaRequest)request;
                // tid and registerUrl go into static DeviceUtils fields; requestRegister reads
                // registerUrl and the polling task reads tid.
                DeviceUtils.tid = req.getTid();
                Logger.d(LOG_TAG, "request GetParaRequest success tid=" + DeviceUtils.tid);
                DeviceUtils.registerUrl = req.getRegisterUrl();
                String heUrl = req.getHeUrl();
                // Without a header-enrichment URL the chain ends here.
                if (!StringUtils.isEmpty(heUrl)) {
                    requestGetHe(heUrl);
                }
            }
        });
    }

    private void requestGetHe(String url) {
        // Runs off the main thread because HttpURLConnection calls block and Android forbids
        // network access on the main thread.
        new BackgroundTask(() -> {
            String requestUrl = url;
            HttpURLConnection cn = null;
            int responseCode = 0;
            try {
                // Each pass opens a fresh connection to requestUrl and repeats until a 200 arrives
                // or three passes have run. For example, a 302 whose Location target answers 200
                // ends the loop after one pass with redirectCount 1; three failing passes end it
                // with a non-200 code.
                do {
                    try {
                        // The previous pass's connection is closed before a new one is opened.
                        if (cn != null) {
                            cn.disconnect();
                        }
                        cn = (HttpURLConnection)FirebasePerfUrlConnection.instrument(new URL(requestUrl)
                                .openConnection());
                        // Automatic redirects are off so the 302 and its Location header can be
                        // seen here.
                        cn.setInstanceFollowRedirects(false);
                        responseCode = cn.getResponseCode();
                        Logger.d(LOG_TAG, "requestGETHE code=".replace("GETHE", "GetHE") + responseCode);
                        if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                            // later attempts go to the redirect target
                            requestUrl = cn.getHeaderField("Location");
                            // If Location is missing, requestUrl becomes null, and the next pass's
                            // new URL throws, which is caught below as a failed pass.
                            if (!StringUtils.isEmpty(requestUrl)) {
                                Logger.d(LOG_TAG, "Redirects:" + requestUrl);
                                cn.disconnect();
                                // The redirect target is requested with an explicit charset and
                                // the app's user agent, and its status replaces responseCode.
                                cn = (HttpURLConnection)FirebasePerfUrlConnection.instrument(new URL(requestUrl)
                                        .openConnection());
                                cn.addRequestProperty("Accept-Charset", "UTF-8;");
                                cn.addRequestProperty("User-Agent", AppConfig.getUserAgent());
                                responseCode = cn.getResponseCode();
                                // Response headers are only logged; a failure reading one header's
                                // value is swallowed so the others still log.
                                Map<String, List<String>> headerFields = cn.getHeaderFields();
                                Iterator it = headerFields.keySet().iterator();
                                while (it.hasNext()) {
                                    String key = (String)it.next();
                                    try {
                                        Logger.d(LOG_TAG, key + " -- " + headerFields.get(key).get(0));
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any failure in a pass is logged and followed by a 3-second wait before
                        // the next attempt.
                        Logger.w(LOG_TAG, e.getMessage());
                        try {
                            Thread.sleep(3000L);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    } finally {
                        // Counted in finally so every pass, successful or not, moves toward the
                        // three-pass limit.
                        redirectCount++;
                    }
                } while (redirectCount < 3 && responseCode != 200);
                // Only a 200 is read; cn is the last connection opened, which is the redirect
                // target when a redirect was followed.
                if (responseCode == 200) {
                    try (BufferedReader br = new BufferedReader(new InputStreamReader(cn.getInputStream()))) {
                        String line = null;
                        StringBuilder response = new StringBuilder();
                        while ((line = br.readLine()) != null) {
                            response.append(line);
                        }
                        Logger.d(LOG_TAG, "response: " + response.toString());
                        // The body is parsed as JSON and its "MSISDN" field is taken as the
                        // number.
                        JsonObject jsonObj = JsonObject.parse(response.toString());
                        String msisdn = jsonObj.getString("MSISDN");
                        Logger.d(LOG_TAG, "requestGetHE MSISDN=" + msisdn);
                        if (!StringUtils.isEmpty(msisdn)) {
                            // The number is saved to preferences before any account decision is
                            // made.
                            AppPreferences.putString(this, "MSISDN", msisdn);
                            // Registers afresh, after clearing the stored account, when there is
                            // no stored account for this number or the app is not logged in.
                            // Otherwise it only compares the current account's user name with the
                            // number.
                            if (!AccountStore.hasAccount(this, msisdn) || !ItvContext.isLogin()) {
                                AccountStore.clearAccount(this);
                                requestRegister(msisdn);
                            } else {
                                Account ac = AccountStore.getCurrentAccount(this);
                                String cacheUserName = ac.getUserName();
                                if (cacheUserName.equals(msisdn)) {
                                    DeviceUtils.setMsisdnLogin(true);
                                }
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                // Runs whatever the outcome: the last connection is closed and the service is
                // stopped.
                if (cn != null) {
                    cn.disconnect();
                }
                stopSelf();
            }
        }).start();
    }

    private void startMsisdnPolling(GetParaRequest request) {
        // The interval is taken as seconds and converted to milliseconds, e.g. 30 becomes 30000;
        // the first poll runs immediately.
        int interval = request.getPollingInterval();
        int maxNum = request.getPollingNum();
        Timer msisdnPolling = new Timer();
        msisdnPolling.schedule(new MsisdnPollTask(maxNum, msisdnPolling), 0, interval * 1000);
    }

    private void requestRegister(String msisdn) {
        // Uses the register URL saved by the GetPara success callback; with none, registration is
        // skipped.
        String registerUrl = DeviceUtils.registerUrl;

        Logger.d(LOG_TAG, "request Register Url " + registerUrl);
        if (StringUtils.isEmpty(registerUrl)) {
            return;
        }
        MptRegisterRequest request = new MptRegisterRequest(registerUrl, msisdn);
        request.request(new IRequest.RequestCallback() {
            @Override
            public void failure(IRequest request, Throwable e) {
                Logger.e(LOG_TAG, "request Register failure " + failureCount);
                e.printStackTrace();
                // Retries at once with the same MSISDN while the count is at most 3. The fourth
                // failure makes it 4 and stops the service, so there are four attempts in total.
                failureCount++;
                if (failureCount > 3) {
                    stopSelf();
                } else {
                    MptRegisterRequest req = (MptRegisterRequest)request;
                    requestRegister(req.getMSISDN());
                }
            }

            @Override
            public void success(IRequest request) {
                Logger.d(LOG_TAG, "request Register success");
                // Only MptRegisterRequest results are acted on; other request types are ignored.
                if(request instanceof MptRegisterRequest){
                    MptRegisterRequest req = (MptRegisterRequest)request;
                    Account ac = new Account(req.getUserName(), req.getPassword(), "", msisdn, 5 /*MPT Mode*/);

                    AccountStore.saveAccount(MptRegisterService.this, ac);

                    // The account is saved first and the current account is read back. If it is
                    // type 5 it is reset and made current under the new user name. A null current
                    // account falls through to the login step.
                    Account mptAc = AccountStore.getCurrentAccount(MptRegisterService.this);
                    if(mptAc != null){
                        if(mptAc.getType() == 5){
                            AccountStore.resetCurrentAccount(MptRegisterService.this);
                            AccountStore.setCurrentUserName(MptRegisterService.this, req.getUserName());
                        }else{
                            // LOGIN MPT USER ERROR
                            return;
                        }
                    }
                    DeviceUtils.setMsisdnLogin(true);
                    Intent intent = new Intent("cn.drarito.action.LOGIN");
                    // The broadcast is limited to this app's package and carries the new user name
                    // and password.
                    intent.setPackage(getPackageName());
                    intent.putExtra("cn.drarito.api.config.auth.USER_ID", req.getUserName());
                    intent.putExtra("cn.drarito.api.config.auth.USER_PWD", req.getPassword());
                    sendBroadcast(intent);
                    Logger.d(LOG_TAG, "send login broadcast " + req.getUserName());
                    stopSelf();
                }
            }
        });
    }

    /**
     * Timer task that polls for the MSISDN by tid until a number arrives or the counter drops
     * below zero, then cancels its timer and stops the service.
     */
    public class MsisdnPollTask extends TimerTask {
        public int remainingPolls;
        public final Timer timer;

        public MsisdnPollTask(int num, Timer timer) {
            remainingPolls = num;
            this.timer = timer;
        }

        @Override
        public void run() {
            // A counter of 0 still polls, so a start value of N allows at least N+1 unanswered
            // polls. The counter only drops in the async callbacks, so slow replies can let extra
            // polls go out.
            if (remainingPolls >= 0) {
                Logger.d(LOG_TAG, "GetMSISDNRequest " + remainingPolls);
                new GetMSISDNRequest(DeviceUtils.tid).request(new IRequest.RequestCallback() {
                    @Override
                    public void failure(IRequest request, Throwable e) {
                        Logger.d(LOG_TAG, "GetMSISDNRequest failure" + e.getMessage());
                        remainingPolls--;
                    }

                    @Override
                    public void success(IRequest request) {
                        GetMSISDNRequest req = (GetMSISDNRequest)request;
                        String msisdn = req.getMSISDN();
                        Logger.d(LOG_TAG, "GetMSISDNRequest success MSISDN=" + msisdn);
                        if (!StringUtils.isEmpty(msisdn)) {
                            // Setting -1 makes the next timer run take the stop branch.
                            remainingPolls = -1;
                            AppPreferences.putString(MptRegisterService.this, "MSISDN", msisdn);
                            // A number with no stored account triggers registration. With a stored
                            // account, the device is marked logged in only when the app is logged
                            // in and the current user name equals the number.
                            if (!AccountStore.hasAccount(MptRegisterService.this, msisdn)) {
                                requestRegister(msisdn);
                            } else {
                                if (ItvContext.isLogin()) {
                                    Account ac = AccountStore.getCurrentAccount(MptRegisterService.this);
                                    String cacheUserName = ac.getUserName();
                                    if (cacheUserName.equals(msisdn)) {
                                        DeviceUtils.setMsisdnLogin(true);
                                    }
                                }
                            }
                        } else {
                            // An empty number counts as a spent poll, like a failure.
                            remainingPolls--;
                        }
                    }
                });

            } else {
                // The timer is cancelled before the service stops so no further runs fire.
                timer.cancel();
                stopSelf();
            }
        }
    }
}
