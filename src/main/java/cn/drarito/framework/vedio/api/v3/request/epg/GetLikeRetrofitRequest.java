/*
 * Fetches the like and unlike counts for one content id from the EPG "GetLike" path. setParm adds
 * the id given to the constructor as "id" to the base parameters. For ResultCode 0, onSuccess
 * reads the LikeStat object into a new LikeInfo and reports success; any other code goes to the
 * callback as a VideoException.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import cn.drarito.framework.vedio.api.v3.bean.LikeInfo;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;
import cn.drarito.framework.vedio.exception.VideoException;

import java.util.Map;

import json.JsonObject;

/**
 * 
* @ClassName: GetLikeRetrofitRequest 
* @Description: 获取影片点赞数据
*
 */
public class GetLikeRetrofitRequest extends AbsEpgRetrofitRequest {
	/**
	 * Null until a reply with ResultCode 0 has been parsed; a failed reply leaves it unchanged.
	 */
	private LikeInfo likeInfo;
	private String id;
	public GetLikeRetrofitRequest(String contentId) {
		id = contentId;
	}
	
	@Override
	public String setPath() {
		return "GetLike";
	}

	@Override
	public void onSuccess(JsonObject root) {
		int resultCode = root.getIntValue("ResultCode");
		// A non-zero code stops here, so likeInfo keeps its earlier value and success is not
		// called.
		if(resultCode != 0) {
			VideoException e = VideoException.createException(651, getErrorHeader(), resultCode);
			getCallback().failure(this, e);
			return;
		}
		
		JsonObject itemObj = root.getJsonObject("LikeStat");
		likeInfo = new LikeInfo();
		likeInfo.setLikeCount(itemObj.getIntValue("LikeCount"));
		likeInfo.setUnLikeCount(itemObj.getIntValue("UnLikeCount"));
		getCallback().success(this);
	}
	
	@Override
	public Map<String, String> setParm() {
		Map<String, String> parms = super.setParm();
		parms.put("id", id);
		return parms;
	}
	
	/**
	 * Returns the counts set by the last successful onSuccess, or null if there has been none.
	 */
	public LikeInfo getLikeData() {
		return likeInfo;
	}

}
