/*
 * Holds the app's shared settings as public static fields that any class can read or overwrite at
 * runtime: storage paths, preference key names, user session strings, upload and sync lists, price
 * tables and HTTP media types. The path fields are computed once, when the class is first loaded,
 * from the device's external-storage directories. The schema methods at the end each build a fresh
 * TableSchema that describes one local table by its name and an ordered list of column names.
 */
package cn.zalnera;

import android.os.Environment;

import com.zalnera.waiyutu.utils.TableSchema;

import com.zalnera.waiyutu.R;

import okhttp3.MediaType;

import java.util.ArrayList;
import java.util.List;

public class AppConfig2 {
  public static String peekKey = "peek";
  public static String peekCountKey = "peek_cnt";
  /**
   * Starts empty, and nothing in this class assigns it, so it holds a usable value only after
   * other code sets it.
   */
  public static String filesDir = "";
  public static String pushToken = "";
  public static int retryCount = 0;
  /**
   * pendingUploads and failedUploads are plain ArrayLists shared by every caller with no locking,
   * so use from several threads needs synchronization outside this class.
   */
  public static List<String> pendingUploads = new ArrayList<>();
  public static List<String> failedUploads = new ArrayList<>();

  /** 应用版本 */
  public static String appVersion = "1.0";

  public static String fileUriPrefix = "file://";
  /**
   * Resolved once during class initialization. The trailing slash lets a file name be appended
   * directly, so "a.jpg" becomes the DCIM path followed by /a.jpg.
   */
  public static String dcimDirectory = Environment.getExternalStoragePublicDirectory(
      Environment.DIRECTORY_DCIM).getPath() + "/";
  public static String longClickTipKey = "show_tip_longclick_sendto";

    /** VIP 价格 */
  public static final Double vipPrice = Double.valueOf(98);

  /**
   * userId, userToken and userDbName start empty, and no code in this class assigns them.
   */
  public static String userId = "";
  public static String userToken = "";
  public static String userDbName = "";
  public static String appTag = "waiyutu";
  /** 价格档位 */
  public static final int[] priceTiers = {6, 30, 68, 128, 328};
  /** 对应档位的金币数量 */
  public static final int[] coinAmounts = {80, 500, 1200, 2500, 6500};
  public static final int[] tierIconIds =
      {R.drawable.icon_price_6, R.drawable.icon_price_128, R.drawable.icon_price_30,
          R.drawable.icon_price_68, R.drawable.icon_price_328};

  /** 百度 AI API Key */
  public static String baiduApiKey = "YOUR_BAIDU_API_KEY";
  /** 百度 AI Secret Key */
  public static String baiduSecretKey = "YOUR_BAIDU_SECRET_KEY";
  /** 百度 AI 配置名 */
  public static String baiduAiPrefName = "baiduAI";
  /** 百度 AI token 键名 */
  public static String baiduAiTokenKey = "baiduAI_token";
  /** 百度 AI token 过期时间键名 */
  public static String baiduAiExpiresKey = "baiduAI_expired_in";

  /**
   * 最后一次同步的时间
   */
  public static long lastSyncTime = 0;

  /**
   * 同步的队列
   */
  public static List<String> syncQueue = new ArrayList<>();

  /**
   * Both are built when the class loads. MediaType.get throws IllegalArgumentException for a
   * malformed string, so these literals must stay valid type/subtype pairs or class initialization
   * fails.
   */
  public static final MediaType mediaTypePng = MediaType.get("image/png");
  public static final MediaType mediaTypeOctetStream = MediaType.get("application/octet-stream");

  /**
   * Each schema method below creates a new TableSchema with its own new column list. A caller may
   * add or remove columns without changing what later calls return, and the columns keep the order
   * in which they are added.
   */
  public static TableSchema backupSchema() {
    TableSchema backup = new TableSchema();
    backup.tableName = "Backup";
    backup.columns = new ArrayList<>();
    backup.columns.add("sentence_id");
    backup.columns.add("lesson_id");
    backup.columns.add("backed");
    backup.columns.add("btime");
    return backup;
  }

  /**
   * Contact keeps summary fields (unread_count, last_text, last_time) alongside user_id.
   */
  public static TableSchema contactSchema() {
    TableSchema contact = new TableSchema();
    contact.tableName = "Contact";
    contact.columns = new ArrayList<>();
    contact.columns.add("user_id");
    contact.columns.add("nickname");
    contact.columns.add("avatar");
    contact.columns.add("unread_count");
    contact.columns.add("last_text");
    contact.columns.add("last_time");
    return contact;
  }

  /**
   * Course lists 19 columns. Its course_id has the same name as the course_id column in Lesson.
   */
  public static TableSchema courseSchema() {
    TableSchema course = new TableSchema();
    course.tableName = "Course";
    course.columns = new ArrayList<>();
    course.columns.add("course_id");
    course.columns.add("category_id");
    course.columns.add("sort");
    course.columns.add("lang");
    course.columns.add("level");
    course.columns.add("name");
    course.columns.add("name_alias");
    course.columns.add("cover");
    course.columns.add("cname");
    course.columns.add("nickname");
    course.columns.add("remark");
    course.columns.add("start_time");
    course.columns.add("upload");
    course.columns.add("last_play");
    course.columns.add("total");
    course.columns.add("vmode");
    course.columns.add("paid");
    course.columns.add("is_vip");
    course.columns.add("editor");
    return course;
  }

  /**
   * Lesson lists 17 columns. Its lesson_id also appears as a column in Sentence and Backup.
   */
  public static TableSchema lessonSchema() {
    TableSchema lesson = new TableSchema();
    lesson.tableName = "Lesson";
    lesson.columns = new ArrayList<>();
    lesson.columns.add("lesson_id");
    lesson.columns.add("course_id");
    lesson.columns.add("lang");
    lesson.columns.add("size");
    lesson.columns.add("duration");
    lesson.columns.add("showtime");
    lesson.columns.add("audio");
    lesson.columns.add("title");
    lesson.columns.add("upload");
    lesson.columns.add("break_time");
    lesson.columns.add("cached");
    lesson.columns.add("need_backup");
    lesson.columns.add("locked");
    lesson.columns.add("synch_time");
    lesson.columns.add("rate");
    lesson.columns.add("guide_audio");
    lesson.columns.add("guide_text");
    return lesson;
  }

  /**
   * Message stores sender and receiver ids in from_uid and to_uid, and ordering data in timeline.
   */
  public static TableSchema messageSchema() {
    TableSchema message = new TableSchema();
    message.tableName = "Message";
    message.columns = new ArrayList<>();
    message.columns.add("from_uid");
    message.columns.add("to_uid");
    message.columns.add("thread");
    message.columns.add("body");
    message.columns.add("media");
    message.columns.add("state");
    message.columns.add("viewed");
    message.columns.add("timeline");
    return message;
  }

  public static TableSchema notificationSchema() {
    TableSchema notification = new TableSchema();
    notification.tableName = "Notification";
    notification.columns = new ArrayList<>();
    notification.columns.add("nid");
    notification.columns.add("content");
    notification.columns.add("obj_id");
    notification.columns.add("obj_type");
    notification.columns.add("obj_title");
    notification.columns.add("obj_desc");
    notification.columns.add("isread");
    notification.columns.add("timeline");
    return notification;
  }

  /**
   * Sentence lists 14 columns. Backup repeats its sentence_id and lesson_id column names.
   */
  public static TableSchema sentenceSchema() {
    TableSchema sentence = new TableSchema();
    sentence.tableName = "Sentence";
    sentence.columns = new ArrayList<>();
    sentence.columns.add("sentence_id");
    sentence.columns.add("lesson_id");
    sentence.columns.add("lang");
    sentence.columns.add("content");
    sentence.columns.add("trans_cn");
    sentence.columns.add("start");
    sentence.columns.add("end");
    sentence.columns.add("finished");
    sentence.columns.add("upload");
    sentence.columns.add("visible_words");
    sentence.columns.add("one_words");
    sentence.columns.add("error_indices");
    sentence.columns.add("update_time");
    sentence.columns.add("record_audio");
    return sentence;
  }

  /**
   * Word is the only schema here with no column ending in _id. An upload column also appears in
   * Course, Lesson and Sentence.
   */
  public static TableSchema wordSchema() {
    TableSchema word = new TableSchema();
    word.tableName = "Word";
    word.columns = new ArrayList<>();
    word.columns.add("text");
    word.columns.add("lang");
    word.columns.add("update_time");
    word.columns.add("type");
    word.columns.add("upload");
    word.columns.add("another");
    return word;
  }

  public static String accountAppKey = "YOUR_APP_KEY";
  public static String accountAppSecret = "YOUR_APP_SECRET";
  public static String cloudAccessKey = "YOUR_ACCESS_KEY";
  public static String xiaomiAppId = "YOUR_XIAOMI_APP_ID";
  public static String xiaomiAppKey = "YOUR_XIAOMI_APP_KEY";

  /** A value handed between screens (WXPayEntryActivity reads it when a payment succeeds). */
  public static String value = "";
  /** The app's folder on external storage: each user's chat files under <user id>/chat/. */
  public static String appRootDir = Environment.getExternalStorageDirectory().getPath() + "/waiyutu/";
  /** Photos taken or made for sending. */
  public static String photoDir = appRootDir + "photo/";
}
