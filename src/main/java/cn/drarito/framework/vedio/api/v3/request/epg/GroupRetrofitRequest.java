/*
 * Loads a catalog tree rooted at a given id from the "Catalog" path and turns it into nested
 * GroupInfo nodes. The constructor rejects an empty id, and setParm sends that id as "id".
 * onSuccess checks ResultCode, then buildGroupList walks the CatalogList array recursively, taking
 * each node's children from its own nested CatalogList and linking every node to its parent.
 * getInfo returns the resulting root.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;
import cn.drarito.framework.vedio.exception.VideoException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import util.StringUtils;

import json.JsonArray;
import json.JsonObject;

public class GroupRetrofitRequest extends AbsEpgRetrofitRequest {
	private String id =  null;
	private GroupInfo info = null;
	
	public GroupRetrofitRequest(String id) {
		super();
		if(StringUtils.isEmpty(id)) {
			// Null and empty ids both fail here, before any request can be built.
			throw new NullPointerException("GroupRequest id can't be null...");
		}
		this.id = id;
	}
	
	@Override
	public String setPath() {
		return "Catalog";
	}

	@Override
	public void onSuccess(JsonObject root) {
		int resultCode = root.getIntValue("ResultCode");
		// A non-zero code is reported as a VideoException, and info keeps its earlier value.
		if(resultCode != 0) {
			VideoException e = VideoException.createException(651, getErrorHeader(), resultCode);
			getCallback().failure(this, e);
			return;
		}
		
		JsonArray catalogList = root.getJsonArray("CatalogList");
		// The root is created before the build so that top-level nodes can point to it as their
		// parent.
		GroupInfo rootInfo = new GroupInfo();
		List<GroupInfo> groupList = buildGroupList(rootInfo, catalogList);
		// The root node is kept only when at least one catalog came back. It uses the requested
		// id as both id and name. Otherwise getInfo() keeps its previous value (null on first
		// use).
		if(groupList != null && !groupList.isEmpty()) {
			info = rootInfo;
			info.setId(id);
			info.setName(id);
			info.setChildList(groupList);
		}
		getCallback().success(this);
	}

	/**
	 * Builds the tree depth first, so its depth follows the JSON nesting. A null array gives an
	 * empty list rather than null, so leaf nodes end up with empty child lists.
	 */
	private List<GroupInfo> buildGroupList(GroupInfo parentInfo, JsonArray jsonArray) {
		List<GroupInfo> groupList = new ArrayList<GroupInfo>();
		
		if (jsonArray == null) {
			return groupList;
		}

		for (int i = 0; i < jsonArray.size(); i++) {
			JsonObject channelObj = jsonArray.getJsonObject(i);
			GroupInfo info = new GroupInfo();
			info.setParent(parentInfo);
			info.setId(StringUtils.valueOf(channelObj.get("CatalogID")));
			info.setName(StringUtils.valueOf(channelObj.get("Name")));
			info.setDesc(StringUtils.valueOf(channelObj.get("Desc")));
			info.setImageUrl(StringUtils.valueOf(channelObj.get("ImageURI")));
			info.setLinkUri(StringUtils.valueOf(channelObj.get("LinkURI")));
			// Any non-zero LeafFlag marks a leaf, not just 1.
			int leafFlag = channelObj.getIntValue("LeafFlag");
			info.setLeaf(leafFlag == 0 ? false : true);// 0不是叶子节点 1是叶子节点
			int catalogType = channelObj.getIntValue("CatalogType");// 1 频道 2点播
			// Only CatalogType 2 sets the on-demand flag; the raw type is also kept through
			// setCtype.
			info.setChannelOnDemand(catalogType==2);
			info.setCtype(channelObj.getIntValue("CatalogType"));

			info.setChildList(buildGroupList(info, channelObj.getJsonArray("CatalogList")));
			groupList.add(info);
		}
		return groupList;
	}

	/**
	 * Returns the root built by the last reply that had at least one catalog.
	 */
	public GroupInfo getInfo() {
		return info;
	}

	@Override
	public Map<String, String> setParm() {
		Map<String, String> parms = super.setParm();
		parms.put("id", id);
		return parms;
	}
	
	
}
