package com.zalnera.waiyutu.model;

/**
 * What WeChat's sign-in endpoints (sns/oauth2/access_token, sns/oauth2/refresh_token, sns/auth,
 * sns/userinfo) answer, read by Gson. errcode is null on a good answer, except sns/auth, which
 * answers errcode 0 when the access token is still good.
 */
public class WechatUser {
    public String errcode;
    public String access_token;
    public String refresh_token;
    public String openid;
    public String unionid;
    public String nickname;
    public String headimgurl;
}
