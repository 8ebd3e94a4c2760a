package app.report;

import java.util.LinkedHashMap;
import java.util.Map;

import app.update.text.ServerPath;
import app.upgrade2.HttpClientFactory;
import errors.BusinessError;
import errors.NetworkError;

/**
 * Sends one upgrade report to the report path of the upgrade server, through the executor
 * HttpClientFactory picks for the default mode.
 */
public class ReportSender {

    public ReportSender() {
    }

    /**
     * Sends the report. The ten values are, in order: the event (d_begin, d_end, u_begin, u_end,
     * later), the version upgraded from, the version upgraded to, start and end time
     * ("yyyy-MM-dd HH:mm:ss", either may be empty), the result or file name, the file size, the
     * time spent in seconds, the path or description, and the MD5 or upgrade type.
     *
     * @throws NetworkError  the server could not be reached
     * @throws BusinessError the server's answer was not usable
     */
    public void send(String action, String from, String to, String startTime, String endTime, String result,
                     String fileSize, String spendTime, String desc, String type) throws NetworkError, BusinessError {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("u_action", action);
        params.put("u_source", from);
        params.put("u_target", to);
        params.put("u_start_time", startTime);
        params.put("u_end_time", endTime);
        params.put("u_result", result);
        params.put("u_file_size", fileSize);
        params.put("u_spend_time", spendTime);
        params.put("u_desc", desc);
        params.put("u_type", type);
        new HttpClientFactory().selectClient(0).execute(null, null, ServerPath.REPORT.path, params);
    }
}
