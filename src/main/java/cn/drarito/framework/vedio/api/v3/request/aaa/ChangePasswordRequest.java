/*
 * Sends a ChangePassword command to the AAA user account service and reports the outcome.
 * getRequestBody builds the XML from the current ItvContext token and both passwords; the base
 * class posts it, reads the reply as text and calls onSuccess(String), which SAX-parses it into
 * errorCode. Callers read getErrorCode after success() to learn whether the change took effect.
 */
package cn.drarito.framework.vedio.api.v3.request.aaa;

import android.content.Context;
import android.util.Xml;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import cn.drarito.framework.vedio.api.v3.ItvContext;

import java.io.UnsupportedEncodingException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import util.StringUtils;

/**
 * Changes the logged-in user's password: posts the old and the new password with the user token
 * and reads the reply's ErrorCode (0 = changed). The callback gets success() once the reply has
 * been read, whatever the code; failure() on a network or parse error.
 */
public class ChangePasswordRequest extends AbsAaaXmlRequest {

    private final Context ctx;
    private final String oldPassword;
    private final String newPassword;
    /**
     * -1 until a reply with an ErrorCode has been read.
     */
    private int errorCode = -1;

    public ChangePasswordRequest(Context context, String oldPassword, String newPassword) {
        this.ctx = context;
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }

    @Override
    public String setPath() {
        return "UserAccountServices.ashx";
    }

    @Override
    public RequestBody getRequestBody() {
        // The token is read from ItvContext when the body is built, not when the request is
        // created, so it must be set by then.
        StringBuffer buffer = new StringBuffer();
        // Passwords are escaped for &, < and > with & first, so the later entities are not escaped
        // again; e.g. a<b& becomes a&lt;b&amp;. A null password is sent as an empty element.
        buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n")
                .append("<Request> \n")
                .append("<UserToken>").append(ItvContext.getToken()).append("</UserToken> \n")
                .append("<Cmd>ChangePassword</Cmd> \n")
                .append("<OldPassword>").append(StringUtils.nullToEmpty(oldPassword).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("</OldPassword> \n")
                .append("<NewPassword>").append(StringUtils.nullToEmpty(newPassword).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("</NewPassword> \n")
                .append("</Request>");

        byte[] body = null;
        try {
            body = buffer.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException ignore) {
        }
        // The XML goes out as the raw body under a multipart/form-data media type, with no
        // multipart boundaries around it.
        return RequestBody.create(MediaType.parse("multipart/form-data"), body);
    }

    @Override
    public void onSuccess(String content) {
        // An empty or null reply counts as a failure rather than as a success with errorCode -1.
        if (StringUtils.isEmpty(content)) {
            getCallback().failure(this, new SAXException("empty reply"));
            return;
        }
        try {
            Xml.parse(content, new DefaultHandler() {
                private StringBuffer textBuffer = new StringBuffer();

                @Override
                public void endElement(String uri, String localName, String qName) throws SAXException {
                    String text = textBuffer.toString().trim();
                    if ("ErrorCode".equals(localName) && !StringUtils.isEmpty(text)) {
                        errorCode = StringUtils.toInt(text, -1);
                    }
                }

                @Override
                public void characters(char[] ch, int start, int length) throws SAXException {
                    textBuffer.append(new String(ch, start, length));
                }

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes)
                        throws SAXException {
                    // Each start tag resets the buffer, so at an end tag it holds only the text
                    // after the last opening tag, which for a leaf like ErrorCode is the element's
                    // own text.
                    textBuffer = new StringBuffer();
                }
            });
            // success() is reported whatever the code; -1 at this point means no ErrorCode was
            // found in the reply.
            getCallback().success(this);
        } catch (SAXException e) {
            getCallback().failure(this, e);
        }
    }

    @Override
    public void onFailure(Throwable t) {
        getCallback().failure(this, t);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getNewPassword() {
        return newPassword;
    }
}
