package cn.zalnera;

import java.util.Map;

/**
 * 服务器返回结果类
 * 
 * 
 */
public class JSONResult<T> {
	// 返回编码
	public int code = -1;

	// 提示信息
	public String msg;

	// 返回数据
	public T data;

	//返回提示消息
	public Map<String,Object> info;

}
