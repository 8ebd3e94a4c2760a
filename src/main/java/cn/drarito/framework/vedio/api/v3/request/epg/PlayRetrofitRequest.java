package cn.drarito.framework.vedio.api.v3.request.epg;

import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.exception.VideoException;

import retrofit2.HttpException;

import java.util.Map;

import util.DomainUtils2;
import util.StringUtils;

import json.JsonObject;

public class PlayRetrofitRequest extends AbsEpgRetrofitRequest {
	private String id = null;
	/**
	 * The series id, sent as "sid" when it is non-empty.
	 */
	private String sid = null;
	private String codid = null;
	private boolean isTrailer = false;

	private String clientIp;
	private String aspect;//vod视屏宽高

	private String mainDomain = null;
	private String sencondDomain = null;
	private String url = null;
	private String outsiteURI = null;

	private boolean hlsDrm = false;//值为1，表示水印；值为0，表示直接播放；

	private boolean multDrm = false;//值为1，表示多DRM播放；值为0，表示正常播放；

	/**
	 * Read from PlayTimeOut, with 0 when the value cannot be read.
	 */
	private long playTimeOut = 0;

	private long copyrightEnd = 0;

	private int pk;

	public PlayRetrofitRequest(String contentId, String sid, boolean isTrailer, String codid, int pk) {
		super();
		this.id = contentId;//电视剧子集ID或者电影ID
		this.sid = sid;//电视剧ID
		this.isTrailer = isTrailer;
		this.codid = codid;
		this.pk = pk;
	}

	/**
	 * 
	 * @Title: onFailure
	 * @Description: 请求失败时将url置null，并以错误码上报失败
	 * @param e
	 * @param message
	 * @return: void
	 */
	@Override
	public void onFailure(Throwable e, String message) {
		// code is the inherited field. It keeps its previous value unless e is an
		// HttpException.
		url = null;
		if (e instanceof HttpException) {
			code = ((HttpException) e).code();
		}

		// The failure is always passed on as a VideoException built from code, so the original
		// Throwable and message do not reach the base handler.
		super.onFailure(VideoException.createException(651, getErrorHeader(), code));

	}

	@Override
	public String setPath() {
		return "Play";
	}

	@Override
	public void onSuccess(JsonObject root) {
		// code is stored before the check so that getCode reflects the server's result on both
		// paths.
		code = root.getIntValue("ResultCode");

		if (code == 0) {
			mainDomain = DomainUtils2.formatDomain(StringUtils.valueOf(root.get("MainDomain")));
			sencondDomain = DomainUtils2.formatDomain(StringUtils.valueOf(root.get("SpareDomain")));
			url = StringUtils.valueOf(root.get("Path"));
			outsiteURI = StringUtils.valueOf(root.get("OutsiteURI"));
			// Only an exact value of 1 turns each DRM flag on.
			hlsDrm = root.getIntValue("HlsPlayDrm") == 1;
			multDrm = root.getIntValue("MultPlayDrm") == 1;
			// StringUtils.toLong falls back to 0, so a reply without these values leaves both
			// limits at 0.
			playTimeOut = StringUtils.toLong(root.get("PlayTimeOut"), 0);
			copyrightEnd = StringUtils.toLong(root.get("CopyrightEnd"), 0);

			if (StringUtils.isEmpty(mainDomain)) {
				// 没有MainDomain时从PlayURI中拆出域名和路径
				mainDomain = DomainUtils2.formatDomain(DomainUtils2.getDomain(StringUtils.valueOf(root.get("PlayURI"))));
				sencondDomain = DomainUtils2.formatDomain(DomainUtils2.getDomain(StringUtils.valueOf(root.get("SparePlayURI"))));
				String uri = StringUtils.valueOf(root.get("PlayURI"));
				if (!StringUtils.isEmpty(uri) && !StringUtils.isEmpty(mainDomain)) {
					url = uri.substring(uri.indexOf(mainDomain) + mainDomain.length());
				}
			}

			// && binds tighter than ||, so the reply is accepted when both mainDomain and url are
			// present, or when outsiteURI alone is present.
			if (!StringUtils.isEmpty(mainDomain) && !StringUtils.isEmpty(url) || !StringUtils.isEmpty(outsiteURI)) {

				aspect = StringUtils.valueOf(root.get("Aspect"));
				getCallback().success(this);
			} else {
                // 651 is written to code so that getCode shows a failure even though ResultCode
                // was 0.
                code = 651;

                Exception e = new NullPointerException("Url is null");

                getCallback().failure(this, e);
            }

		} else {
			//失败时也记录客户端IP地址
			clientIp = StringUtils.valueOf(root.get("ClientIp"));

			VideoException e = VideoException.createException(651, getErrorHeader(), code);
			// The client IP from the failed reply travels with the exception so that the callback
			// can read it.
			e.setClientIp(clientIp);
			IRequest.RequestCallback callback = getCallback();
			// Logs the callback class and the error before the callback is invoked.
			Logger.d("itvapp.Request", "callback failure " + callback.getClass().getSimpleName() + " ,e=" + e.toString());
			callback.failure(this, e);
		}
	}

	@Override
	public void request(IRequest.RequestCallback callback) {
		super.request(callback);
		// The log line is written after the base class has handled the request.
		Logger.i("itvapp", "play request");
	}

	@Override
	public Map<String, String> setParm() {
		Map<String, String> parm = super.setParm();
		if (!StringUtils.isEmpty(sid)) {
			parm.put("sid", sid);
		}

		if (!StringUtils.isEmpty(id)) {
			parm.put("id", id);
		}

		if (!StringUtils.isEmpty(codid)) {
			parm.put("codid", codid);
		}

		// A trailer adds "type"=1; otherwise the parameter is left out.
		if (isTrailer) {
			parm.put("type", "1");
		}
		// pk is sent only when it is positive, so 0 and negative values are left out.
		if (pk > 0) {
			parm.put("pk", String.valueOf(pk));
		}
		return parm;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return the sid
	 */
	public String getSid() {
		return sid;
	}

	/**
	 * @return the mainDomain
	 */
	public String getMainDomain() {
		return mainDomain;
	}

	/**
	 * @return the sencondDomain
	 */
	public String getSencondDomain() {
		return sencondDomain;
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	public String getOutsiteURI() {
		return outsiteURI;
	}

	/**
	 * Returns the last ResultCode, the HTTP status from a failed call, or 651 when a successful
	 * reply had no usable address.
	 */
	public int getCode() {
		return code;
	}

	public boolean isHlsDrm() {
		return hlsDrm;
	}
	
	public boolean isMultDrm() {
		return multDrm;
	}

	public long getPlayTimeOut() {
		return playTimeOut;
	}

	public long getCopyrightEnd() {
		return copyrightEnd;
	}

	/**
	 * Set only on the success path, so it stays null after any failure.
	 */
	public String getAspect() {
		return aspect;
	}

}
