/*
 * Keeps a per-channel, per-day cache of programme schedule entries in a SQLite file and answers
 * lookups from it, going to the server only when the cache cannot answer. A lookup first runs a
 * query. On a miss it calls requestSchedule, whose success path runs completeResponse: the old
 * batch for that channel and day is deleted, the server list is cleaned and gap-filled by
 * rectifySchedule, and the result is stored as a new batch before the query runs again. The single
 * instance is created by init and removed by release. callbackMarge folds repeated identical loads
 * together, and lastChecktime limits how often stale batches are refreshed.
 */
package cn.drarito.framework.vedio.api.v3.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoScheduleInfo;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.epg.ScheduleRetrofitRequest;
import cn.drarito.framework.vedio.exception.VideoException;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import time.DateFormats;
import time.ServerClock;

import util.StringUtils;

import model.ScheduleType;
import content.ContentType;

/**
 * Singleton SQLiteOpenHelper at schema version 1. All public loading goes through the two
 * loadSchedule overloads, which call back on the supplied ICallback in the order start, then
 * optionally loading, then success or failure, then end.
 */
public class ScheduleDatabase extends SQLiteOpenHelper {
    /**
     * Absolute path of the cache file under the app cache directory, set by init before the helper
     * is built.
     */
    private static String FILE_NAME;

    /**
     * Set by init and nulled by release; instance() throws while it is null, and the static clear
     * methods do nothing.
     */
    private static ScheduleDatabase instance;

    /**
     * Merges callbacks under a string key built in loadSchedule; when marge returns null,
     * loadSchedule stops there without calling start on anything.
     */
    private CallbackMarge callbackMarge = new CallbackMarge();

    /**
     * Length in seconds of generated filler entries (timestamps here are epoch seconds, as
     * getDayTimestamp divides milliseconds by 1000): 30 * 60 = 1800.
     */
    private static final int OWN_SCHEDULE_LENTH = 30 * 60;

    /**
     * Wall-clock milliseconds of the last stale-batch scan; starting at 0 means the first request
     * always scans.
     */
    private long lastChecktime = 0L;

    private ScheduleDatabase(Context context, String file) {
        super(context, file, null, 1);
    }

    /**
     * Builds two tables: BATCH holds one row per stored download of a channel's day, and each
     * SCHEDULE row points to its download through batch_id. seq orders entries for next/previous
     * navigation, timestamps are epoch seconds as INTEGER, and start_time/end_time hold the
     * formatted text of the Date fields.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        final StringBuffer buffer1 = new StringBuffer();
        buffer1.append("CREATE TABLE SCHEDULE (\n");
        buffer1.append("id TEXT PRIMARY KEY ,\n");
        buffer1.append("channel_number TEXT ,\n");
        buffer1.append("seq INTEGER ,\n");
        buffer1.append("channel_id TEXT ,\n");
        buffer1.append("batch_id TEXT, \n");
        buffer1.append("group_id TEXT ,\n");
        buffer1.append("type INTEGER ,\n");
        buffer1.append("name TEXT ,\n");
        buffer1.append("is_fingerprint INTEGER ,\n");
        buffer1.append("schedule_type INTEGER ,\n");
        buffer1.append("start_time TEXT ,\n");
        buffer1.append("start_timestamp INTEGER ,\n");
        buffer1.append("end_time TEXT ,\n");
        buffer1.append("end_timestamp INTEGER ,\n");
        buffer1.append("watermark_url TEXT ,\n");
        buffer1.append("watermark_pos INTEGER ,\n");
        buffer1.append("is_disp INTEGER ,\n");
        buffer1.append("is_use INTEGER ,\n");
        buffer1.append("is_own INTEGER \n");
        buffer1.append(");");
        db.execSQL(buffer1.toString());

        final StringBuffer buffer2 = new StringBuffer();
        buffer2.append("CREATE TABLE BATCH (\n");
        buffer2.append("id TEXT PRIMARY KEY, \n");
        buffer2.append("channel_id TEXT, \n");
        buffer2.append("date TEXT, \n");
        buffer2.append("create_time TEXT \n");
        buffer2.append(");");
        db.execSQL(buffer2.toString());
    }

    /**
     * No migration steps; the constructor always opens the file at version 1.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    /**
     * One stored download: a random UUID id, the channel, the day string from
     * DateFormats.dayFormat(), and a creation time that checkTimeout compares against the cache
     * age limit.
     */
    public static class Batch {
        String id = null;

        String date = null;

        String channel_id = null;

        String createTime = null;
    }

    /**
     * Writes the batch row and one SCHEDULE row per entry inside one transaction. Any exception,
     * such as a null parent or an unparsable day string, is printed and setTransactionSuccessful
     * is skipped, so endTransaction rolls back every row of this call. The database is closed
     * afterwards.
     */
    private void insertSchedule(Batch batch, List<VideoScheduleInfo> scheduleInfos) {
        SQLiteDatabase database = null;
        try {
            database = getWritableDatabase();
            database.beginTransaction();

            final StringBuffer bufferBatch = new StringBuffer();
            // The batch row is written first so the schedule rows' batch_id always names a row
            // written in the same transaction.
            bufferBatch.append("INSERT INTO BATCH (id, channel_id, date, create_time) VALUES (?,?,?,?);");
            database.execSQL(bufferBatch.toString(), new Object[]{
                    batch.id,
                    batch.channel_id,
                    batch.date,
                    batch.createTime,
            });

            StringBuffer bufferSchedule = new StringBuffer();
            bufferSchedule.append("INSERT INTO SCHEDULE ( \n");
            bufferSchedule.append("seq ,\n");
            bufferSchedule.append("channel_number ,\n");
            bufferSchedule.append("batch_id , \n");
            bufferSchedule.append("id ,\n");
            bufferSchedule.append("channel_id ,\n");
            bufferSchedule.append("group_id ,\n");
            bufferSchedule.append("type ,\n");
            bufferSchedule.append("name ,\n");
            bufferSchedule.append("is_fingerprint ,\n");
            bufferSchedule.append("schedule_type ,\n");
            bufferSchedule.append("start_time ,\n");
            bufferSchedule.append("start_timestamp ,\n");
            bufferSchedule.append("end_time ,\n");
            bufferSchedule.append("end_timestamp ,\n");
            bufferSchedule.append("watermark_url ,\n");
            bufferSchedule.append("watermark_pos ,\n");
            bufferSchedule.append("is_disp ,\n");
            bufferSchedule.append("is_use ,\n");
            bufferSchedule.append("is_own \n");
            bufferSchedule.append(") VALUES ( \n");
            // Nineteen placeholders, one for each column listed above; the objects array below
            // must keep exactly this column order.
            bufferSchedule.append("?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?");
            bufferSchedule.append("); \n");

            // seq base comes from the day string from its third character on, parsed as an
            // integer, times 10000 plus 2000; entry c then gets base + c. If that substring parses
            // to 5, entries get seq 52000, 52001, 52002 and so on, so ordering by seq follows the
            // parsed day value first and the list position second.
            int dataIntValue = Integer.parseInt(batch.date.substring(2));
            final int seqStartPos = dataIntValue * 10000 + 2000;

            for (int c = 0; c < scheduleInfos.size(); c++) {
                VideoScheduleInfo scheduleInfo = scheduleInfos.get(c);

                String groupId = null;
                if (scheduleInfo.getGroup() != null) {
                    groupId = scheduleInfo.getGroup().getId();
                }

                // Booleans are stored as 1 or 0, which buildInfo reads back with == 1; getParent()
                // must be non-null, because otherwise the exception rolls the whole batch back.
                Object[] objects = new Object[]{
                        seqStartPos + c,
                        scheduleInfo.getParent().getNumber(),
                        batch.id,
                        scheduleInfo.getId(),
                        scheduleInfo.getParent().getId(),
                        groupId,
                        scheduleInfo.getType().value,
                        scheduleInfo.getName(),
                        scheduleInfo.isFingerprint() ? 1 : 0,
                        scheduleInfo.getScheduleType().value,
                        formatDate(scheduleInfo.getStartTime()),
                        scheduleInfo.getStartTimestamp(),
                        formatDate(scheduleInfo.getEndTime()),
                        scheduleInfo.getEndTimestamp(),
                        scheduleInfo.getWatermarkUrl(),
                        scheduleInfo.getWatermarkPos(),
                        scheduleInfo.isDisp() ? 1 : 0,
                        scheduleInfo.isUse() ? 1 : 0,
                        scheduleInfo.isOwnCreate() ? 1 : 0,
                };
                database.execSQL(bufferSchedule.toString(), objects);
            }
            // Reached only after every row is inserted; only then does endTransaction below
            // commit.
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                database.endTransaction();
                database.close();
            }
        }
    }

    /**
     * Carries the loadSchedule arguments into the asynchronous request callback so that success
     * can rerun the same query. The entry overload fills schedule and leaves date null; the day
     * overload fills date and leaves schedule null.
     */
    public static class RequestParm {
        ICallback callback;
        String channelId;
        VideoScheduleInfo schedule;
        Date date;
        int offset;
        ScheduleFilter filter;

        public RequestParm(ICallback callback, String channelId, VideoScheduleInfo schedule, Date date, int offset, ScheduleFilter filter) {
            this.callback = callback;
            this.channelId = channelId;
            this.schedule = schedule;
            this.date = date;
            this.offset = offset;
            this.filter = filter;
        }
    }

    /**
     * First runs the throttled stale-batch scan, then requests the channel's schedule for the day
     * containing date. On success the data is stored through completeResponse before the caller's
     * callback hears of it; on failure the caller's callback is told directly. A null callback is
     * replaced by the EMPTY one so the later calls need no null checks.
     */
    private void requestSchedule(IRequest.RequestCallback requestCallback, VideoBaseInfo vedioInfo, String channelId, Date date) {
        if (requestCallback == null) {
            requestCallback = IRequest.RequestCallback.EMPTY;
        }
        checkTimeout();

        // The same day string comes back from the request and is parsed again in completeResponse
        // to build batch.date.
        String dateStr = DateFormats.dayFormat().format(date);
        ScheduleRetrofitRequest request = new ScheduleRetrofitRequest(vedioInfo, channelId, dateStr);
        request.request(new IRequest.RequestCallback.AbsParmCallback<IRequest.RequestCallback>(requestCallback) {
            @Override
            public void success(IRequest request) {
                completeResponse((ScheduleRetrofitRequest) request, getParm());
            }

            @Override
            public void failure(IRequest request, Throwable e) {
                getParm().failure(request, e);
            }
        });
    }

    /**
     * Replaces the stored schedule for one channel and day with the cleaned server list, then puts
     * that list back on the request object for the caller. If the day cannot be parsed or the
     * channel info or its id is missing, the list is set to null and failure is reported instead.
     * Exceptions from the database steps are printed inside delete and insertSchedule, so success
     * is still reported when they fail.
     */
    private void completeResponse(ScheduleRetrofitRequest scheduleRequest, IRequest.RequestCallback callback) {
        if (scheduleRequest == null) {
            return;
        }
        if (callback == null) {
            callback = IRequest.RequestCallback.EMPTY;
        }
        List<VideoScheduleInfo> list = scheduleRequest.getScheduleList();
        VideoDetailInfo vedioInfo = scheduleRequest.getVedioInfo();
        Date date = null;
        try {
            date = DateFormats.dayFormat().parse(scheduleRequest.getDate());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (date == null || vedioInfo == null || StringUtils.isEmpty(vedioInfo.getId())) {
            scheduleRequest.setScheduleList(null);
            callback.failure(scheduleRequest, VideoException.createException(651, 2, 3));
            return;
        }

        // The old batches go first, so only one batch per channel and day remains. This also means
        // the neighbour-day queries inside rectifySchedule see only the rows of the other days.
        delete(vedioInfo.getId(), date);

        list = rectifySchedule(vedioInfo, date, list);

        final Batch batch = new Batch();
        batch.id = UUID.randomUUID().toString();
        batch.channel_id = vedioInfo.getId();
        batch.date = DateFormats.dayFormat().format(date);
        // Creation time comes from the server clock, the same clock checkTimeout uses to decide
        // when this batch becomes stale.
        batch.createTime = DateFormats.dateTime().format(ServerClock.getServerDate());

        insertSchedule(batch, list);
        scheduleRequest.setScheduleList(list);
        callback.success(scheduleRequest);
    }

    /**
     * Removes every batch of the channel, or only the one for the given day when date is non-null,
     * together with their schedule rows, in one transaction. An empty id throws before the try
     * block, so that exception reaches the caller; errors inside the try are printed and roll
     * back.
     */
    private void delete(String channelId, Date date) {
        if (StringUtils.isEmpty(channelId))
            throw new NullPointerException("Channel id is null");

        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            final StringBuffer buffer = new StringBuffer();
            final List<String> args = new ArrayList<String>();
            buffer.append("SElECT id FROM BATCH WHERE channel_id = ? ");
            args.add(channelId);
            if (date != null) {
                buffer.append("AND date = ? ");
                args.add(DateFormats.dayFormat().format(date));
            }
            database = getWritableDatabase();
            database.beginTransaction();
            // Batch ids are read out in full and the cursor is closed before any DELETE runs on
            // the same connection.
            cursor = database.rawQuery(buffer.toString(), args.toArray(new String[]{}));

            List<String> batchIds = new ArrayList<String>();
            while (cursor.moveToNext()) {
                batchIds.add(cursor.getString(0));
            }
            cursor.close();

            for (String batchId : batchIds) {
                // Schedule rows are deleted before their batch row; both are in the same
                // transaction, so the pair is removed together or not at all.
                database.execSQL("DELETE FROM SCHEDULE WHERE batch_id = ?", new String[]{batchId});
                database.execSQL("DELETE FROM BATCH WHERE id = ? ", new String[]{batchId});
            }

            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
            if (database != null) {
                database.endTransaction();
                database.close();
            }
        }
    }

    /**
     * Cleans a server list for one day, in place, and returns the result. In order, it drops
     * duplicates and entries with no valid span, sorts by start, trims or drops overlaps, keeps
     * entries touching the day, removes entries already stored for the neighbouring days, and
     * fills the gaps at the head and tail with generated entries. Entries are changed in place
     * through setStartTimestamp and setEndTimestamp, and a null list is treated as empty.
     */
    private List<VideoScheduleInfo> rectifySchedule(VideoDetailInfo vedioInfo, Date date,
                                                    List<VideoScheduleInfo> originList) {
        if (originList == null)
            originList = new ArrayList<VideoScheduleInfo>();

        // 去除重复节目单
        List<VideoScheduleInfo> distincts = new ArrayList<VideoScheduleInfo>();
        // Duplicates are detected through contains, so through VideoScheduleInfo.equals. An entry
        // is dropped when either timestamp is zero or negative, or when its end is not after its
        // start.
        for (VideoScheduleInfo scheduleInfo : originList) {
            if (distincts.contains(scheduleInfo))
                continue;
            if (scheduleInfo.getStartTimestamp() <= 0 || scheduleInfo.getEndTimestamp() <= 0 ||
                    (scheduleInfo.getEndTimestamp() - scheduleInfo.getStartTimestamp()) <= 0)
                continue;
            distincts.add(scheduleInfo);
        }
        originList.clear();
        originList.addAll(distincts);

        // 排序
        Collections.sort(originList, new Comparator<VideoScheduleInfo>() {
            @Override
            public int compare(VideoScheduleInfo o1, VideoScheduleInfo o2) {
                // Ascending by start timestamp; the overlap pass below depends on this order.
                return o1.getStartTimestamp() - o2.getStartTimestamp();
            }
        });

        // 去除相互覆盖的时间段
        List<VideoScheduleInfo> overlays = new ArrayList<VideoScheduleInfo>();
        int lastEndTimeStamp_ = -1;
        // Worked case: A spans 0 to 100 and B spans 50 to 200. Since 200 > 101, B is kept, and
        // because 50 - 100 is not 1, B's start becomes 101. A later C spanning 120 to 180 ends at
        // or before 201 and is dropped as fully covered.
        for (VideoScheduleInfo scheduleInfo : originList) {
            if (lastEndTimeStamp_ < 0) {
                overlays.add(scheduleInfo);
                lastEndTimeStamp_ = scheduleInfo.getEndTimestamp();
            } else {
                // Entries ending no later than one second past the last kept end are wholly
                // covered and are dropped.
                if (scheduleInfo.getEndTimestamp() <= (lastEndTimeStamp_ + 1)) {
                    continue;
                }
                // 间隙不为1时，将开始时间改为上一节目结束时间+1
                if ((scheduleInfo.getStartTimestamp() - lastEndTimeStamp_) != 1) {
                    scheduleInfo.setStartTimestamp(lastEndTimeStamp_ + 1);
                }
                overlays.add(scheduleInfo);
                lastEndTimeStamp_ = scheduleInfo.getEndTimestamp();
            }
        }
        originList.clear();
        originList.addAll(overlays);

        // 去除不属于当天的节目单
        final int[] dayTimestamp = getDayTimestamp(date, 0);
        List<VideoScheduleInfo> nomal = new ArrayList<VideoScheduleInfo>();
        for (VideoScheduleInfo scheduleInfo : originList) {
            if (scheduleInfo.getEndTimestamp() < dayTimestamp[0] ||
                    scheduleInfo.getStartTimestamp() > dayTimestamp[1]) {
                continue;
            }
            nomal.add(scheduleInfo);
        }
        originList.clear();
        originList.addAll(nomal);

        // 数据库查询是否存在前后天节目单
        final String channelId = vedioInfo.getId();
        // Neighbouring days are read unfiltered (a null filter means ALL); either result can be
        // null after a database error, which the checks below allow for.
        final List<VideoScheduleInfo> preRecords = queryScheduleForDay(channelId, date, -1, null);
        final List<VideoScheduleInfo> nextRecords = queryScheduleForDay(channelId, date, 1, null);

        // 过滤与上一天节目单重复
        if (preRecords != null && !preRecords.isEmpty()) {
            List<VideoScheduleInfo> temp = new ArrayList<VideoScheduleInfo>();
            for (VideoScheduleInfo info : originList) {
                // Uses equals again, so an entry that also appears in the stored previous day is
                // not stored twice.
                if (!preRecords.contains(info))
                    temp.add(info);
            }
            originList.clear();
            originList.addAll(temp);
        }

        // 过滤与下一天节目单重复
        if (nextRecords != null && !nextRecords.isEmpty()) {
            List<VideoScheduleInfo> temp = new ArrayList<VideoScheduleInfo>();
            for (VideoScheduleInfo info : originList) {
                if (!nextRecords.contains(info))
                    temp.add(info);
            }
            originList.clear();
            originList.addAll(temp);
        }

        // 根据前后天节目单计算当天节目单的起止时间戳
        final int[] zeroAndFull = getDayTimestamp(date, 0);
        if (preRecords != null && !preRecords.isEmpty()) {
            zeroAndFull[0] = preRecords.get(preRecords.size() - 1).getEndTimestamp() + 1;
        }
        if (nextRecords != null && !nextRecords.isEmpty()) {
            zeroAndFull[1] = nextRecords.get(0).getStartTimestamp() - 1;
        }

        // 处理头尾自动生成节目单
        if (originList.isEmpty()) {
            originList = createOwnSchedule(vedioInfo, date, zeroAndFull[0], zeroAndFull[1]);
            return originList;
        } else {
            final int firstStartTimeStamp = originList.get(0).getStartTimestamp();
            final int lastEndTimeStamp = originList.get(originList.size() - 1).getEndTimestamp();

            List<VideoScheduleInfo> firsts = null;
            // A gap before the first entry is filled with generated entries. A first entry
            // starting before the span is pulled forward only when a previous day is stored;
            // otherwise it keeps its earlier start.
            if (firstStartTimeStamp > zeroAndFull[0]) {
                firsts = createOwnSchedule(vedioInfo, date, zeroAndFull[0], firstStartTimeStamp - 1);
                firsts.addAll(originList);
                originList = firsts;
            } else if (firstStartTimeStamp < zeroAndFull[0] && preRecords != null && !preRecords.isEmpty()) {
                VideoScheduleInfo first = originList.get(0);
                first.setStartTimestamp(zeroAndFull[0]);
            }

            List<VideoScheduleInfo> lasts = null;
            // Same at the tail: generated entries fill up to the span end, or the last entry's end
            // is cut back only when a next day is stored.
            if (lastEndTimeStamp < zeroAndFull[1]) {
                lasts = createOwnSchedule(vedioInfo, date, lastEndTimeStamp + 1, zeroAndFull[1]);
                originList.addAll(lasts);
            } else if (lastEndTimeStamp > zeroAndFull[1] && nextRecords != null && !nextRecords.isEmpty()) {
                VideoScheduleInfo last = originList.get(originList.size() - 1);
                last.setEndTimestamp(zeroAndFull[1]);
            }

            return originList;
        }
    }

    /**
     * Splits the range from startTimestamp to endTimestamp into generated entries: own-created,
     * displayed, not in use, no playback, with an empty name and a fresh UUID. The do-while always
     * yields at least one entry. Example with midnight M and end M+3599: the first entry spans M
     * to M+1800, and the second starts at M+1801 with a tentative end of M+3600, which is cut to
     * M+3599 and ends the loop.
     */
    private List<VideoScheduleInfo> createOwnSchedule(VideoDetailInfo vedioInfo, Date date,
                                                      int startTimestamp, int endTimestamp) {
        List<VideoScheduleInfo> results = new ArrayList<VideoScheduleInfo>();

        final int[] zeroAndFullTimeStamp = getDayTimestamp(date, 0);
        int lastEndTimeStamp_ = -1;
        do {
            VideoScheduleInfo ss = new VideoScheduleInfo();
            if (lastEndTimeStamp_ < 0) {
                // When the range begins before this day's midnight, the first entry runs from
                // there to 1800 seconds past midnight, covering the carried-over tail of the
                // previous day as well.
                if (startTimestamp < zeroAndFullTimeStamp[0]) {
                    ss.setStartTimestamp(startTimestamp);
                    ss.setEndTimestamp(zeroAndFullTimeStamp[0] + OWN_SCHEDULE_LENTH);
                } else {
                    ss.setStartTimestamp(startTimestamp);
                    ss.setEndTimestamp(startTimestamp + OWN_SCHEDULE_LENTH);
                }
            } else {
                ss.setStartTimestamp(lastEndTimeStamp_ + 1);
                ss.setEndTimestamp(lastEndTimeStamp_ + OWN_SCHEDULE_LENTH);
            }

            // 处理节目单结束时间不在当前时间范围情况
            if (ss.getEndTimestamp() > zeroAndFullTimeStamp[1] || ss.getEndTimestamp() > endTimestamp) {
                // A chunk crossing the end of the day or endTimestamp is cut to endTimestamp. That
                // also ends the loop.
                ss.setEndTimestamp(endTimestamp);
            }

            ss.setId(UUID.randomUUID().toString());
            ss.setParent(vedioInfo);
            ss.setName("");
            ss.setType(ContentType.SCHEDULE);
            ss.setScheduleType(ScheduleType.LIVE);
            ss.setOwnCreate(true);
            ss.setDisp(true);
            ss.setUse(false);
            ss.setPlayback(false);
            // Seconds become milliseconds with a long literal, so the product is computed in long
            // and does not overflow int.
            ss.setStartTime(new Date(ss.getStartTimestamp() * 1000l));
            ss.setEndTime(new Date(ss.getEndTimestamp() * 1000l));
            results.add(ss);

            lastEndTimeStamp_ = ss.getEndTimestamp();

        } while (lastEndTimeStamp_ < endTimestamp);
        return results;
    }

    /**
     * Finds the entry offset steps away from startInfo, or from the entry airing at the current
     * server time when startInfo is null, counting only entries that pass the filter. It returns
     * null for an empty channel id, when the start entry is not stored, or when nothing lies at
     * that offset.
     */
    private VideoScheduleInfo querySchedule(String inChannelId, VideoScheduleInfo startInfo,
                                            int offset, ScheduleFilter filter) {
        if (StringUtils.isEmpty(inChannelId))
            return null;

        if (filter == null) {
            filter = ScheduleFilter.ALL;
        }

        // 当前节目单
        if (startInfo != null && offset == 0) {
            if (ScheduleFilter.ALL == filter) {
                return startInfo;
            } else if (ScheduleFilter.PLAY == filter) {
                if (!startInfo.isOwnCreate())
                    return startInfo;
            } else if (ScheduleFilter.SHOW == filter) {
                if (startInfo.isDisp() && !startInfo.isOwnCreate())
                    return startInfo;
            } else if (ScheduleFilter.PLAYBACK == filter) {
                if (startInfo.isDisp() && startInfo.isUse() && !startInfo.isOwnCreate())
                    return startInfo;
            }
        }

        // 节目单索引
        final int startSeq = queryScheduleSeq(inChannelId, startInfo);
        if (startSeq < 0)
            return null;

        return queryScheduleByIndex(inChannelId, startSeq, offset, filter);
    }

    /**
     * Returns the channel's entries whose start or end falls within the day offset days from date,
     * in seq order and filtered. It returns an empty list for an empty id and null on a database
     * error. A null date means the current server date.
     */
    private List<VideoScheduleInfo> queryScheduleForDay(String channelId, Date date,
                                                        int offset, ScheduleFilter filter) {
        if (StringUtils.isEmpty(channelId))
            return Collections.emptyList();
        if (date == null)
            date = ServerClock.getServerDate();
        if (filter == null) {
            filter = ScheduleFilter.ALL;
        }

        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            final StringBuffer buffer = new StringBuffer();
            buffer.append("SELECT * FROM SCHEDULE WHERE channel_id = ? ");
            if (ScheduleFilter.PLAY == filter) {
                buffer.append("AND is_own != 1 ");
            } else if (ScheduleFilter.SHOW == filter) {
                buffer.append("AND is_disp = 1 AND is_own != 1 ");
            } else if (ScheduleFilter.PLAYBACK == filter) {
                buffer.append("AND is_disp = 1 AND is_use = 1 AND is_own != 1 ");
            }
            buffer.append("AND ((start_timestamp >= ? AND start_timestamp <= ?) ");
            buffer.append("OR (end_timestamp >= ? AND end_timestamp <= ?)) ");
            buffer.append("ORDER BY seq ASC ");
            // Both range conditions use the same day bounds, so the five arguments are the channel
            // id followed by start, end, start, end.
            final String[] args = new String[5];
            args[0] = String.valueOf(channelId);
            int[] timeStamp = getDayTimestamp(date, offset);
            args[1] = String.valueOf(timeStamp[0]);
            args[2] = String.valueOf(timeStamp[1]);
            args[3] = String.valueOf(timeStamp[0]);
            args[4] = String.valueOf(timeStamp[1]);
            database = getReadableDatabase();
            cursor = database.rawQuery(buffer.toString(), args);
            return buildInfo(cursor);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
            if (database != null)
                database.close();
        }
        return null;
    }

    /**
     * Looks up the seq of the given entry by id, or of the entry covering the current server
     * second when the entry is null. The lowest seq is taken if several rows match, and -1 is
     * returned when none match or the query fails.
     */
    private int queryScheduleSeq(String channelId, VideoScheduleInfo scheduleInfo) {
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            final StringBuffer buffer = new StringBuffer();
            final String[] args;
            buffer.append("SELECT seq FROM SCHEDULE WHERE ");

            if (scheduleInfo == null) {
                buffer.append("channel_id = ? AND ? >= start_timestamp AND ? <= end_timestamp ");
                args = new String[3];
                args[0] = channelId;

                String timeStamp = String.valueOf(ServerClock.getServerSeconds());
                args[1] = timeStamp;
                args[2] = timeStamp;
            } else {
                buffer.append("channel_id = ? AND id = ? ");
                args = new String[2];
                args[0] = channelId;
                args[1] = scheduleInfo.getId();
            }

            buffer.append("ORDER BY seq ASC LIMIT 1 OFFSET 0 ");

            database = getReadableDatabase();
            cursor = database.rawQuery(buffer.toString(), args);

            int startSeq = -1;
            if (cursor.moveToNext()) {
                startSeq = cursor.getInt(0);
            }
            cursor.close();

            return startSeq;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                database.close();
            }
        }
        return -1;
    }

    /**
     * Steps through filtered rows by seq: offset > 0 scans forward from startSeq inclusive, and
     * other offsets scan backward, skipping |offset| rows. Example: startSeq 52003 with offset 2
     * and ALL returns the third row with seq >= 52003, which is 52005 when seqs are contiguous.
     * With offset 0 it returns the start row, or the nearest earlier row that passes the filter.
     */
    private VideoScheduleInfo queryScheduleByIndex(String inChannelId, int startSeq, int offset, ScheduleFilter filter) {
        VideoScheduleInfo resultInfo = null;
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            final StringBuffer buffer = new StringBuffer();
            buffer.append("SELECT * FROM SCHEDULE WHERE channel_id = ? ");

            if (ScheduleFilter.PLAY == filter) {
                buffer.append("AND is_own != 1 ");
            } else if (ScheduleFilter.SHOW == filter) {
                buffer.append("AND is_disp = 1 AND is_own != 1 ");
            } else if (ScheduleFilter.PLAYBACK == filter) {
                buffer.append("AND is_disp = 1 AND is_use = 1 AND is_own != 1 ");
            }

            if (offset > 0) {// 获取下一个节目单
                buffer.append("AND seq >= ? ORDER BY seq ASC ");
            } else {// 获取上一个节目单
                buffer.append("AND seq <= ? ORDER BY seq DESC ");
            }
            buffer.append("LIMIT 1 OFFSET ? ");

            final String[] args = new String[3];
            args[0] = String.valueOf(inChannelId);
            args[1] = String.valueOf(startSeq);
            args[2] = String.valueOf(Math.abs(offset));

            database = getReadableDatabase();
            cursor = database.rawQuery(buffer.toString(), args);

            List<VideoScheduleInfo> results = buildInfo(cursor);
            if (results != null && results.size() > 0) {
                resultInfo = results.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                database.close();
            }
        }
        return resultInfo;
    }

    /**
     * Maps each remaining cursor row to an entry; the caller keeps ownership of the cursor and
     * closes it. Channel and group objects are reused while consecutive rows carry the same id and
     * are looked up again when the id changes.
     */
    private List<VideoScheduleInfo> buildInfo(Cursor cursor) {
        final int idIndex = cursor.getColumnIndex("id");
        final int channelIdIndex = cursor.getColumnIndex("channel_id");
        final int groupIdIndex = cursor.getColumnIndex("group_id");
        final int typeIndex = cursor.getColumnIndex("type");
        final int nameIndex = cursor.getColumnIndex("name");
        final int isFingerPrintIndex = cursor.getColumnIndex("is_fingerprint");
        final int scheduleTypeIndex = cursor.getColumnIndex("schedule_type");
        final int startTimeIndex = cursor.getColumnIndex("start_time");
        final int startTimeStampIndex = cursor.getColumnIndex("start_timestamp");
        final int endTimeIndex = cursor.getColumnIndex("end_time");
        final int endTimeStampIndex = cursor.getColumnIndex("end_timestamp");
        final int watermarkUrlIndex = cursor.getColumnIndex("watermark_url");
        final int watermarkPosIndex = cursor.getColumnIndex("watermark_pos");
        final int isDispIndex = cursor.getColumnIndex("is_disp");
        final int isUseIndex = cursor.getColumnIndex("is_use");
        final int isOwnIndex = cursor.getColumnIndex("is_own");

        GroupInfo groupInfo = null;
        VideoDetailInfo channelInfo = null;

        List<VideoScheduleInfo> results = new ArrayList<VideoScheduleInfo>();
        while (cursor.moveToNext()) {
            String channelId = cursor.getString(channelIdIndex);
            if (channelInfo == null || !channelInfo.getId().equals(channelId)) {
                channelInfo = findChannelInfo(channelId);
            }

            String groupId = cursor.getString(groupIdIndex);
            if (!StringUtils.isEmpty(groupId) && (groupInfo == null || !groupInfo.getId().equals(groupId))) {
                groupInfo = findGroupInfo(groupId);
            } else if (StringUtils.isEmpty(groupId)) {
                groupInfo = null;
            }

            VideoScheduleInfo scheduleInfo = new VideoScheduleInfo();
            scheduleInfo.setId(cursor.getString(idIndex));
            scheduleInfo.setParent(channelInfo);
            scheduleInfo.setGroup(groupInfo);
            scheduleInfo.setType(ContentType.fromValue(cursor.getInt(typeIndex)));
            scheduleInfo.setName(cursor.getString(nameIndex));
            scheduleInfo.setFingerprint(cursor.getInt(isFingerPrintIndex) == 1);
            scheduleInfo.setScheduleType(ScheduleType.fromValue(cursor.getInt(scheduleTypeIndex)));
            scheduleInfo.setStartTime(parseDate(cursor.getString(startTimeIndex)));
            scheduleInfo.setStartTimestamp(cursor.getInt(startTimeStampIndex));
            scheduleInfo.setEndTime(parseDate(cursor.getString(endTimeIndex)));
            scheduleInfo.setEndTimestamp(cursor.getInt(endTimeStampIndex));
            scheduleInfo.setWatermarkUrl(cursor.getString(watermarkUrlIndex));
            scheduleInfo.setWatermarkPos(cursor.getInt(watermarkPosIndex));
            scheduleInfo.setDisp(cursor.getInt(isDispIndex) == 1);
            scheduleInfo.setUse(cursor.getInt(isUseIndex) == 1);
            scheduleInfo.setOwnCreate(cursor.getInt(isOwnIndex) == 1);
            results.add(scheduleInfo);
        }
        return results;
    }

    /**
     * ALL passes everything. PLAY excludes generated entries, SHOW also requires is_disp, and
     * PLAYBACK also requires is_use. The Java checks in querySchedule and the SQL fragments apply
     * the same rules.
     */
    public static enum ScheduleFilter {
        ALL, PLAY, SHOW, PLAYBACK
    }

    /**
     * Loads the entry offset steps from startSchedule. It throws NullPointerException for a null
     * schedule or a channel without an id. A cache hit is delivered at once. On a miss it
     * downloads the day after the entry's start, then reruns the same query and passes its result
     * to success, which can be null.
     */
    public void loadSchedule(ICallback callback, VideoScheduleInfo startSchedule, int offset, ScheduleFilter filter) {
        if (startSchedule == null) {
            throw new NullPointerException("Schedule is null");
        }
        VideoBaseInfo channelInfo = startSchedule.getParent();
        if (channelInfo == null || StringUtils.isEmpty(channelInfo.getId())) {
            throw new NullPointerException("Channel is null");
        }

        if (callback == null)
            callback = ICallback.EMPTY;
        if (filter == null) {
            filter = ScheduleFilter.ALL;
        }

        // 重复过滤
        StringBuffer mergeKey = new StringBuffer().append("loadSchedule|");
        // The key covers entry id, offset and filter, so two identical requests in flight share
        // one lookup through callbackMarge.
        mergeKey.append(startSchedule.getId()).append("|").append(offset).append("|").append(filter);
        callback = callbackMarge.marge(mergeKey.toString(), callback);
        if (callback == null)
            return;
        callback.start();

        final String channelId = channelInfo.getId();

        // 先从数据库查找
        VideoScheduleInfo result = querySchedule(channelId, startSchedule, offset, filter);
        if (result != null) {
            callback.success(result);
            callback.end();
            return;
        }

        // 查找不到通过服务端重新获取节目单并保存到数据库
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startSchedule.getStartTime());
        calendar.add(Calendar.DATE, 1);
        Date nextDay = calendar.getTime();// 服务端请求时间默认为开始时间的第二天

        callback.loading();

        // date stays null here, because the success path uses querySchedule, which navigates by
        // entry and seq.
        final RequestParm parm = new RequestParm(callback, channelId, startSchedule, null, offset, filter);
        requestSchedule(new IRequest.RequestCallback.AbsParmCallback<RequestParm>(parm) {

            @Override
            public void success(IRequest request) {
                RequestParm parm = getParm();
                VideoScheduleInfo result = querySchedule(parm.channelId, parm.schedule, parm.offset, parm.filter);
                parm.callback.success(result);
                parm.callback.end();
            }

            @Override
            public void failure(IRequest request, Throwable e) {
                RequestParm parm = getParm();
                parm.callback.failure(e);
                parm.callback.end();
            }
        }, startSchedule, channelId, nextDay);
    }

    /**
     * Loads all entries for the day offset days from startDate (the server date if null). It
     * throws NullPointerException for a missing channel id or a channel whose base type is not
     * LIVE. Cached rows are used only when they cover the whole day; otherwise the day is
     * downloaded and queried again.
     */
    public void loadSchedule(ICallback callback, VideoDetailInfo channelInfo, Date startDate, int offset, ScheduleFilter filter) {
        if (channelInfo == null || StringUtils.isEmpty(channelInfo.getId())) {
            throw new NullPointerException("Channel is null");
        }

        if (callback == null)
            callback = ICallback.EMPTY;
        if (startDate == null)
            startDate = ServerClock.getServerDate();
        if (filter == null) {
            filter = ScheduleFilter.ALL;
        }

        if (channelInfo.getType() == null || channelInfo.getType().getBaseType() != ContentType.LIVE) {
            throw new NullPointerException("VedioType is error");
        }

        final String channelId = channelInfo.getId();

        // 重复过滤
        StringBuffer mergeKey = new StringBuffer().append("loadSchedule|");
        mergeKey.append(channelId).append("|").append(DateFormats.dayFormat().format(startDate)).append("|");
        mergeKey.append(offset).append("|").append(filter);
        callback = callbackMarge.marge(mergeKey.toString(), callback);
        if (callback == null)
            return;
        callback.start();

        // 先从数据库查找
        List<VideoScheduleInfo> records = queryScheduleForDay(channelId, startDate, offset, filter);
        if (records != null && !records.isEmpty()) {
            final int first = records.get(0).getStartTimestamp();
            final int last = records.get(records.size() - 1).getEndTimestamp();
            final int[] clock = getDayTimestamp(startDate, offset);
            // Example for a day from D to D+86399: rows from D-600 to D+86399 are served from the
            // cache, while rows whose last end is D+80000 leave a gap at the end and cause a
            // download.
            if (first <= clock[0] && last >= clock[1]) {
                callback.success(records);
                callback.end();
                return;
            }
        }

        // With offset 0 the server is asked for startDate itself; otherwise the date is moved by
        // offset days, matching the day queryScheduleForDay reads afterwards.
        Date nextDay = startDate;
        if (offset != 0) {
            // 服务端请求时间为目标日期
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startDate);
            calendar.add(Calendar.DATE, offset);
            nextDay = calendar.getTime();
        }

        callback.loading();

        // parm keeps the original startDate and offset, so the query after the download applies
        // the same offset again.
        final RequestParm parm = new RequestParm(callback, channelId, null, startDate, offset, filter);
        requestSchedule(new IRequest.RequestCallback.AbsParmCallback<RequestParm>(parm) {

            @Override
            public void success(IRequest request) {
                RequestParm parm = getParm();
                List<VideoScheduleInfo> result = queryScheduleForDay(parm.channelId, parm.date, parm.offset, parm.filter);
                parm.callback.success(result);
                parm.callback.end();
            }

            @Override
            public void failure(IRequest request, Throwable e) {
                RequestParm parm = getParm();
                parm.callback.failure(e);
                parm.callback.end();
            }
        }, channelInfo, channelId, nextDay);
    }

    /**
     * Text stored in the start_time and end_time columns; null for a null date or a formatting
     * error.
     */
    private String formatDate(Date date) {
        if (date == null)
            return null;
        try {
            return DateFormats.dateTime().format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reverse of formatDate for reading rows back; empty or unparsable text gives null.
     */
    private Date parseDate(String dateStr) {
        if (StringUtils.isEmpty(dateStr))
            return null;
        try {
            return DateFormats.dateTime().parse(dateStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取date加减天数后全天的开始结束时间
     */
    private int[] getDayTimestamp(Date base, int offset) {
        if (base == null)
            return null;
        Calendar cal = Calendar.getInstance();
        cal.setTime(base);
        if (offset != 0) {
            cal.add(Calendar.DATE, offset);
        }
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        final int start = (int) (cal.getTimeInMillis() / 1000);
        return new int[]{start, 24 * 60 * 60 + start - 1};
    }

    private VideoDetailInfo findChannelInfo(String channelId) {
        VideoDetailInfo channelInfo = VideoDetailDAO.CACHE.get(channelId);
        if (channelInfo == null) {
            search:
            for (List<VideoBaseInfo> channels : VedioListDAO.CACHE.values()) {
                for (VideoBaseInfo info : channels) {
                    if (info.getId().equals(channelId)) {
                        channelInfo = (VideoDetailInfo) info;
                        break search;
                    }
                }
            }
        }
        if (channelInfo == null) {
            channelInfo = new VideoDetailInfo();
            channelInfo.setType(ContentType.LIVE);
            channelInfo.setId(channelId);
        }
        return channelInfo;
    }

    /**
     * Same pattern for groups: the cache first, otherwise a GroupInfo holding only the id.
     */
    private GroupInfo findGroupInfo(String groupId) {
        GroupInfo groupInfo = GroupDAO.CACHE.get(groupId);
        if (groupInfo == null) {
            groupInfo = new GroupInfo();
            groupInfo.setId(groupId);
        }
        return groupInfo;
    }

    /**
     * Empties both tables in one transaction; errors are printed and roll back.
     */
    private void deleteAll() {
        SQLiteDatabase database = null;
        try {
            database = getWritableDatabase();
            database.beginTransaction();
            database.execSQL("DELETE FROM SCHEDULE");
            database.execSQL("DELETE FROM BATCH");
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                database.endTransaction();
                database.close();
            }
        }
    }

    /**
     * Runs at most once per 20 seconds. It finds batches with no create time or created before now
     * minus the configured cache age (default 8 * 60 * 60 seconds), and downloads each again.
     * Successful downloads go through completeResponse with no callback, replacing the stored
     * batch. Failures leave the old rows in place.
     */
    private void checkTimeout() {
        // 20秒之内已经检查过则不再检查
        if (System.currentTimeMillis() - lastChecktime < 20 * 1000)
            return;

        List<ScheduleRetrofitRequest> retryRequest = new ArrayList<ScheduleRetrofitRequest>();

        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            Date overtimeLimit = new Date((ServerClock.getServerSeconds()
                    - ItvContext.getParamInt("cn.drarito.api.config.parm.SCHEDULECACHE", 8 * 60 * 60)) * 1000L);
            database = getReadableDatabase();
            // create_time is compared with the limit as text, in the same DateFormats.dateTime()
            // format used when it was written.
            cursor = database.rawQuery(
                    "SELECT channel_id, date " +
                            "FROM BATCH " +
                            "WHERE create_time IS NULL OR create_time <= ? ",
                    new String[]{
                            DateFormats.dateTime().format(overtimeLimit)
                    });
            while (cursor.moveToNext()) {
                String channelId = cursor.getString(0);
                String date = cursor.getString(1);

                VideoDetailInfo channelInfo = VideoDetailDAO.CACHE.get(channelId);
                retryRequest.add(new ScheduleRetrofitRequest(channelInfo, channelId, date));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                database.close();
            }
        }

        // The timestamp is set even when the scan threw, so a failing scan is also retried only
        // after 20 seconds. The downloads start after the database has been closed.
        lastChecktime = System.currentTimeMillis();
        for (ScheduleRetrofitRequest scheduleRequest : retryRequest) {
            scheduleRequest
                    .request(new IRequest.RequestCallback() {
                        @Override
                        public void success(IRequest request) {
                            completeResponse((ScheduleRetrofitRequest) request, null);
                        }

                        @Override
                        public void failure(IRequest request, Throwable e) {
                            // nothing to do
                        }
                    });
        }
    }

    /**
     * Does nothing before init or after release.
     */
    public static void clear() {
        if (instance != null)
            instance.deleteAll();
    }

    public static void clear(String channelId) {
        if (instance != null)
            instance.delete(channelId, null);
    }

    /**
     * Throws IllegalStateException until init has run, and again after release.
     */
    public static ScheduleDatabase instance() {
        if (instance == null)
            throw new IllegalStateException("ScheduleDatabase can not init");
        return instance;
    }

    /**
     * Places the file in the context's cache directory and releases any previous instance. It then
     * builds a new helper and empties both tables, so cached schedules never outlive a call to
     * init.
     */
    public static void init(Context context) {
        if (context == null)
            throw new NullPointerException("ScheduleDatabase.init Context is null");
        FILE_NAME = context.getCacheDir().getAbsolutePath() +
                File.separator + "schedule.cache";

        ScheduleDatabase.release();

        instance = new ScheduleDatabase(context, FILE_NAME);
        instance.clear();
    }

    /**
     * Empties both tables, closes the helper and drops the instance, so instance() throws until
     * init is called again.
     */
    public static void release() {
        if (instance != null) {
            instance.clear();
            instance.close();
            instance = null;
        }
    }
}
