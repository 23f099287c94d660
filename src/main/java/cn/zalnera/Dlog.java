/*
 * Offers level-named logging methods whose bodies are empty, so each call drops its tag and
 * message.
 */
package cn.zalnera;

public class Dlog {
	
	public static void v(String Tag, String msg){
	}
	
	public static void i(String Tag, String msg){
	}
	
	public static void d(String Tag, String msg){
	}
	
	public static void w(String Tag, String msg){
	}
	
	public static void e(String Tag, String msg){
	}
}
