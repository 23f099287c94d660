/*
 * Parses a JSON reply with Gson into a JSONResult whose data stays an untyped Object; the
 * TypeToken carries the generic type, and malformed text yields null after its stack trace prints.
 */
package cn.zalnera;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * 服务器通用结果类
 *
 * 
 */
public class JSONCommonResult {
	/**
	 * 从Json字符串创建类
	 *
	 * @param jsonString json字符串
	 * @return 返回对象
	 *
	 */
	public static JSONResult<Object> fromJsonString(String jsonString) {
		JSONResult<Object> obj;
		try {
			Type objType = new TypeToken<JSONResult<Object>>() {
			}.getType();
			Gson gson = new Gson();
			obj = gson.fromJson(jsonString, objType);
		} catch (JsonParseException ex) {
			obj = null;
			ex.printStackTrace();
		}
		return obj;
	}
}
