/*
 * Collects fixed key names, each public static final String holding the literal text of one key.
 * Most values are lowercase words, and many equal column names listed by the schema methods in
 * Constants, such as course_id, lesson_id and sentence_id, so one constant can serve for a column
 * and a field of the same name. The constants are compile-time String literals, so Java copies
 * their text into each class that uses them; after a value changes, those classes must be
 * recompiled too.
 */
package cn.zalnera;

/**
 * 键名称
 * 
 * 
 */
public class KeyName {

	// 唯一标识http交互请求，对服务端资源操作的凭证
	public static final String ACCESS_TOKEN = "access_token";

	public static final String APP_TYPE = "app_type";

	// 登录唯一用户名
	public static final String USER_ID = "user_id";

	// 内容
	public static final String CONTENT = "content";

	// 向服务器交互结果
	public static final String CODE = "code";

	// 信息过期时间多少秒后过期
	public static final String EXPIRES_IN = "expires_in";

	// 客户端生成的标识，注册开发者服务器时存入
	public static final String UUID = "UUID";

	// 时间戳
	public static final String TIMESTAMP = "timestamp";

	// 邮箱地址或手机号
	public static final String PHONE = "phone";

	// 手机号地区码
	public static final String PREFIX = "prefix";

	// 用户id
	public static final String UID = "uid";

	// URL
	public static final String URL = "url";

	// 语言
	public static final String LANG = "lang";

	// 版本
	public static final String VERSION = "version";

	// 设备
	public static final String DEVICE = "device";

	// gm
	public static final String GM = "gm";

	// 星数
	public static final String STARS = "stars";

	// 奖励
	public static final String REWARDS = "rewards";

	// mq
	public static final String MQ = "mq";

	// 分数
	public static final String SCORE = "score";

	// 数量
	public static final String NUM = "num";

	// type
	public static final String T = "t";

	/**
	 * D, S, W and L hold their own uppercase letters as values, unlike T, whose value is lowercase
	 * t, so these keys differ by case and must not be lowercased.
	 */
	public static final String D = "D";
	public static final String S = "S";
	public static final String W = "W";
	public static final String L = "L";

	// cid
	public static final String CID = "cid";
	// sid
	public static final String SID = "sid";

	// course_id
	public static final String COURSE_ID = "course_id";
	// category_id
	public static final String CATEGORY_ID = "category_id";
	// sort
	public static final String SORT = "sort";
	// level
	public static final String LEVEL = "level";
	// name
	public static final String NAME = "name";
	// name_alias
	public static final String NAME_ALIAS = "name_alias";
	// cover
	public static final String COVER = "cover";
	// create_name
	public static final String CNAME = "cname";
	// nickname
	public static final String NICKNAME = "nickname";
	// remark
	public static final String REMARK = "remark";
	// start_time
	public static final String START_TIME = "start_time";
	// upload
	public static final String UPLOAD = "upload";
	// last_play
	public static final String LAST_PLAY = "last_play";
	// total
	public static final String TOTAL = "total";
	// vmode
	public static final String VMODE = "vmode";
	// paid
	public static final String PAID = "paid";

	/**
	 * isread is also a column name in the Notification schema built by Constants.NotiData.
	 */
	public static final String ISREAD = "isread";

	// duration
	public static final String DURATION = "duration";
	// size
	public static final String SIZE = "size";
	// fullname
	public static final String FULLNAME = "fullname";
	// avatar
	public static final String AVATAR = "avatar";
	// position
	public static final String POSITION = "position";
	// gender
	public static final String GENDER = "gender";
	// data
	public static final String DATA = "data";
	// msg_count
	public static final String MSG_COUNT = "msg_count";
	// noti_count
	public static final String NOTI_COUNT = "noti_count";
	// input_content
	public static final String INPUT_CONTENT = "input_content";
	// user_action
	public static final String USER_ACTION = "user_action";
	// is_vip
	public static final String IS_VIP = "is_vip";
	// can_try
	public static final String CAN_TRY = "can_try";
	// gems
	public static final String GEMS = "gems";
	// product_price
	public static final String PRODUCT_PRICE = "product_price";
	// info
	public static final String INFO = "info";
	//openid
	public static final String OPENID = "openid";
	//unionid
	public static final String UNIONID = "unionid";

	//nid
	public static final String NID = "nid";
	//obj_type
	public static final String OBJ_TYPE = "obj_type";
	//obj_id
	public static final String OBJ_ID = "obj_id";
	//obj_title
	public static final String OBJ_TITLE = "obj_title";
	//obj_desc
	public static final String OBJ_DESC = "obj_desc";
	//mobile_phone
	public static final String MOBILE_PHONE = "mobile_phone";
	//timeline
	public static final String TIMELINE = "timeline";

	//user info
	public static final String USERINFO = "user_info";

	//sentence
	public static final String SENTENCE_ID = "sentence_id";
	/**
	 * START through RECORD_AUDIO use the same text as columns of the Sentence schema in Constants,
	 * so renaming one here without the other makes them disagree.
	 */
	public static final String START = "start";
	public static final String END = "end";
	public static final String FINISHED = "finished";
	public static final String VISIBLE_WORDS = "visible_words";
	public static final String ERROR_INDICES = "error_indices";
	public static final String UPDATE_TIME = "update_time";
	/**
	 * This RECORD_AUDIO holds the key text record_audio, not the Android permission string held by
	 * the constant of the same name in Constants.
	 */
	public static final String RECORD_AUDIO = "record_audio";
	//Lesson
	public static final String LESSON_ID = "lesson_id";
	/**
	 * SHOWTIME through SYNCH_TIME, like RATE below, match Lesson schema column names.
	 */
	public static final String SHOWTIME = "showtime";
	public static final String AUDIO = "audio";
	public static final String TITLE = "title";
	public static final String BREAK_TIME = "break_time";
	public static final String CACHED = "cached";
	public static final String NEED_BACKUP = "need_backup";
	public static final String LOCKED = "locked";
	public static final String SYNCH_TIME = "synch_time";
	//Word
	public static final String WORD = "word";
	/**
	 * TEXT, TYPE and ANOTHER match Word schema columns, while WORD above is not one of them.
	 */
	public static final String TEXT = "text";
	public static final String TYPE = "type";
	public static final String ANOTHER = "another";
	//Backup
	public static final String BACKED = "backed";
	/**
	 * BACKED and BTIME are the two Backup columns not shared with other schemas.
	 */
	public static final String BTIME = "btime";
	/**
	 * ONE_WORDS sits under the Backup heading, yet one_words is a column of the Sentence schema,
	 * not of Backup.
	 */
	public static final String ONE_WORDS = "one_words";

	//msg
	public static final String RATE = "rate";
	/**
	 * TIME is the plain key time, distinct from UPDATE_TIME, START_TIME and BREAK_TIME.
	 */
	public static final String TIME = "time";
	//signin
	public static final String ERROR = "error";
	/**
	 * ERROR, SMS_TOKEN, PASSWORD and FLAGS are grouped under the signin heading, each holding its
	 * lowercase key text.
	 */
	public static final String SMS_TOKEN = "sms_token";
	public static final String PASSWORD = "password";
	public static final String FLAGS = "flags";

	public static final String IS_KNOWED = "is_knowed";

	public static final String SETTING_KNOWED = "setting_knowed";
}
