/*
 * Fetches the focus list from the "FocusList" path and turns each entry into a HotLinkInfo with
 * title, image, description and a parsed link. The scheme of LinkURI decides the entry type and
 * entry name, and the value keeps what follows the scheme prefix. onSuccess reports a
 * VideoException for a non-zero ResultCode; otherwise it always reports success, and
 * getHotLinkList returns the parsed list.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import cn.drarito.framework.vedio.api.v3.bean.HotLinkInfo;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;
import cn.drarito.framework.vedio.exception.VideoException;

import java.util.ArrayList;
import java.util.List;

import util.StringUtils;

import json.JsonArray;
import json.JsonObject;

public class HotLinkRetrofitRequest extends AbsEpgRetrofitRequest {
	private List<HotLinkInfo> list = null;
	
	@Override
	public String setPath() {
		return "FocusList";
	}

	@Override
	public void onSuccess(JsonObject root) {
		int resultCode = root.getIntValue("ResultCode");
		if(resultCode != 0) {
			VideoException e = VideoException.createException(651, getErrorHeader(), resultCode);
			getCallback().failure(this, e);
			return;
		}
		
		JsonArray hotlinkList = root.getJsonArray("FocusList");
		// If FocusList is absent, list keeps its earlier value (null on first use), but success is
		// still reported.
		if(hotlinkList != null) {
			list = new ArrayList<HotLinkInfo>();
			for (int i = 0; i < hotlinkList.size(); i++) {
				JsonObject itemObj = hotlinkList.getJsonObject(i);
				
				HotLinkInfo info = new HotLinkInfo();
				info.setName(StringUtils.valueOf(itemObj.get("Title")));
				info.setImageUrl(StringUtils.valueOf(itemObj.get("ImageURI")));
				info.setDes(StringUtils.valueOf(itemObj.get("Desc")));
				
				String link = StringUtils.valueOf(itemObj.get("LinkURI"));
				// An empty link leaves the value, entry type and entry name all unset.
				if(!StringUtils.isEmpty(link)) {
					if(link.startsWith("detail://")) {
						info.setValue(link.substring("detail://".length()));
						info.setEntryType(HotLinkInfo.EntryType.Detail);
						info.setEntryName("movieDetail");
					} else if(link.startsWith("video://")) {
						info.setValue(link.substring("video://".length()));
						info.setEntryType(HotLinkInfo.EntryType.Vod);
						info.setEntryName("idForVodPlay");
					} else if(link.startsWith("channel://")) {
						info.setValue(link.substring("channel://".length()));
						info.setEntryType(HotLinkInfo.EntryType.Channel);
						info.setEntryName("playLive");
					} else if(link.startsWith("schedule://")) {
						info.setValue(link.substring("schedule://".length()));
						info.setEntryType(HotLinkInfo.EntryType.Schedule);
						info.setEntryName("toPlayBack");
					} else if(link.startsWith("http")) {
						info.setEntryType(HotLinkInfo.EntryType.Url);
						info.setEntryName("toThirdParty");
						info.setValue(link);
					} else if (link.startsWith("livecolumn://")){
						info.setEntryType(HotLinkInfo.EntryType.Live_Column);
						info.setEntryName("toLiveColumn");
						info.setValue(link.substring("livecolumn://".length()));
					} else if (link.startsWith("vodcolumn://")){
						info.setEntryType(HotLinkInfo.EntryType.Vod_Column);
						info.setEntryName("toVodColumn");
						info.setValue(link.substring("vodcolumn://".length()));
					} else {
						// An unrecognised scheme keeps the whole link as the value and sets no
						// entry type or name.
						info.setValue(link);
					}
				}
				
				// Entries are added even when their link was empty, so the list size always
				// matches the array.
				list.add(info);
			}
		}
		getCallback().success(this);
	}
	
	public List<HotLinkInfo> getHotLinkList() {
		return list;
	}
	
	
}
