package cn.zalnera;

import android.Manifest;

import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.utils.DatafieldBean;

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
	 * CD-quality rate of 44100 samples per second, one value per channel.
	 */
	public static final int SAMPLE_RATE = 44100;// 音频采样率
	
	//程序文件目录
	public static String Audio_path = "";
	
	/**
	 * Each character in this literal is one symbol of the set. The escapes give it one double
	 * quote and one backslash.
	 */
	public static String Special_Sign = "\"\\/#@$%^&*()|<>:;,.?!~`_+=[]{}";

	// 内存储空间写入权限请求码
	public static final int TAKE_STORAGE_REQUEST_CODE = 2;

	// 录制音频权限请求码
	public static final int TAKE_RECORD_AUDIO_CODE = 3;

	// 内存储权限名称
	public static final String WRITE_STORAGE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	/**
	 * Reading and writing are separate permissions, so each needs its own request.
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
	 * Keep this distinct from TOUCH_SHORT; the value picks which gesture shows the options.
	 */
	public static final int TOUCH_LONG = 1;
	
	
	// 文本状态：无、错误、正确
	public static final int TEXT_NOTHING = 0;
	/**
	 * The three text states must keep distinct values.
	 */
	public static final int TEXT_ERROR = 1;
	public static final int TEXT_TRUE = 2;
	//会员金额
	public static final Double vip_fee = 68.00;

	/**
	 * Same gem count as the 68-priced tier in buy_gem_num, the same amount as vip_fee.
	 */
	public static final int vip_gem_num = 1200;

	/**
	 * Parallel arrays: index i gives the price, the gem count and the label of one tier. For
	 * example, index 0 is price 6 for 80 gems, labelled buy_gem_one. All three must keep the same
	 * length and order.
	 */
	public static final int[] buy_gem_price = {6, 30, 68, 128, 328};
	public static final int[] buy_gem_num = {80, 500, 1200, 2500, 6500};
	/**
	 * These are string resource ids, not text. Resolve them through a Context before showing them.
	 */
	public static final int[] buy_gem_numstr = {R.string.buy_gem_one, R.string.buy_gem_two, R.string.buy_gem_three, R.string.buy_gem_four, R.string.buy_gem_five};
	//支付的方式
	public static final int PAY_MODE_ALIPAY = 1;
	/**
	 * Keep the two payment modes distinct.
	 */
	public static final int PAY_MODE_WECHAT = 2;

	/**
	 * Not final, so these action codes can be reassigned at runtime. Only their initial values are
	 * fixed here.
	 */
	public static int USER_ACTION_VIP = 1;
	public static int USER_ACTION_GEM = 2;
	public static int USER_ACTION_COURSE = 3;
	
	/**
	 * Parsed once when the class loads and shared by every use.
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
	public static DatafieldBean CourseData() {
		// Every call builds a new bean with its own list, so a caller that edits the list does not
		// affect the others. The column names match the KeyName constants of the same text.
		DatafieldBean dataBean = new DatafieldBean();
		dataBean.table = "Course";
		dataBean.listfield = new ArrayList<String>();
		dataBean.listfield.add("course_id");
		dataBean.listfield.add("category_id");
		dataBean.listfield.add("sort");
		dataBean.listfield.add("lang");
		dataBean.listfield.add("level");
		dataBean.listfield.add("name");
		dataBean.listfield.add("name_alias");
		dataBean.listfield.add("cover");
		dataBean.listfield.add("cname");
		dataBean.listfield.add("nickname");
		dataBean.listfield.add("remark");
		dataBean.listfield.add("start_time");
		dataBean.listfield.add("upload");
		dataBean.listfield.add("last_play");
		dataBean.listfield.add("total");
		dataBean.listfield.add("vmode");
		dataBean.listfield.add("paid");
		return dataBean;
	}

	// 首页课集注册数据
	public static DatafieldBean LessonData() {
		// New bean per call. Its lesson_id and course_id link rows to Sentence and Course.
		DatafieldBean dataBean = new DatafieldBean();
		dataBean.table = "Lesson";
		dataBean.listfield = new ArrayList<String>();
		dataBean.listfield.add("lesson_id");
		dataBean.listfield.add("course_id");
		dataBean.listfield.add("lang");
		dataBean.listfield.add("size");
		dataBean.listfield.add("duration");
		dataBean.listfield.add("showtime");
		dataBean.listfield.add("audio");
		dataBean.listfield.add("title");
		dataBean.listfield.add("upload");
		dataBean.listfield.add("break_time");
		dataBean.listfield.add("cached");
		dataBean.listfield.add("need_backup");
		dataBean.listfield.add("locked");
		dataBean.listfield.add("synch_time");
		dataBean.listfield.add("rate");
		return dataBean;
	}

	// 断句表注册数据
	public static DatafieldBean SentenceData() {
		// New bean per call. The start and end columns are kept next to each other for each
		// sentence.
		DatafieldBean dataBean = new DatafieldBean();
		dataBean.table = "Sentence";
		dataBean.listfield = new ArrayList<String>();
		dataBean.listfield.add("sentence_id");
		dataBean.listfield.add("lesson_id");
		dataBean.listfield.add("lang");
		dataBean.listfield.add("content");
		dataBean.listfield.add("start");
		dataBean.listfield.add("end");
		dataBean.listfield.add("finished");
		dataBean.listfield.add("upload");
		dataBean.listfield.add("visible_words");
		dataBean.listfield.add("one_words");
		dataBean.listfield.add("error_indices");
		dataBean.listfield.add("update_time");
		dataBean.listfield.add("record_audio");
		return dataBean;
	}

	// 单词注册数据
	public static DatafieldBean WordData() {
		// New bean per call. Unlike the other tables, no id column is registered here.
		DatafieldBean dataBean = new DatafieldBean();
		dataBean.table = "Word";
		dataBean.listfield = new ArrayList<String>();
		dataBean.listfield.add("text");
		dataBean.listfield.add("lang");
		dataBean.listfield.add("update_time");
		dataBean.listfield.add("type");
		dataBean.listfield.add("upload");
		dataBean.listfield.add("another");
		return dataBean;
	}

	// 通知注册数据
	public static DatafieldBean NotiData() {
		// New bean per call, for the Notification table.
		DatafieldBean dataBean = new DatafieldBean();
		dataBean.table = "Notification";
		dataBean.listfield = new ArrayList<String>();
		dataBean.listfield.add("nid");
		dataBean.listfield.add("content");
		dataBean.listfield.add("obj_id");
		dataBean.listfield.add("obj_type");
		dataBean.listfield.add("obj_title");
		dataBean.listfield.add("obj_desc");
		dataBean.listfield.add("isread");
		dataBean.listfield.add("timeline");
		return dataBean;
	}

	// 课集备份注册数据
	public static DatafieldBean BackUpData() {
		// New bean per call. It keys rows by both sentence_id and lesson_id.
		DatafieldBean dataBean = new DatafieldBean();
		dataBean.table = "Backup";
		dataBean.listfield = new ArrayList<String>();
		dataBean.listfield.add("sentence_id");
		dataBean.listfield.add("lesson_id");
		dataBean.listfield.add("backed");
		dataBean.listfield.add("btime");
		return dataBean;
	}
}
