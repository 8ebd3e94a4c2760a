/*
 * Clears in-memory data caches chosen by the message's ProtocolPath; a value naming no known path
 * clears nothing.
 */
package app.push;

import android.content.Context;

import cn.drarito.framework.vedio.api.v3.dao.GroupDAO;
import cn.drarito.framework.vedio.api.v3.dao.PlayUrl;
import cn.drarito.framework.vedio.api.v3.dao.ScheduleDAO;
import cn.drarito.framework.vedio.api.v3.dao.VedioListDAO;
import cn.drarito.framework.vedio.api.v3.dao.VedioMapping;
import cn.drarito.framework.vedio.api.v3.dao.VideoDetailDAO;
import json.JsonObject;

public class CacheClearTask extends BaseTask {
	
	public CacheClearTask(Context context, JsonObject params) {
		super(context, params);
	}

	@Override
	public void run() {
		String protocolPath = params.getString("ProtocolPath");
		// The wildcard is folded into the underscore case, so "*" and "_" both clear play URLs and
		// the mapping cache.
		if ("*".equals(protocolPath)) {
			protocolPath = "_";
		}

		if ("_".equals(protocolPath)) {
			PlayUrl.forceClear();
			VedioMapping.randomRefreshCache();
		}

		// The underscore value matches none of these branches, so it is not cleared twice;
		// AllChannelList does the same work as the wildcard.
		if ("Play".equals(protocolPath)) {
			PlayUrl.forceClear();
		} else if ("AllChannelList".equals(protocolPath)) {
			PlayUrl.forceClear();
			VedioMapping.randomRefreshCache();
		} else if ("Schedule".equals(protocolPath)) {
			ScheduleDAO.forceClear();
		} else if ("ContentList".equals(protocolPath)) {
			VedioListDAO.forceClear();
		} else if ("Catalog".equals(protocolPath)) {
			GroupDAO.forceClear();
		} else if ("ContentDetail".equals(protocolPath)) {
			VideoDetailDAO.forceClear();
		}
	}

	@Override
	public void cancel() {
	}
}
