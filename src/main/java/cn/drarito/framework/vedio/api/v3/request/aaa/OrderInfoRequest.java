/*
 * Queries a program's price and order status by posting an XML GetProgramPrice command to
 * ProductOrderServices.ashx. onSuccess SAX-parses the reply into a new OrderInfo bound to the
 * video. It combines OrderStatus with the configured single and package order urls to choose an
 * url order type. Because code starts at 0, a reply with no nonzero ErrorCode is a success, and
 * callers then read the result through getInfo.
 */
package cn.drarito.framework.vedio.api.v3.request.aaa;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.OrderInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;
import cn.drarito.framework.vedio.exception.VideoException;

import retrofit2.HttpException;

import java.io.UnsupportedEncodingException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import util.StringUtils;

public class OrderInfoRequest extends AbsAaaXmlRequest {

	private OrderInfo orderInfo = null;
	/**
	 * Only a nonzero ErrorCode, or a parse failure, changes this from 0.
	 */
	private int code = 0;
	private VideoDetailInfo vedioInfo;
	private int playType;

	public OrderInfoRequest(VideoDetailInfo vodInfo, int playType) {
		super();
		this.vedioInfo = vodInfo;
		this.playType = playType;
	}

	@Override
	public void onFailure(Throwable t) {

		code = -1;
		int subCode = 1;
		if (t instanceof HttpException) {
			subCode = ((HttpException) t).code();
		}
		// The subcode is the HTTP status for an HttpException and 1 for anything else.
		VideoException e = VideoException.createException(651, 3, subCode);
		getCallback().failure(this, e);
	}

	@Override
	public void onSuccess(String value) {

		try {
			// Each reply builds a fresh OrderInfo, so an earlier result is replaced rather than
			// merged.
			orderInfo = new OrderInfo();
			orderInfo.setVedioInfo(vedioInfo);

			android.util.Xml.parse(value, new DefaultHandler() {

				private StringBuffer buffer = new StringBuffer();

				@Override
				public void characters(char[] ch, int start, int length) throws SAXException {
					buffer.append(new String(ch, start, length));
				}

				@Override
				public void endElement(String uri, String localName, String qName) throws SAXException {

					String value = buffer.toString().trim();
					if (!StringUtils.isEmpty(value)) {
						if ("OrderStatus".equals(localName)) {

							int orderStatus = StringUtils.toInt(value);

							// Mapping: status 1 with a single-order url gives 2; status -1 with a
							// package url gives 3; status 1 without a single-order url gives 1;
							// anything else gives 0. For example, status -1 with no package url,
							// or status 2, both give 0.
							if (orderStatus == 1 && !StringUtils.isEmpty(ItvContext.getParam("cn.drarito.api.config.parm.SINGLE_ORDER_URL"))) {
								orderInfo.setUrlOrderType(2);
							} else if (orderStatus == -1 && !StringUtils.isEmpty(ItvContext.getParam("cn.drarito.api.config.parm.PACKAGE_ORDER_URL"))) {
								orderInfo.setUrlOrderType(3);
							} else if (orderStatus == 1 && StringUtils.isEmpty(ItvContext.getParam("cn.drarito.api.config.parm.SINGLE_ORDER_URL"))) {
								orderInfo.setUrlOrderType(1);
							} else {
								orderInfo.setUrlOrderType(0);
							}


							orderInfo.setStatus(orderStatus);

						} else if ("OrderPrice".equals(localName)) {
							orderInfo.setOrderPrice(value);
						} else if ("UserPrice".equals(localName)) {
							orderInfo.setUserPrice(value);
						} else if ("Days".equals(localName)) {
							if (!StringUtils.isEmpty(value)) {
								// Integer.valueOf throws NumberFormatException for non-numeric
								// text, which the catch below turns into code 6 with orderInfo
								// null.
								orderInfo.setDays(Integer.valueOf(value));
							}
						} else if ("ExpirationTime".equals(localName)) {
							orderInfo.setExpirationTime(value);
						} else if ("Description".equals(localName)) {
							orderInfo.setDesc(value);
						} else if ("Currency".equals(localName)) {

							orderInfo.setCurrency(value);
						} else if ("ErrorCode".equals(localName)) {
							int tmp = StringUtils.toInt(value);
							// A zero ErrorCode is ignored, so a later 0 never clears an earlier
							// nonzero code.
							if (tmp != 0) {
								code = StringUtils.toInt(value);
							}
						}
					}
				}

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
					buffer = new StringBuffer();
				}
			});
		} catch (Exception e) {
			// Nulling orderInfo makes the package-url branch below skip a parse failure, and
			// getInfo then returns null.
			orderInfo = null;
			code = 6;
		} finally {
			if (code != 0) {
				// When a package order url is configured, any error code other than a parse
				// failure is still reported as success, with the order type forced to 3.
				final String ORDER_URL_PACKAGE = ItvContext.getParam("cn.drarito.api.config.parm.PACKAGE_ORDER_URL");
				if (!StringUtils.isEmpty(ORDER_URL_PACKAGE) && orderInfo != null) {
					orderInfo.setUrlOrderType(3);
					getCallback().success(this);
				} else {
					// Unlike the fixed 3 used in onFailure, the middle argument here comes from
					// getErrorHeader().
					VideoException e = VideoException.createException(655, getErrorHeader(), code);
					getCallback().failure(this, e);
				}
			} else {
				getCallback().success(this);
			}
		}
	}

	public int getCode() {
		return code;
	}

	/**
	 * @return the info
	 */
	public OrderInfo getInfo() {
		return orderInfo;
	}

	@Override
	public String setPath() {

		return "ProductOrderServices.ashx";
	}

	@Override
	public RequestBody getRequestBody() {
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n");
		sb.append("<Request> \n");
		sb.append("<UserToken>").append(ItvContext.getToken()).append("</UserToken> \n");
		sb.append("<Cmd>GetProgramPrice</Cmd> \n");
		sb.append("<ContentID>").append(vedioInfo.getId()).append("</ContentID> \n");
		// The PlayType element is sent only for a positive playType.
		if (playType > 0) {
			sb.append("<PlayType>").append(playType).append("</PlayType> \n");
		}
		sb.append("</Request>");
		byte[] buff = null;

		try {
			buff = sb.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {

		}

		return RequestBody.create(MediaType.parse("multipart/form-data"), buff);
	}
}
