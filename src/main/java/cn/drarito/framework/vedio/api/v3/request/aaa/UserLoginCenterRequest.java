/*
 * Asks the login center for the list of login domains and parses the reply into LoginNode objects.
 * setParm joins a random number, the local IP, the account name and configured values with dollar
 * signs, encrypts that string into the token, and picks the anonymous or named Action from the
 * name fixed in the constructor. onSuccess checks ErrorInfo, then fills nodes from DomainList and
 * reports through the callback. getAllLoginNodes exposes that list afterwards; it stays null until
 * a reply with a DomainList has been parsed.
 */
package cn.drarito.framework.vedio.api.v3.request.aaa;

import android.os.Build;

import cn.drarito.framework.base.encode.AESCoder;
import cn.drarito.framework.vedio.api.v3.bean.LoginNode;
import cn.drarito.framework.vedio.api.v3.request.AbsAaaRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import config.AppConfig;
import app.device.DeviceModel;
import app.device.NetworkUtils;

import crypto.CryptoUtil;

import util.StringUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

public class UserLoginCenterRequest extends AbsAaaRequest {

    private String name;
    /**
     * Set as a side effect of getUserCenterData on each setParm call, and null until then.
     */
    private String ip = null;
    /**
     * Sentinel stored in name for anonymous logins; isAnonymous compares against it.
     */
    private String ANONYMOUS = "ANONYMOUS";
    private List<LoginNode> nodes = null;

    /**
     * 如果传入空字符串或者NULL，则内部自己转换为ANONYMOUS
     *
     * @param user 用户账号
     */
    public UserLoginCenterRequest(String user) {
        if (user == null || user.isEmpty()) {
            this.name = ANONYMOUS;
        } else {
            this.name = user;
        }
    }

    private String getSystemVersion() {
        String model = DeviceModel.getDeviceModel();
        if (StringUtils.isEmpty(model)) {
            return Build.MODEL + "_" + Build.PRODUCT + "(" + Build.VERSION.RELEASE + ")@" + Build.BRAND;
        } else {
            return model + "(" + Build.VERSION.RELEASE + ")@" + Build.BRAND;
        }
    }

    private String getUserCenterData() {
        //生成一个随机数，范围是0~99999998
        int num = (int) (Math.random() * 99999999);

        ip = NetworkUtils.getLocalIp();//用户IP地址

        StringBuffer buffer = new StringBuffer();
        //随机数$用户IP地址$用户名$配置的输入项$ 配置的输入项$配置的输入项
        buffer.append(num).append("$").append(ip).append("$").append(name).append("$")
                .append(AppConfig.getClientType()).append("$").append("00").append("$")
                .append("CTC");
        return buffer.toString();
    }

    @Override
    public void onSuccess(JSONObject jsonObject) {
        // A reply without ErrorInfo skips the error check and goes straight to DomainList.
        JSONObject errorInfo = jsonObject.getJSONObject("ErrorInfo");
        if (errorInfo != null) {
            int errorCode = errorInfo.getIntValue("ErrorCode");
            if (errorCode != 0) {//认证失败
                // The code is read again as a string so it can be compared with "2039" and used as
                // the exception message.
                String code = errorInfo.getString("ErrorCode");
                if (!isAnonymous() || !"2039".equals(code)) {//如果是匿名用户 则2039错误码为正常回调，不算错误
                    getCallback().failure(this, new IllegalAccessException(code));
                    return;
                }
            }
        }
        JSONArray array = jsonObject.getJSONArray("DomainList");
        if (array == null) {
            // A missing DomainList is a failure even after the error check passed, including the
            // anonymous 2039 case.
            getCallback().failure(this, new NullPointerException("DomainList is null"));
            return;
        } else {
            if (nodes == null) {
                nodes = new ArrayList<>();
            }
            // Clearing first means a later reply replaces the earlier nodes instead of adding to
            // them.
            nodes.clear();
            try {
                for (int i = 0; i < array.size(); i++) {
                    LoginNode node = new LoginNode();
                    node.setCurrent(((JSONObject) array.get(i)).getBooleanValue("IsCurrent"));
                    node.setLoginDomainBackUp(((JSONObject) array.get(i)).getString("LoginDomainBackup"));
                    node.setLoginDomainMain(((JSONObject) array.get(i)).getString("LoginDomainMain"));
                    node.setRegionID(((JSONObject) array.get(i)).getString("RegionID"));
                    node.setRegionName(((JSONObject) array.get(i)).getString("RegionName"));
                    node.setRegionType(((JSONObject) array.get(i)).getIntValue("RegionType"));
                    nodes.add(node);
                }
            } catch (JSONException e) {
                // Nodes added before the bad entry stay in the list when the failure is reported.
                getCallback().failure(this, e);
                e.printStackTrace();
                return;
            }
        }
        getCallback().success(this);
    }

    @Override
    public Map<String, String> setParm() {

        Map<String, String> map = new HashMap<>();

        String data = getUserCenterData();

        // The payload is encrypted with the login key; the random number at its head makes the
        // token differ between calls.
        String token = CryptoUtil.encrypt(AESCoder.create_AAA_Login_KEY(), data);
        map.put("token", token);
        if (isAnonymous()) {
            map.put("Action", "GetAAAServerByAnonymous");
        } else {
            map.put("Action", "GetAAAServer");
        }

        map.put("Version", getSystemVersion());

        map.put("Appversion", AppConfig.getStbVersion());
        map.put("CertVersion", AppConfig.getAppKey());
        map.put("dt", AppConfig.getDeviceId());
        map.put("rpf", "json");
        map.put("rpef", "base64");

        return map;

    }

    private boolean isAnonymous() {
        return ANONYMOUS.equals(name);
    }

    public List<LoginNode> getAllLoginNodes() {
        return nodes;
    }

    @Override
    public void onFailure(Throwable e) {
        getCallback().failure(this, e);
    }

    @Override
    public String setDomain() {
        return AppConfig.getSecretKey();
    }

    @Override
    public String setPath() {
        return "GetDomain.ashx";
    }
}
