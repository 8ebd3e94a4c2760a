/*
 * Requests the current user's account details using the context token and parses the XML reply
 * into a UserInfo. getRequestBody builds the command document, onSuccess walks the response with a
 * SAX handler and reports success or failure, and getUserInfo returns the result afterwards.
 */
package cn.drarito.framework.vedio.api.v3.request.aaa;

import android.content.Context;
import android.util.Xml;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.UserInfo;

import java.io.UnsupportedEncodingException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import util.StringUtils;

//parse
//userId,userName,StbNum,Mobliephone,HomePhone,Email,ZipCode,Address

/**
 * 用户信息请求
 */
public class UserInfoRequest extends AbsAaaXmlRequest {
    /**
     * Null until a reply is parsed, and set back to null when parsing fails.
     */
    private UserInfo userInfo;
    private Context ctx;

    public UserInfoRequest(Context context) {
        this.ctx = context;
    }

    @Override
    public String setPath() {
        return "UserAccountServices.ashx";
    }

    @Override
    public RequestBody getRequestBody() {
        StringBuffer buffer = new StringBuffer();
        // The token is read from ItvContext when the body is built, so a login must have synced
        // the context first.
        buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n")
                .append("<Request> \n")
                .append("<UserToken>").append(ItvContext.getToken()).append("</UserToken> \n")
                .append("<Cmd>GetUserInfo</Cmd> \n")
                .append("</Request>");

        byte[] body = null;
        // Java guarantees UTF-8 support, so this catch is not reached in practice.
        try {
            body = buffer.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException ignore) {
        }
        // The XML bytes are sent as they are, under the multipart/form-data media type.
        return RequestBody.create(
                MediaType.parse("multipart/form-data"),
                body);
    }

    @Override
    public void onSuccess(String content) {
        try {
        	// A fresh UserInfo for each response, so fields from an earlier reply do not carry
        	// over.
        	userInfo = new UserInfo();
            Xml.parse(content, new DefaultHandler() {
                private StringBuffer textBuffer = new StringBuffer();

                @Override
                public void endElement(String uri, String localName, String qName)
                        throws SAXException {
                    // Blank text is skipped, so an element that is missing or empty leaves its
                    // field unset.
                    String text = textBuffer.toString().trim();
                    if (!StringUtils.isEmpty(text)) {
                        if ("UserId".equals(localName)) {
                        	userInfo.setUserId(text);
                        } else if ("UserName".equals(localName)) {
                        	userInfo.setUserName(text);
                        } else if ("StbNum".equals(localName)) {
                        	userInfo.setStbNum(text);
                        } else if ("MobilePhone".equals(localName)) {
                        	userInfo.setMobilePhone(text);
                        } else if ("HomePhone".equals(localName)) {
                        	userInfo.setHomePhone(text);
                        } else if ("Email".equals(localName)) {
                        	userInfo.setEmail(text);
                        } else if ("ZipCode".equals(localName)) {
                        	userInfo.setZipCode(text);
                        } else if ("Address".equals(localName)) {
                        	userInfo.setAddress(text);
                        } else if ("ErrorCode".equals(localName)
                                && StringUtils.toInt(text) != 0) {
                            throw new SAXException("ErrorCode : " + text);
                        }
                    }
                }

                @Override
                public void characters(char[] ch, int start, int length)
                        throws SAXException {
                    textBuffer.append(new String(ch, start, length));
                }

                @Override
                public void startElement(String uri, String localName, String qName,
                        Attributes attributes) throws SAXException {
                    // Resetting at every start tag keeps a child's text from mixing with text
                    // collected earlier.
                    textBuffer = new StringBuffer();
                }

            });
            // Reached only when the whole document parsed without an error code.
            getCallback().success(this);
        } catch (SAXException e) {
        	userInfo = null;
            getCallback().failure(this, e);
        }
    }
    @Override
    public void onFailure(Throwable t) {
        // Transport failures are passed on to the callback unchanged.
        getCallback().failure(this, t);
    }

	public UserInfo getUserInfo() {
		return userInfo;
	}

}
