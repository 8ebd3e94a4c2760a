/*
 * Loads the group tree of a channel-on-demand video (content type COD) by its COD id and caches it
 * in a static map. A stale set, filled by CacheManager's clears, marks trees that need a refetch.
 * load serves a cached tree at once and refetches a stale one in the background; on a miss it
 * fetches through GroupRetrofitRequest and Callback, which links the children to the root and the
 * video before caching. FindNextInfo finds the next video: it loads a leaf group's list through
 * VedioListDAO and takes the entry after the current one. When that list runs out, it moves to the
 * next child of the root group.
 */
package cn.drarito.framework.vedio.api.v3.dao;

import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.LocalCache;
import cn.drarito.framework.vedio.api.v3.request.epg.GroupRetrofitRequest;

import config2.AppState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import util.StringUtils;

import content.ContentType;

public class CodDAO {

    /**
     * Keyed by COD id. Written only by Callback.success, and only while EPG caching is on and
     * LocalCache reports online.
     */
    public static Map<String, GroupInfo> CACHE = new HashMap<String, GroupInfo>();

    /**
     * COD ids whose cached tree is stale. clear fills it from CACHE's keys, and a successful fetch
     * removes its id.
     */
    private static Set<String> REFRESH = new HashSet<String>();

    /**
     * Marks every cached id stale without dropping data, so load keeps answering from the cache
     * while it refetches.
     */
    public static void clear() {
        REFRESH.clear();
        REFRESH.addAll(CACHE.keySet());
    }

    /**
     * Returns the child that follows group in its root's child list, wrapping to the first. For
     * children [A, B, C], B gives C and C gives A; a group not in the list gives A, and a root
     * without children gives null.
     */
    private static GroupInfo findNextLeaf(GroupInfo group) {
        GroupInfo ret = null;
        List<GroupInfo> plist = buildLeafListCheckLevel(group.getRootGroup());
        if (plist != null && !plist.isEmpty()) {
            int index = plist.indexOf(group);
            if (index >= 0) {
                if (index + 1 < plist.size()) {
                    ret = plist.get(index + 1);
                } else {
                    ret = plist.get(0);
                }
            } else {
                ret = plist.get(0);
            }
        }
        return ret;
    }

    /**
     * Takes only the root's direct children, turning each non-leaf child into a leaf with an empty
     * child list. The objects themselves change, so the change stays in any tree holding them. A
     * null or leaf root gives an empty list.
     */
    private static List<GroupInfo> buildLeafListCheckLevel(GroupInfo root) {
        List<GroupInfo> plist = Collections.emptyList();
        if (root != null && !root.isLeaf()) {
            List<GroupInfo> clist = root.getChildList();
            if (clist != null && !clist.isEmpty()) {
                plist = new ArrayList<GroupInfo>();
                for (GroupInfo group : clist) {
                    if (!group.isLeaf()) {
                        group.setChildList(new ArrayList<GroupInfo>());
                        group.setLeaf(true);
                    }
                    plist.add(group);
                }
            }
        }
        return plist;
    }

    public static void forceClear() {
        CACHE.clear();
        REFRESH.clear();
    }

    public static void load(VideoDetailInfo vedio, ICallback callback) {
        if (callback == null) {
            callback = ICallback.EMPTY;
        }
        callback.start();
        // A missing video or COD id is reported through failure as a NullPointerException value,
        // not thrown.
        if (vedio == null || StringUtils.isEmpty(vedio.getCodID())) {
            callback.failure(new NullPointerException("vedio is error"));
            callback.end();
        } else {
            // Only COD content has a group tree to load.
            if (ContentType.COD != vedio.getType()) {
                callback.failure(new NullPointerException("vedio type error"));
                callback.end();
            } else {
                String id = vedio.getCodID();
                GroupInfo ret = CACHE.get(id);
                if (ret != null) {
                    // Stale entry: a background refetch through the EMPTY callback refreshes
                    // CACHE, while this caller gets the old tree now.
                    if (REFRESH.contains(id)) {
                        new GroupRetrofitRequest(id).request(new Callback(vedio, ICallback.EMPTY));
                    }
                    callback.success(ret);
                    callback.end();
                } else {
                    callback.loading();
                    new GroupRetrofitRequest(id).request(new Callback(vedio, callback));
                }
            }
        }
    }

    public static void loadNextVod(GroupInfo group, ICallback callback) {
        new FindNextInfo(group, callback).execute();
    }

    public static void loadNextVodByVedio(VideoDetailInfo vedio, ICallback callback) {
        new FindNextInfo(vedio, callback).execute();
    }

    /**
     * Turns a GroupRetrofitRequest result for one video into ICallback steps, caching the tree on
     * success.
     */
    public static class Callback implements IRequest.RequestCallback {

        ICallback callback;
        VideoDetailInfo vedio;

        public Callback(VideoDetailInfo vedio, ICallback callback) {
            this.callback = callback;
            this.vedio = vedio;
        }

        @Override
        public void failure(IRequest request, Throwable e) {
            callback.failure(e);
            callback.end();
        }

        @Override
        public void success(IRequest request) {
            GroupInfo ret = ((GroupRetrofitRequest) request).getInfo();
            if (ret != null) {
                // The tree is stamped with the COD id, and each direct child gets this root as
                // parent and the video as owner.
                ret.setId(vedio.getCodID());
                ret.setChannelOnDemand(true);
                if (ret.getChildList() != null && ret.getChildList().size() > 0) {
                    for (GroupInfo group : ret.getChildList()) {
                        group.setParent(ret);
                        group.setChannelOnDemandInfo(vedio);
                        group.setChannelOnDemand(true);
                    }
                }
                // The id is unmarked before the cache check, so with caching off or offline the id
                // leaves REFRESH but nothing is stored.
                REFRESH.remove(vedio.getCodID());
                if (CacheManager.EPG_ON_OFF && LocalCache.getOfflineState() == LocalCache.OfflineState.ONLINE) {
                    CACHE.put(vedio.getCodID(), ret);
                }
                callback.success(ret);
            } else {
                // An empty response is reported as success with null, not as a failure.
                callback.success(null);
            }
            callback.end();
        }
    }

    /**
     * Finds the video after a given one, or the first video of a group, and reports it through
     * callback. It is also the callback that VedioListDAO.load reports the group's list to.
     */
    public static class FindNextInfo extends ICallback.AbsCallback {

        GroupInfo group = null;
        VideoDetailInfo vedioInfo = null;

        ICallback callback = null;

        public FindNextInfo(GroupInfo group, ICallback callback) {
            super();
            this.group = group;
            this.vedioInfo = null;
            this.callback = callback;
        }

        /**
         * Starting from a video marks its group as a leaf, so execute loads that group's own list
         * first.
         */
        public FindNextInfo(VideoDetailInfo vedio, ICallback callback) {
            super();
            this.group = vedio.getGroup();
            if (this.group != null) {
                this.group.setLeaf(true);
            }

            this.vedioInfo = vedio;
            this.callback = callback;
        }

        /**
         * A leaf group's list is loaded with this object as callback. A non-leaf group hands the
         * search to its next sibling with the original callback, so the caller sees start and
         * loading again on each hop.
         */
        public void execute() {

            callback.start();
            callback.loading();
            if (group.isLeaf()) {
                VedioListDAO.load(group, this);
            } else {
                CodDAO.loadNextVod(CodDAO.findNextLeaf(group), callback);
            }
        }

        @Override
        public void failure(Throwable e) {
            if (AppState.isDebug()) {
                Logger.e(CodDAO.class.getSimpleName(), e.getMessage(), e);
            }
            callback.failure(e);
            callback.end();
        }

        @SuppressWarnings("unchecked")
        @Override
        public void success(Object relust) {
            // Without a current video, the first entry of the list is the answer.
            List<VideoDetailInfo> vods = (List<VideoDetailInfo>) relust;
            if (vedioInfo == null) {
                callback.success(vods.get(0));
                callback.end();
            } else {
                // With the list [v1, v2, v3] and current v2, the answer is v3. For v3, or a video
                // missing from the list, the search moves to the next leaf group; that search has
                // no current video, so it returns that group's first entry.
                int index = vods.indexOf(vedioInfo);
                if (index >= 0) {
                    if (index + 1 < vods.size()) {
                        callback.success(vods.get(index + 1));
                        callback.end();
                    } else {
                        CodDAO.loadNextVod(CodDAO.findNextLeaf(group), callback);
                    }
                } else {
                    CodDAO.loadNextVod(CodDAO.findNextLeaf(group), callback);
                }

            }
        }
    }
}
