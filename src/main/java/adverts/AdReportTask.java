/*
 * Sends one advert event to the advert's log URL as a GET request and ignores the outcome. The
 * constructor checks the event type and the advert. run() appends Aid, Lid, a computed check
 * value, the event code and the extra parameters, then sends the request and swallows any failure.
 */
package adverts;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class AdReportTask implements Runnable {

    public AdInfo ad = null;
    public AdEventType eventType = null;

    /**
     * 创建上报任务。
     *
     * @param context   上下文
     * @param ad        广告对象
     * @param eventType 事件类型，不允许为 null 值
     */
    public AdReportTask(Context context, AdInfo ad, AdEventType eventType) {
        // A null event type is rejected here; the advert itself is passed to validateAdvert.
        if (null == eventType) {
            throw new NullPointerException();
        }
        AdvertsManager.getInstance().validateAdvert(ad);
        this.ad = ad;
        this.eventType = eventType;
    }

    /**
     * 计算上报地址中 MD5 参数的校验值
     *
     * @return 校验值
     */
    public final String computeSign(int aid, int lid) {
        // Uses int arithmetic, which wraps on overflow; aid 3 and lid 2 give 9 + 8 + 3 + 2 = 22.
        return String.valueOf(aid * aid + lid * lid * lid + aid + lid);
    }

    @Override
    public void run() {
        HttpURLConnection conn = null;
        try {
            int aid = ad.getAid();
            int lid = ad.getLid();
            String url = ad.getLogUrl();
            url = util.StringUtils.appendParam(url, "Aid", String.valueOf(aid));
            url = util.StringUtils.appendParam(url, "Lid", String.valueOf(lid));
            url = util.StringUtils.appendParam(url, "MD5", computeSign(aid, lid));
            url = util.StringUtils.appendParam(url, "Type", String.valueOf(eventType.code));
            // Extra parameters with an empty key or value are skipped, the same way AdLoadTask
            // skips them.
            Map<String, String> params = AdvertsManager.getInstance().getExtraParams();
            if (null != params) {
                for (String key : params.keySet()) {
                    String value = params.get(key);
                    if (util.StringUtils.isEmpty(key) || util.StringUtils.isEmpty(value)) {
                        continue;
                    }
                    url = util.StringUtils.appendParam(url, key, value);
                }
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5 * 1000);
            conn.setReadTimeout(5 * 1000);
            conn.setRequestMethod("GET");
            conn.setDefaultUseCaches(false);
            conn.setUseCaches(false);
            conn.connect();
            // Reading the response code sends the request and waits for the reply; the code itself
            // is discarded and nothing retries.
            conn.getResponseCode();
        } catch (Exception e) {
            // 上报失败时忽略
        } finally {
            if (null != conn) {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                    // do nothing
                }
            }
        }
    }
}
