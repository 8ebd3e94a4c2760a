/*
 * Requests one page of the user's current packages with an XML body and parses the XML reply into
 * PackageInfo objects held in data. The constructor fixes a countdown limit in calendar, the
 * server date plus a configured number of days, which the parser uses while reading each
 * ExpirationTime to flag packages about to expire. onSuccess streams the reply through a SAX
 * handler: startElement resets the text buffer and opens a new PackageInfo at each Item, and
 * endElement copies text into that object, adds it when the Item closes and decides success or
 * failure when Response closes. getPackages and getExpiredPackages read data afterwards.
 */
package cn.drarito.framework.vedio.api.v3.request.aaa;

import android.content.Context;
import android.util.Xml;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.PackageInfo;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import time.DateFormats;
import time.ServerClock;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import util.StringUtils;

public class UserPackagesRequest extends AbsAaaXmlRequest {

    private Context ctx;
    /**
     * Filled by the SAX handler as each Item closes; getPackages returns this list itself.
     */
    private List<PackageInfo> data = new ArrayList<>();
    /**
     * 每页多少条数据
     */
    private int pageSize;
    /**
     * 请求的页码
     */
    private int pageNumber;

    public UserPackagesRequest(Context context, int pageSize, int pageNumber) {
        this.ctx = context;
        this.pageSize = pageSize;
        this.pageNumber = pageNumber;
        // Field initializers, including calendar = null at the end of the class, run before this
        // body, so this assignment is the value that stays.
        calendar = Calendar.getInstance();
        calendar.setTime(ServerClock.getCurrentServerDate());
        // With a server date of day 10 and a configured countdown of 7, the limit becomes day 17;
        // the default of 0 makes the limit the server date itself.
        calendar.add(Calendar.DATE, ItvContext.getParamInt("cn.drarito.api.config.parm.PACKAGE_COUNTDOWN_DAYS", 0));
    }

    /**
     * 拿到即将过期的产品包列表
     */
    public List<PackageInfo> getExpiredPackages() {
        // Returns a new list, empty when data is empty or no package was flagged, so callers can
        // change it without touching data.
        List<PackageInfo> infos = new ArrayList<PackageInfo>();
        if (data.size() > 0) {
            for (PackageInfo info : data) {
                if (info.isFastExpired()) {
                    infos.add(info);
                }
            }
        }
        return infos;
    }

    @Override
    public RequestBody getRequestBody() {
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n");
        sb.append("<Request> \n");
        sb.append("<UserToken>").append(ItvContext.getToken()).append("</UserToken> \n");
        sb.append("<PageSize>").append(pageSize).append("</PageSize> \n");
        sb.append("<PageNum>").append(pageNumber).append("</PageNum> \n");
        sb.append("<Cmd>GetUserNowPackage</Cmd> \n");
        sb.append("</Request>");
        byte[] b = null;
        try {
            b = sb.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {

        }
        return RequestBody.create(MediaType.parse("multipart/form-data"), b);
    }

    @Override
    public void onSuccess(String responseBody) {
        // An empty body is reported as a SAXException, the same exception type a failed ErrorCode
        // check produces.
        if (StringUtils.isEmpty(responseBody)) {
            getCallback().failure(this, new SAXException("Empty response body"));
            return;
        }
        try {
            Xml.parse(responseBody, new DefaultHandler() {

                // The package of the Item now open; created in startElement and filled in
                // endElement.
                private PackageInfo info = null;
                private StringBuffer textBuffer;
                // Stays null unless an ErrorCode element with text is read, in which case the
                // Response end fails with the message ErrorCode null.
                private String errorCode;

                @Override
                public void endElement(String uri, String localName, String qName) throws SAXException {
                    String text = textBuffer.toString().trim();
                    // Blank text triggers nothing except at the Item and Response ends, which see
                    // the buffer left by their last child, because only startElement resets it.
                    if (!StringUtils.isEmpty(text) || "Item".equals(localName) || "Response".equals(localName)) {
                        if ("Num".equals(localName)) {
                            info.setNum(Integer.valueOf(text));
                        } else if ("logo".equals(localName)) {
                            info.setLogoUrl(text);
                        } else if ("picture".equals(localName)) {
                            info.setIconUrl(text);
                        } else if ("Name".equals(localName)) {
                            info.setName(text);
                        } else if ("CreatTime".equals(localName)) {
                            try {
                                // A date that fails to parse is only logged; the setter is skipped
                                // and parsing goes on.
                                info.setCreateTime(DateFormats.isoDate().parse(text));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        } else if ("ExpirationTime".equals(localName)) {
                            try {
                                info.setExpirationTime(DateFormats.isoDate().parse(text));
                                //在倒计时天数内且尚未过期的包标记为即将过期
                                if (ItvContext.getParamInt("cn.drarito.api.config.parm.PACKAGE_TIPS_CONDITION", 2) == 2) {
                                    // With the limit at day 17 and the server date at day 10, an
                                    // expiry on day 15 is flagged, day 20 is beyond the limit and
                                    // day 5 has already passed.
                                    if (info.getExpirationTime().before(calendar.getTime())) {
                                        if (info.getExpirationTime().after(ServerClock.getServerDate())) {
                                            info.setFastExpired(true);
                                        }
                                    }
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        } else if ("Money".equals(localName)) {
                            info.setMoney(text);
                        } else if ("Status".equals(localName)) {
                            info.setStatus(text);
                        } else if ("Item".equals(localName)) {
                            // The next Item start replaces info with a fresh object, so each Item
                            // adds its own PackageInfo.
                            data.add(info);
                        } else if ("ErrorCode".equals(localName)) {
                            errorCode = text;
                        }else if("Response".equals(localName)){
                            // Success fires only if ErrorCode was "0" when Response closes.
                            // Otherwise a SAXException reaches the failure callback.
                            if("0".equals(errorCode)){
                                // Success is reported from inside the parse, before Xml.parse
                                // returns.
                                getCallback().success(UserPackagesRequest.this);
                            } else {
                                throw new SAXException("ErrorCode " + errorCode);
                            }
                        }

                    }
                }

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                    textBuffer = new StringBuffer();
                    if ("Item".equals(localName)) {
                        info = new PackageInfo();
                    }
                }

                @Override
                public void characters(char[] ch, int start, int length) throws SAXException {
                    // SAX may deliver one element's text in several chunks, so they are appended
                    // rather than assigned.
                    textBuffer.append(new String(ch, start, length));
                }
            });
        } catch (SAXException e) {
            // SAX errors raised while parsing reach the failure callback.
            getCallback().failure(this, e);
        }
    }

    /**
     * Returns the live list, so changes by the caller show up in later reads.
     */
    public List<PackageInfo> getPackages() {
        return data;
    }

    @Override
    public void onFailure(Throwable e) {
        getCallback().failure(this, e);
    }

    @Override
    public String setPath() {
        return "UserAccountServices.ashx";
    }

    /**
     * Holds the expiry countdown limit set in the constructor and read by the parser.
     */
    private Calendar calendar = null;

}
