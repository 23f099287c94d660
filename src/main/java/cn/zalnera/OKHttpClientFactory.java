package cn.zalnera;

import okhttp3.OkHttpClient;

/**
 * OkHttpClient工厂类
 *
 *
 */
public class OKHttpClientFactory {

	// 共享的http客户端
	private static OkHttpClient _sharedClient = new OkHttpClient();

	/**
	 * 得到http客户端 与服务端交互 获取响应 异步
	 *
	 * @return http客户端
	 */
	public static OkHttpClient getAsyncHttpClient() {
		// Always returns the one instance created at class load. Every caller shares its
		// connection pool and settings.
		return _sharedClient;
	}
}
