package cn.zalnera;

/**
 * HttpClient工厂类
 *
 * 
 */
public class HttpClientFactory {
}
