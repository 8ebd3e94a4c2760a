/*
 * Orders a program by posting an XML OrderProgram command to ProductOrderServices.ashx. The
 * command carries the user token, content id, a check number and an optional play type. The reply
 * is SAX-parsed for ErrorCode and ErrorMsg. Network failures become exception 651 with a subcode;
 * parse errors set code 6; any nonzero code is reported as 655.
 */
package cn.drarito.framework.vedio.api.v3.request.aaa;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.OrderInfo;
import cn.drarito.framework.vedio.exception.VideoException;

import retrofit2.HttpException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import util.StringUtils;

public class OrderBuyRequest extends AbsAaaXmlRequest {

	/**
	 * Starting at -1 means success requires the reply to contain an ErrorCode element whose value
	 * is 0.
	 */
	private int code = -1;
	private OrderInfo orderInfo;
	private String errorMessage = null;
	private int playType;

	public OrderBuyRequest(OrderInfo info, int playType) {
		super();
		this.orderInfo = info;
		this.playType = playType;
	}

	@Override
	public void onFailure(Throwable t) {

		code = -1;
		int subCode = 1;
		// For an HttpException failure the subcode comes from its code(). Any other throwable uses subcode 1.
		if (t instanceof HttpException) {
			subCode = ((HttpException) t).code();
		}
		VideoException e = VideoException.createException(651, 3, subCode);
		getCallback().failure(this, e);
	}

	@Override
	public void onSuccess(ResponseBody value) {
		String str = null;
		try {
			str = value.string();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		try {
			android.util.Xml.parse(str, new DefaultHandler() {

				// Reset at every start tag, so each end tag sees only the text read since the most
				// recent opening tag.
				private StringBuffer buffer = new StringBuffer();

				@Override
				public void characters(char[] ch, int start, int length) throws SAXException {
					buffer.append(new String(ch, start, length));
				}

				@Override
				public void endElement(String uri, String localName, String qName) throws SAXException {

					String value = buffer.toString().trim();
					if (!StringUtils.isEmpty(value)) {
						if ("ErrorCode".equals(localName)) {
							code = StringUtils.toInt(value);
						} else if ("ErrorMsg".equals(localName)) {
							errorMessage = value;
						}
					}
				}

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
					buffer = new StringBuffer();
				}
			});
		} catch (Exception e) {
			// Any parse exception is reported below as failure 655 with subcode 6.
			code = 6;
		} finally {
			// Because this is a finally block, both the parsed path and the exception path end in
			// one callback.
			if (code != 0) {
				VideoException e = VideoException.createException(655, 3, code);
				e.setServerErrorMessage(errorMessage);
				getCallback().failure(this, e);
			} else {
				getCallback().success(this);
			}
		}
	}

	public int getCode() {
		return code;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	// Sum of the first 3 token chars and first 8 content id chars plus a fixed offset
	private static int checkNum(String userToken, String contentId) {

		// Needs a token of at least 3 characters and a content id of at least 8; shorter strings
		// throw StringIndexOutOfBoundsException.
		int u = 0;
		for (int i = 0; i < 3; i++) {
			u += userToken.charAt(i);
		}

		int c = 0;
		for (int i = 0; i < 8; i++) {
			c += contentId.charAt(i);
		}
		// Example: token "abc" gives 97+98+99 = 294, and id "00000000" gives 8×48 = 384, so the
		// result is 294+384+12315 = 12993.
		return u + c + 12315;
	}

	@Override
	public String setPath() {

		return "ProductOrderServices.ashx";
	}

	@Override
	public RequestBody getRequestBody() {

		String userToken = ItvContext.getToken();
		String id = orderInfo.getVedioInfo().getId();

		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n");

		sb.append("<Request>");

		sb.append("<UserToken>").append(userToken).append("</UserToken> \n");
		sb.append("<Cmd>OrderProgram</Cmd> \n");
		sb.append("<ContentID>").append(id).append("</ContentID> \n");

		sb.append("<CheckNum>").append(checkNum(userToken, id)).append("</CheckNum> \n");

		// The PlayType element is written only for a positive playType; 0 or negative leaves it
		// out.
		if (playType > 0) {
			sb.append("<PlayType>").append(playType).append("</PlayType> \n");
		}
		sb.append("</Request>");
		byte[] buff = null;

		try {
			buff = sb.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {

		}

		// The raw XML bytes form the whole body, sent under the multipart/form-data media type.
		return RequestBody.create(MediaType.parse("multipart/form-data"), buff);
	}
}
