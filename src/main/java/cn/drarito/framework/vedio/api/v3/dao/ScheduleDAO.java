/*
 * Caches program schedules per channel and day, fetches missing ones through
 * ScheduleRetrofitRequest, and answers "current", "next" and "previous" lookups over them. load
 * formats the date into a compact day string and builds the key id^day. It returns a cached list
 * at once, requesting it again in the background when the key is marked in REFRESH; otherwise it
 * requests the list and Callback stores the result, notifies the watchers and marks finished
 * programs as playback. A separate list, CURRENT_SCHEDULES, holds what the web side works with,
 * and NextPlayBack and the web getters read only that list. Every ICallback gets start, an
 * optional loading, then success or failure, then end.
 */
package cn.drarito.framework.vedio.api.v3.dao;

import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.api.v3.bean.VideoBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoScheduleInfo;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.LocalCache;
import cn.drarito.framework.vedio.api.v3.request.epg.ScheduleRetrofitRequest;
import cn.drarito.framework.vedio.exception.ScheduleCrossDateException;
import cn.drarito.framework.vedio.exception.VideoException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import time.DateFormats;
import time.ServerClock;

import util.StringUtils;

import model.ScheduleType;

public class ScheduleDAO {

	/**
	 * 按照日期缓存的节目缓存
	 */
	private static Map<String, List<VideoScheduleInfo>> CACHE = new ConcurrentHashMap<>();
	/***
	 * web端当前需要缓存的几个节目单,同时也作为自建节目单的容器
	 */
	private static List<VideoScheduleInfo> CURRENT_SCHEDULES = new ArrayList<VideoScheduleInfo>();

	/** 待刷新的缓存 */
	private static Set<String> REFRESH = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	/**
	 * 节目单变化的观察者列表
	 */
	private static List<ScheduleWatcher> scheduleWatchers = new ArrayList<ScheduleWatcher>();

	/**
	 * The second argument receives the cache key id^day from Callback.success, not a bare day
	 * string.
	 */
	public static interface ScheduleWatcher {
		public void haveNewSchedules(List<VideoScheduleInfo> list, String date);
	}

	/***
	 * 创建一个本地自建的直播类型实例
	 * 
	 * @param videoDetailInfo
	 * @param start
	 * @param end
	 * @return
	 */
	private static VideoScheduleInfo buildOwnCreateSchedule(VideoDetailInfo videoDetailInfo, Date start, Date end) {
		VideoScheduleInfo scheduleInfo = new VideoScheduleInfo();
		scheduleInfo.setParent(videoDetailInfo);
		scheduleInfo.setName("");
		scheduleInfo.setScheduleType(ScheduleType.LIVE);
		scheduleInfo.setStartTime(start);
		// Timestamps are epoch seconds as int, the same unit as ServerClock.getServerSecondsInt
		// used by indexCurrent and updatePlaybackTag.
		scheduleInfo.setStartTimestamp((int) (start.getTime() / 1000));
		scheduleInfo.setEndTime(end);
		scheduleInfo.setEndTimestamp((int) (end.getTime() / 1000));
		// An own-created slot is displayable but unusable and not playback, so NextPlayBack stops
		// at it and PrePlayBack rejects it.
		scheduleInfo.setOwnCreate(true);
		scheduleInfo.setDisp(true);
		scheduleInfo.setUse(false);
		scheduleInfo.setPlayback(false);
		return scheduleInfo;
	}

	/**
	 * 将所有缓存标记为待刷新
	 */
	public static void clear() {
		// Keeps every cached list and only marks all current keys as stale; clearing first drops
		// marks for keys no longer cached.
		REFRESH.clear();
		REFRESH.addAll(CACHE.keySet());
	}

	/***
	 * 在指定播放单中寻找当前时间段的播放单
	 * 
	 * @param scheduleInfos
	 * @return
	 */
	private static VideoScheduleInfo findCurrent(List<VideoScheduleInfo> scheduleInfos) {
		// Uses the device clock, not ServerClock, and strict before/after checks, so an entry
		// starting exactly now is not matched; returns the first match or null.
		Date cTime = Calendar.getInstance().getTime();
		for (VideoScheduleInfo videoScheduleInfo : scheduleInfos) {
			if (videoScheduleInfo.getStartTime().before(cTime) && videoScheduleInfo.getEndTime().after(cTime)) {
				return videoScheduleInfo;
			}
		}
		return null;
	}

	/**
	 * 强制清理化处理
	 */
	public static void forceClear() {
		// Unlike clear, the next load for any key goes to the network and calls loading().
		CACHE.clear();
		REFRESH.clear();
	}

	/**
	 * 获取当天的23：59：59.999
	 * 
	 * @return
	 */
	public static Date getTodayEndDate() {
		// Computed in the device's default time zone; webPutOwnCreateCache uses it to end the last
		// slot inside the same day.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
		return calendar.getTime();

	}

	public static final int indexCurrent(List<VideoScheduleInfo> schedules) {
		// Matches against server time in seconds.
		return indexCurrent(schedules, ServerClock.getServerSecondsInt());
	}

	public static final int indexCurrent(List<VideoScheduleInfo> schedules, int now) {
		if (schedules == null || schedules.isEmpty()) {
			return -1;
		}
		// Each entry covers the half-open range [start, end): with start 100 and end 160, now 159
		// matches and now 160 does not. Returns the first matching index, or -1.
		for (int i = 0; i < schedules.size(); i++) {
			VideoScheduleInfo s = schedules.get(i);
			if (now >= s.getStartTimestamp() && now < s.getEndTimestamp()) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 查找节目缓存的KEY值，使用id和date结合
	 * 
	 * @param id
	 * @param date
	 * @return
	 */
	public static String key(String id, String date) {
		// An empty id gives "" and an empty date gives the id alone; id "A" with date "B" gives
		// "A^B".
		if (StringUtils.isEmpty(id)) {
			return "";
		}
		if (StringUtils.isEmpty(date)) {
			return id;
		}
		return id + "^" + date;
	}

	public static void load(VideoBaseInfo info, Date date, final ICallback cb) {
		// A null callback is replaced by ICallback.EMPTY, so the calls below need no null checks.
		final ICallback callback = cb == null ? ICallback.EMPTY : cb;
		callback.start();
		// Bad input is reported after start as a failure carrying IllegalAccessError, followed by
		// end.
		if (info == null || StringUtils.isEmpty(info.getId()) || date == null) {
			callback.failure(new IllegalAccessError());
			callback.end();
			return;
		}
		// Every time on the same calendar day formats to the same string, so all of them share one
		// cache key.
		String ymd = DateFormats.compactDate().format(date);
		String key = key(info.getId(), ymd);
		List<VideoScheduleInfo> scheduleInfos = CACHE.get(key);
		// An empty cached list counts as missing, and the caller's own callback receives the
		// network result.
		if (scheduleInfos == null || scheduleInfos.isEmpty()) {
			callback.loading();
			new ScheduleRetrofitRequest(info, info.getId(), ymd).request(new Callback(callback));
		} else {
			// A stale key is re-requested with an EMPTY callback. The caller gets the old list
			// now, and Callback.success replaces the cache later.
			if (REFRESH.contains(key)) {
				new ScheduleRetrofitRequest(info, info.getId(), ymd).request(new Callback(ICallback.EMPTY));
			}
			// updatePlaybackTag changes the cached entries themselves, not copies.
			callback.success(updatePlaybackTag(scheduleInfos));
			callback.end();
		}
	}

	/**
	 * 通知所有观察者
	 * 
	 * @param list
	 * @param date
	 */
	public static void notifyScheduleChange(List<VideoScheduleInfo> list, String date) {
		// Runs on the calling thread over an unsynchronized list.
		for (ScheduleWatcher watcher : scheduleWatchers) {
			watcher.haveNewSchedules(list, date);
		}
	}

	/***
	 * 更新播放属性，只更新时间小于服务器时间的节目为回看状态。
	 * 
	 * @param scheduleInfos
	 * @return
	 */
	private static List<VideoScheduleInfo> updatePlaybackTag(List<VideoScheduleInfo> scheduleInfos) {
		// Only ever sets the flag to true, never back to false. An entry ending at 1000 becomes
		// playback once server time reaches 1000.
		int currentTime = ServerClock.getServerSecondsInt();
		for (VideoScheduleInfo videoScheduleInfo : scheduleInfos) {
			if (videoScheduleInfo.getEndTimestamp() <= currentTime) {
				videoScheduleInfo.setPlayback(true);
			}
		}
		return scheduleInfos;
	}

	/**
	 * 获取节目单中不是自建节目的所有节目
	 */
	public static List<VideoScheduleInfo> webGetCacheWithoutOwnCreate() {
		// Returns a new list, so callers can change it without touching CURRENT_SCHEDULES.
		List<VideoScheduleInfo> schedules = new ArrayList<VideoScheduleInfo>();
		for (VideoScheduleInfo videoScheduleInfo : CURRENT_SCHEDULES) {
			if (!videoScheduleInfo.isOwnCreate()) {
				schedules.add(videoScheduleInfo);
			}
		}
		return schedules;
	}

	/**
	 * 获取节目单中不是自建节目的所有可显示节目
	 */
	public static List<VideoScheduleInfo> webGetCacheWithoutOwnCreateAndNoDisp() {
		List<VideoScheduleInfo> schedules = new ArrayList<VideoScheduleInfo>();
		for (VideoScheduleInfo videoScheduleInfo : CURRENT_SCHEDULES) {
			// Keeps only entries that are not own-created and have isDisp true.
			if (!videoScheduleInfo.isOwnCreate() && videoScheduleInfo.isDisp()) {
				schedules.add(videoScheduleInfo);
			}
		}
		return schedules;
	}

	/**
	 * 获取当前节目单
	 * 
	 * @param id
	 * @return
	 */
	public static VideoScheduleInfo webGetCurrentSchedule(String id) {
		Logger.debugOnly("BaseWebActivity", "webGetCurrentSchedule sid=" + id);
		// Returns null when the list is empty. An empty id falls back to time-based lookup, and
		// any other id needs an exact id match.
		if (CURRENT_SCHEDULES == null || CURRENT_SCHEDULES.size() <= 0) {
			return null;
		}
		if (StringUtils.isEmpty(id)) {
			Logger.debugOnly("BaseWebActivity", "webGetCurrentSchedule sid is null,find current from ownCreateCache.");
			return findCurrent(CURRENT_SCHEDULES);
		}
		for (VideoScheduleInfo info : CURRENT_SCHEDULES) {
			if (id.equals(info.getId())) {
				Logger.debugOnly("BaseWebActivity", "webGetCurrentSchedule info=" + info);
				return info;
			}
		}
		return null;

	}

	/**
	 * 从节目单中获取特定ID的节目
	 * 
	 * @param originSchedules
	 * @param id
	 * @return
	 */
	public static VideoScheduleInfo webGetScheduleFromSchedule(List<VideoScheduleInfo> originSchedules, String id) {
		// id must be non-null whenever the list has entries, because id.equals is called on it.
		if (originSchedules == null || originSchedules.size() <= 0) {
			return null;
		}
		for (VideoScheduleInfo info : originSchedules) {
			if (id.equals(info.getId())) {
				return info;
			}
		}
		return null;
	}

	/**
	 * 自建一天的节目单缓存
	 */
	public static void webPutOwnCreateCache(VideoDetailInfo info) {
		// Builds 48 half-hour slots starting at local midnight: slot 0 covers 00:00 to 00:30, and
		// slot 47 starts at 23:30 but ends at 23:59:59.999 rather than the next midnight.
		CURRENT_SCHEDULES.clear();
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		for (int i = 0; i < 48; i++) {
			Date startDate = cal.getTime();
			cal.add(Calendar.MINUTE, 30);
			Date endDate = cal.getTime();
			if (i == 47) {
				endDate = getTodayEndDate();
			}
			CURRENT_SCHEDULES.add(buildOwnCreateSchedule(info, startDate, endDate));
		}
	}

	public static List<VideoScheduleInfo> webGetCache() {
		// Returns the live list itself, not a copy.
		return CURRENT_SCHEDULES;
	}

	public static void webPutCache(List<VideoScheduleInfo> currentSchedules) {
		CURRENT_SCHEDULES = currentSchedules;
	}

	public static final int indexCurrentFromPlayTime(List<VideoScheduleInfo> schedules, int now) {
		return indexCurrent(schedules, now);
	}

	/**
	 * All members are static, so no instances are created.
	 */
	private ScheduleDAO() {
	}

	/**
	 * 添加节目观察者
	 * 
	 * @param scheduleWatcher
	 */
	public static void addScheduleWatcher(ScheduleWatcher scheduleWatcher) {
		scheduleWatchers.add(scheduleWatcher);
	}

	/**
	 * 移除观察者
	 * 
	 * @param scheduleWatcher
	 */
	public static void removeScheduleWatcher(ScheduleWatcher scheduleWatcher) {
		// List.remove deletes only the first matching entry if a watcher was added twice.
		scheduleWatchers.remove(scheduleWatcher);
	}

	/***
	 * 寻找一个直播频道的下一支节目
	 * 
	 * @param current
	 */
	public static void nextSchedule(final VideoScheduleInfo current, final ICallback callback, List<VideoScheduleInfo> schedules) {
		new FindNextSchedule().find(current, callback, schedules);
	}

	public static void prePlayback(final VideoScheduleInfo current, final ICallback cb) {
		new PrePlayBack(current, cb).pre();
	}

	public static void nextPlayback(final VideoScheduleInfo current, final ICallback.NextPlaybackCallBack cb) {
		new NextPlayBack(current, cb).next();
	}

	/**
	 * 计算点播的下一个点播
	 */
	public static class NextPlayBack {
		/**
		 * Works on CURRENT_SCHEDULES, not CACHE; indexOf relies on VideoScheduleInfo.equals to
		 * find nowSchedule.
		 */
		private ICallback.NextPlaybackCallBack callback;
		private VideoScheduleInfo nowSchedule;

		public NextPlayBack(VideoScheduleInfo nowSchedule, ICallback.NextPlaybackCallBack cb) {
			this.nowSchedule = nowSchedule;
			this.callback = cb;
		}

		public void next() {
			// Always ends with success, carrying null when nothing fits.
			callback.start();
			callback.loading();
			List<VideoScheduleInfo> todaySchedules = CURRENT_SCHEDULES;
			VideoScheduleInfo next = null;
			if (todaySchedules != null && todaySchedules.size() > 0) {
				int index = todaySchedules.indexOf(nowSchedule);
				if (index >= 0) {
					// The scan stops at the first own-created slot. It skips entries that are
					// hidden or unusable, and the first remaining entry alone decides the result.
					for (int i = index + 1; i < todaySchedules.size(); i++) {
						VideoScheduleInfo s = todaySchedules.get(i);
						if (s.isOwnCreate()) {
							break;
						}
						if (!s.isDisp() || !s.isUse()) {
							continue;
						}
						// 只有已开始的节目才能作为下一个点播
						int currentTime = ServerClock.getServerSecondsInt();
						// An entry that has not started yet ends the scan with no result.
						if (s.getStartTimestamp() <= currentTime) {
							next = s;
						}
						break;
					}
				}
				if (next != null) {
					//正在直播的节目不能选为下一个点播
					int now = ServerClock.getServerSecondsInt();
					// A program that has started and has not yet ended is still live and
					// cannot be the next playback. A program starting exactly now is also
					// excluded here.
					if (next.getStartTimestamp() <= now && now < next.getEndTimestamp()) {
						next = null;
					}
				}

			}
			callback.success(next);
			callback.end();
		}
	}

	/***
	 * 
	 * 计算上一个点播
	 * 
	 *
	 */
	public static class PrePlayBack {
		/**
		 * Looks up the previous entry in the day list that load returns for the day of
		 * nowSchedule's end time.
		 */
		private ICallback callback;
		private VideoScheduleInfo nowSchedule;

		public PrePlayBack(final VideoScheduleInfo current, final ICallback callback) {
			this.nowSchedule = current;
			this.callback = callback;
		}

		public void pre() {
			callback.start();
			callback.loading();
			load(nowSchedule.getParent(), nowSchedule.getEndTime(), new ICallback.AbsCallback() {

				@Override
				public void failure(Throwable e) {
					super.failure(e);
					// A failed load is still reported to the caller as success(null).
					callback.success(null);
					callback.end();
				}

				@Override
				public void success(Object obj) {
					List<VideoScheduleInfo> todaySchedules = (List<VideoScheduleInfo>) obj;
					VideoScheduleInfo previous = null;
					if (todaySchedules != null && todaySchedules.size() > 0) {
						int index = todaySchedules.indexOf(nowSchedule);
						// If nowSchedule is missing, indexOf gives -1 and the check fails; if it
						// is first, there is no previous entry. Both cases return null.
						if ((index - 1) >= 0) {
							VideoScheduleInfo s = todaySchedules.get(index - 1);
							if (s.isDisp() && s.isUse() && !s.isOwnCreate()) {
								previous = s;
							}
						}
					}
					callback.success(previous);
					callback.end();

				}

			});
		}
	}

	/**
	 * 依次查找下一条节目
	 */
	public static class FindNextSchedule {

		/**
		 * Static, so every find call on any instance overwrites this shared pair; find itself
		 * reads only its parameters.
		 */
		static VideoScheduleInfo current;

		static ICallback callback;

		/**
		 * Returns the entry after current, or the last entry when current is not in the list. When
		 * current is last, for example index 2 of 3, it fails with ScheduleCrossDateException. A
		 * null current gets failure and end without start.
		 */
		public void find(final VideoScheduleInfo current, final ICallback cb, List<VideoScheduleInfo> schedules) {
			final ICallback callback = cb == null ? ICallback.EMPTY : cb;
			if (current == null) {
				callback.failure(new NullPointerException("Current schedule is null"));
				callback.end();
				return;
			}
			FindNextSchedule.current = current;
			FindNextSchedule.callback = callback;
			callback.start();
			callback.loading();
			if (schedules != null && schedules.size() > 0) {
				int indexOf = schedules.indexOf(current);
				if (indexOf >= 0) {
					indexOf++;
					if (indexOf < schedules.size()) {
						callback.success(schedules.get(indexOf));
						callback.end();
					} else {
						Logger.d(ScheduleDAO.class.getSimpleName(), "FindNextSchedule:Today schedules can't find next schedule.");
						callback.failure(new ScheduleCrossDateException());
						callback.end();
					}
				} else {
					callback.success(schedules.get(schedules.size() - 1));
					callback.end();
				}
			} else {
				callback.failure(new Throwable("FindNextSchedule schedules is null"));
				callback.end();
			}
		}

	}

	/**
	 * 查询次日的节目单
	 * 
	 *
	 */
	public static class FindNextDaySchedule {

		VideoScheduleInfo current;

		ICallback callback;

		/**
		 * Loads the day after current's start time through load, then returns the entry after
		 * current in that list. When current is absent it returns the list's first entry; when
		 * current is last, or the list is empty, it fails.
		 */
		public void find(final VideoScheduleInfo current, ICallback cb) {
			final ICallback callback = cb == null ? ICallback.EMPTY : cb;
			if (current == null) {
				callback.failure(new NullPointerException("Current schedule is null"));
				callback.end();
				return;
			}
			this.current = current;
			this.callback = callback;
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(current.getStartTime());
			// Calendar.add rolls months and years, so the last day of a month moves to the first
			// of the next.
			calendar.add(Calendar.DATE, 1);
			load(this.current.getParent(), calendar.getTime(), new ICallback.AbsCallback() {

				@Override
				public void failure(Throwable e) {
					callback.failure(e);
					callback.end();
				}

				@Override
				public void success(Object obj) {
					@SuppressWarnings("unchecked")
					List<VideoScheduleInfo> todaySchedules = (List<VideoScheduleInfo>) obj;
					if (todaySchedules != null && !todaySchedules.isEmpty()) {
						int indexOf = todaySchedules.indexOf(FindNextDaySchedule.this.current);
						if (indexOf >= 0) {
							if (indexOf + 1 < todaySchedules.size()) {
								callback.success(todaySchedules.get(indexOf + 1));
								callback.end();
							} else {
								callback.failure(new NullPointerException("Next day schedule is error"));
								callback.end();
							}
						} else {
							callback.success(todaySchedules.get(0));
							callback.end();
						}
					} else {
						callback.failure(new NullPointerException("Next day schedule is empty"));
						callback.end();
					}
				}

			});
		}

	}

	/***
	 * 
	 * 处理请求结果的监听器，用于把读取出来的数据转换成需要的格式
	 * 
	 *
	 */
	public static class Callback implements IRequest.RequestCallback {

		/**
		 * Bridges a network request to an ICallback and updates CACHE, REFRESH and the watchers on
		 * success.
		 */
		ICallback callback;

		public Callback(ICallback callback) {
			this.callback = callback;
		}

		/**
		 * 判断节目单是否全部为自建节目
		 * 
		 * @param scheduleInfos
		 */
		private boolean isAllOwnSchedules(List<VideoScheduleInfo> scheduleInfos) {
			// A null or empty list counts as all own-created.
			if (scheduleInfos == null || scheduleInfos.isEmpty()) {
				return true;
			}
			for (VideoScheduleInfo scheduleInfo : scheduleInfos) {
				if (!scheduleInfo.isOwnCreate()) {
					return false;
				}
			}
			return true;
		}

		@Override
		public void failure(IRequest request, Throwable e) {
			// A failed schedule request is still reported as success, with any partial list or
			// with createFailSchedules, so only other request types reach callback.failure.
			if (request instanceof ScheduleRetrofitRequest) {
				ScheduleRetrofitRequest scheduleRequest = (ScheduleRetrofitRequest) request;
				List<VideoScheduleInfo> scheduleInfos = scheduleRequest.getScheduleList();
				if (scheduleInfos != null && scheduleInfos.size() > 0) {
					callback.success(scheduleInfos);
				} else {
					callback.success(scheduleRequest.createFailSchedules());
				}
				callback.end();
			} else {
				callback.failure(e);
				callback.end();
			}

		}

		@Override
		public void success(IRequest request) {
			// Assumes every request given to this callback is a ScheduleRetrofitRequest.
			ScheduleRetrofitRequest scheduleRequest = (ScheduleRetrofitRequest) request;
			List<VideoScheduleInfo> list = scheduleRequest.getScheduleList();
			if (list != null && !list.isEmpty()) {
				String key = key(scheduleRequest.getId(), scheduleRequest.getDate());
				// The old entry and its stale mark are dropped before the conditional put, so in
				// offline mode or with playback caching off, no outdated list stays cached.
				REFRESH.remove(key);
				CACHE.remove(key);
				if (CacheManager.PLAY_ON_OFF && LocalCache.getOfflineState() != LocalCache.OfflineState.OFFLINE) {//点播打开且是非离线模式时才做缓存
					CACHE.put(key, list);
					notifyScheduleChange(list, key);
				}
				// Runs after caching, so the cached list and the returned list share the playback
				// flags.
				list = updatePlaybackTag(list);
				callback.success(list);
				VideoDetailDAO.changeCache(scheduleRequest.getInfo());
			} else {
				// An empty result leaves CACHE and REFRESH unchanged.
				callback.success(null);
			}
			callback.end();

		}

	}

	/**
	 * 缓存错误异常
	 */
	public static class CacheErrorException extends VideoException {
		private static final long serialVersionUID = 1L;

		public CacheErrorException() {
			// Takes errorCode and displayCode from the VideoException that createException builds.
			VideoException videoException = VideoException.createException(656, 2, 5);
			errorCode = videoException.getErrorCode();
			displayCode = videoException.getDisplayCode();
		}
	}

}
