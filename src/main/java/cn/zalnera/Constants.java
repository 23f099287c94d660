/*
 * Holds app-wide values: a version string, the audio sample rate, Android permission names with
 * their request codes, third-party app ids, tab, touch and text-state codes, gem prices, and key
 * name strings. Six factory methods each return a new TableSchema naming one table and its columns
 * in insertion order. The methods share no state, so calling them in any order gives the same
 * result. Several fields are static but not final, so any code may reassign them while the process
 * runs.
 */
package cn.zalnera;

import android.Manifest;

import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.utils.TableSchema;

import java.util.ArrayList;

import okhttp3.MediaType;

/**
 * 常量类
 * 
 * 
 */
public class Constants {

	// 程序版本
	public static String Version = "1.0";
	
	/**
	 * Given in samples per second, so one second of single-channel audio at this rate holds 44100
	 * samples.
	 */
	public static final int SAMPLE_RATE = 44100;// 音频采样率
	
	//程序文件目录
	public static String Audio_path = "";
	
	/**
	 * Each character in this string is a punctuation or symbol character; the double quote and
	 * backslash are escaped in the literal, so the string holds one of each.
	 */
	public static String Special_Sign = "\"\\/#@$%^&*()|<>:;,.?!~`_+=[]{}";

	// 内存储空间写入权限请求码
	public static final int TAKE_STORAGE_REQUEST_CODE = 2;

	// 录制音频权限请求码
	public static final int TAKE_RECORD_AUDIO_CODE = 3;

	// 内存储权限名称
	public static final String WRITE_STORAGE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	/**
	 * Both storage names come from android.Manifest.permission, so they equal the strings Android
	 * checks when permissions are requested.
	 */
	public static final String READ_STORAGE_PERMISSION = Manifest.permission.READ_EXTERNAL_STORAGE;

	// 录音权限名称
	public static final String RECORD_AUDIO = Manifest.permission.RECORD_AUDIO;

	// 微信的app id
	public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";

	// 微信的app key
	public static final String WECHAT_APP_KEY = "YOUR_WECHAT_APP_KEY";

	// 新浪微博的app id
	public static final String WEIBO_APP_ID = "YOUR_WEIBO_APP_ID";
	//跳转地址
	public static final String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
	//权限说明
	public static final String SCOPE = "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog," + "invitation_write";

	// 支付宝的app id
	public static final String ALIPAY_APP_ID = "YOUR_ALIPAY_APP_ID";

	// 首页课程tab
	public static final int TAB_COURSE = 0;
	// 单词tab
	public static final int TAB_WORDS = 1;
	// 消息tab
	public static final int TAB_MSG = 2;
	// 我的tab
	public static final int TAB_MY = 3;
	
	//长按还是单击出现选项
	public static final int TOUCH_SHORT = 0;
	/**
	 * Only the two values 0 and 1 are defined, so a stored mode outside that range matches neither
	 * constant.
	 */
	public static final int TOUCH_LONG = 1;
	
	
	// 文本状态：无、错误、正确
	public static final int TEXT_NOTHING = 0;
	public static final int TEXT_ERROR = 1;
	public static final int TEXT_TRUE = 2;
	//会员金额
	public static final Double vip_fee = 68.00;

	/**
	 * 1200 equals buy_gem_num[2], the gem count sold at price 68, which is also vip_fee.
	 */
	public static final int vip_gem_num = 1200;

	/**
	 * The price and count arrays each hold five entries that line up by position: index 0 pairs 6
	 * with 80 gems and index 4 pairs 328 with 6500.
	 */
	public static final int[] buy_gem_price = {6, 30, 68, 128, 328};
	public static final int[] buy_gem_num = {80, 500, 1200, 2500, 6500};
	/**
	 * These are int resource ids from the generated R class, not text, and must be looked up
	 * through a Context to get the label.
	 */
	public static final int[] buy_gem_numstr = {R.string.buy_gem_one, R.string.buy_gem_two, R.string.buy_gem_three, R.string.buy_gem_four, R.string.buy_gem_five};
	//支付的方式
	public static final int PAY_MODE_ALIPAY = 1;
	/**
	 * The payment mode codes start at 1, so 0 matches no mode.
	 */
	public static final int PAY_MODE_WECHAT = 2;

	/**
	 * These action codes are not final, unlike the other codes here, so they can be changed at run
	 * time.
	 */
	public static int USER_ACTION_VIP = 1;
	public static int USER_ACTION_GEM = 2;
	public static int USER_ACTION_COURSE = 3;
	
	/**
	 * Parsed once when the class loads; the okhttp3 MediaType describes PNG image content.
	 */
	public static final MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");

	// 共享用户login_id字段的名称
	public static String sharedP_user_id = "";

	// 共享access token字段的名称
	public static String sharedP_access_token = "";

	// 数据库名
	public static String database = "";

	// 共享首页操作引导
	public static String SHOW_TIP = "show_tip";
	// 共享首页下拉同步引导
	public static String SHOW_TIP_SYNC = "show_tip_sync";
	// 共享首页课程长按修改引导
	public static String SHOW_TIP_LONGCLICK_CHNAGE = "show_tip_longclick_change";
	// 共享首页课程下载长按修改引导
	public static String SHOW_TIP_LONGCLICK_ADDWORD = "show_tip_longclick_addword";
	// 共享校对断句提示
	public static String SHOW_TIP_COLLATION = "show_tip_collation";
	// 共享编辑断句长按提示
	public static String SHOW_TIP_LONGCLICK = "show_tip_longclick";
	// 录音长按提示
	public static String SHOW_TIP_PRESS_RECORDER = "show_tip_press_recorder";
	// 更新词库
	public static String WORD_UPDATE = "word_update";
	// 更新词库的版本
	public static String WORD_VER_CODE = "word_ver_code";
	// 选择的回退时间段
	public static String CHOSE_BACK_SECONDS = "chose_back_seconds";
	// 回退时间段的秒数
	public static String BACK_SECONDS = "back_seconds";

	// 首页课程注册数据
	public static TableSchema CourseData() {
		// A new schema and column list are built on every call, so a caller that edits the result
		// does not affect later calls.
		TableSchema dataBean = new TableSchema();
		dataBean.tableName = "Course";
		dataBean.columns = new ArrayList<String>();
		dataBean.columns.add("course_id");
		dataBean.columns.add("category_id");
		dataBean.columns.add("sort");
		dataBean.columns.add("lang");
		dataBean.columns.add("level");
		dataBean.columns.add("name");
		dataBean.columns.add("name_alias");
		dataBean.columns.add("cover");
		dataBean.columns.add("cname");
		dataBean.columns.add("nickname");
		dataBean.columns.add("remark");
		dataBean.columns.add("start_time");
		dataBean.columns.add("upload");
		dataBean.columns.add("last_play");
		dataBean.columns.add("total");
		dataBean.columns.add("vmode");
		dataBean.columns.add("paid");
		// The returned list holds 17 names, in the order they were added.
		return dataBean;
	}

	// 首页课集注册数据
	public static TableSchema LessonData() {
		TableSchema dataBean = new TableSchema();
		dataBean.tableName = "Lesson";
		dataBean.columns = new ArrayList<String>();
		dataBean.columns.add("lesson_id");
		// course_id reuses the first column name of the Course schema.
		dataBean.columns.add("course_id");
		dataBean.columns.add("lang");
		dataBean.columns.add("size");
		dataBean.columns.add("duration");
		dataBean.columns.add("showtime");
		dataBean.columns.add("audio");
		dataBean.columns.add("title");
		dataBean.columns.add("upload");
		dataBean.columns.add("break_time");
		dataBean.columns.add("cached");
		dataBean.columns.add("need_backup");
		dataBean.columns.add("locked");
		dataBean.columns.add("synch_time");
		dataBean.columns.add("rate");
		return dataBean;
	}

	// 断句表注册数据
	public static TableSchema SentenceData() {
		TableSchema dataBean = new TableSchema();
		dataBean.tableName = "Sentence";
		dataBean.columns = new ArrayList<String>();
		dataBean.columns.add("sentence_id");
		// lesson_id reuses the first column name of the Lesson schema.
		dataBean.columns.add("lesson_id");
		dataBean.columns.add("lang");
		dataBean.columns.add("content");
		dataBean.columns.add("start");
		dataBean.columns.add("end");
		dataBean.columns.add("finished");
		dataBean.columns.add("upload");
		dataBean.columns.add("visible_words");
		dataBean.columns.add("one_words");
		dataBean.columns.add("error_indices");
		dataBean.columns.add("update_time");
		dataBean.columns.add("record_audio");
		return dataBean;
	}

	// 单词注册数据
	public static TableSchema WordData() {
		TableSchema dataBean = new TableSchema();
		dataBean.tableName = "Word";
		dataBean.columns = new ArrayList<String>();
		// Unlike the other schemas, no column name here ends in _id; text comes first.
		dataBean.columns.add("text");
		dataBean.columns.add("lang");
		dataBean.columns.add("update_time");
		dataBean.columns.add("type");
		dataBean.columns.add("upload");
		dataBean.columns.add("another");
		return dataBean;
	}

	// 通知注册数据
	public static TableSchema NotiData() {
		TableSchema dataBean = new TableSchema();
		dataBean.tableName = "Notification";
		dataBean.columns = new ArrayList<String>();
		dataBean.columns.add("nid");
		dataBean.columns.add("content");
		dataBean.columns.add("obj_id");
		dataBean.columns.add("obj_type");
		dataBean.columns.add("obj_title");
		dataBean.columns.add("obj_desc");
		dataBean.columns.add("isread");
		dataBean.columns.add("timeline");
		return dataBean;
	}

	// 课集备份注册数据
	public static TableSchema BackUpData() {
		TableSchema dataBean = new TableSchema();
		dataBean.tableName = "Backup";
		dataBean.columns = new ArrayList<String>();
		// sentence_id and lesson_id reuse column names from the Sentence and Lesson schemas; only
		// backed and btime are new.
		dataBean.columns.add("sentence_id");
		dataBean.columns.add("lesson_id");
		dataBean.columns.add("backed");
		dataBean.columns.add("btime");
		return dataBean;
	}
}
