/*
 * Shared string constants for push handling: ActionCode values that select a task, JSON field
 * names read from push messages, and actions for the broadcasts the tasks send.
 */
package app.push;

/**
 * ActionCode values come first; PushDispatcher picks a task by comparing a message's ActionCode
 * with them, and a code it does not match yields no task.
 */
public class PushConstants {
	/* 重启播放： */
	public static final String CODE_RESTART_PLAY = "ITVMQTT02003";
	public static final String CODE_02001 = "ITVMQTT02001";
	public static final String CODE_02002 = "ITVMQTT02002";
	public static final String CODE_02004 = "ITVMQTT02004";
	/* 刷新播放地址缓存： */
	public static final String CODE_CACHE_REFRESH = "ITVMQTT06002";
	/* 清除指定文件目录的缓存： */
	public static final String CODE_DIRECTORY_CLEAN = "ITVMQTT06004";
	/* 节目下线 */
	public static final String CODE_PROGRAM_OFFLINE = "ITVMQTT06003";
	/* 撤销 */
	public static final String CODE_REVOKE = "ITVMQTT00000";
	public static final String CODE_03001 = "ITVMQTT03001";
	
	/**
	 * Field names of the push message JSON, read through getString or getLongValue by the tasks
	 * and the dispatcher.
	 */
	public static final String KEY_ACTION_CODE = "ActionCode";
	public static final String KEY_MSG_ID = "MsgId";
	public static final String KEY_MSG = "Msg";
	public static final String KEY_SUBJECT = "Subject";
	public static final String KEY_CONTENT = "content";
	public static final String KEY_CLIENT_ID = "ClientID";
	public static final String KEY_DIRECTORY = "Directory";
	public static final String KEY_FILES = "Files";
	public static final String KEY_LOCATION_ID = "LocationId";
	public static final String KEY_PROTOCOL_PATH = "ProtocolPath";
	public static final String KEY_OTHERS = "Others";
	public static final String KEY_PROGRAM_ID = "ProgramId";
	public static final String KEY_IS_OFFLINE_MSG = "IsOfflineMsg";
	public static final String KEY_ACTION = "Action";
	public static final String KEY_SCHEDULE_ID = "ScheduleId";
	public static final String KEY_BEGIN_TIME = "BeginTimeStamp";
	public static final String KEY_END_TIME = "EndTimeStamp";
	public static final String KEY_ACTIVE_END_TIME = "ActiveEndTime";
	public static final String KEY_PROXY = "Proxy";
	public static final String KEY_IS_LOOP_PLAY = "IsLoopPlay";
	/**
	 * Intent actions for the broadcasts sent by BroadcastTask and HeartbeatTask.
	 */
	public static final String ACTION_RESTART_PLAY = "cn.drarito.RESTART_PLAY";
	public static final String ACTION_TOKEN_INVALID = "cn.drarito.2011";
	public static final String ACTION_PROGRAM_OFFLINE = "cn.drarito.Program.Offline";
	
}
