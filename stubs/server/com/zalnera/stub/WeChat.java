/*
 * Plain stand-in for WeChat's sign-in service (https://api.weixin.qq.com/sns/...), served under
 * /sns/ on the stub server. Replies are WeChat-style JSON (no envelope); errors are
 * {"errcode":N,"errmsg":"..."}. Any non-empty authorization code stands for one WeChat user:
 * openid "wx_openid_CODE", unionid "wx_unionid_CODE", nickname "微信用户CODE".
 */
package com.zalnera.stub;

import com.zalnera.stub.StubServer.ApiError;
import com.zalnera.stub.StubServer.Req;

import static com.zalnera.stub.StubServer.map;

import java.util.*;

final class WeChat {
    private final Store store;

    private WeChat(Store store) { this.store = store; }

    static void install(StubServer s, Store store) {
        WeChat w = new WeChat(store);
        s.sns("oauth2/access_token", w::accessToken);
        s.sns("oauth2/refresh_token", w::refreshToken);
        s.sns("auth", w::auth);
        s.sns("userinfo", w::userinfo);
    }

    /** appid, secret, code, grant_type=authorization_code. */
    Object accessToken(Req r) throws ApiError {
        // Any appid and secret pass here as long as they are present, whereas WeChat rejects wrong
        // ones.
        if (r.str("appid", "").isEmpty()) throw new ApiError(41002, "appid missing");
        if (r.str("secret", "").isEmpty()) throw new ApiError(41004, "appsecret missing");
        String code = r.str("code", "");
        // Codes are neither single-use nor short-lived in this stub, unlike WeChat's, and
        // exchanging the same code again gives the same user.
        if (code.isEmpty() || code.equals("null")) throw new ApiError(41008, "missing code");
        if (!"authorization_code".equals(r.str("grant_type"))) throw new ApiError(40002, "invalid grant_type");
        String openid = "wx_openid_" + code;
        if (!store.wxUsers.containsKey(openid)) {
            store.wxUsers.put(openid, map("openid", openid, "nickname", "微信用户" + code, "sex", 0, "province", "",
                    "city", "", "country", "CN", "headimgurl", "http://thirdwx.qlogo.example/mmopen/" + openid + "/132",
                    "privilege", List.of(), "unionid", "wx_unionid_" + code));
        }
        String refresh = store.randomHex(16);
        store.wxRefresh.put(refresh, openid);
        return tokens(openid, refresh, true);
    }

    /** appid, grant_type=refresh_token, refresh_token. */
    Object refreshToken(Req r) throws ApiError {
        if (r.str("appid", "").isEmpty()) throw new ApiError(41002, "appid missing");
        if (!"refresh_token".equals(r.str("grant_type"))) throw new ApiError(40002, "invalid grant_type");
        String openid = store.wxRefresh.get(r.str("refresh_token", ""));
        if (openid == null) throw new ApiError(40030, "invalid refresh_token");
        return tokens(openid, r.str("refresh_token"), false);
    }

    private Map<String, Object> tokens(String openid, String refresh, boolean withUnionid) {
        String access = store.randomHex(16);
        store.wxAccess.put(access, openid);
        // expires_in is only reported; this stub never checks how old a token is.
        Map<String, Object> m = map("access_token", access, "expires_in", 7200, "refresh_token", refresh,
                "openid", openid, "scope", "snsapi_userinfo");
        if (withUnionid) m.put("unionid", store.wxUsers.get(openid).get("unionid"));
        return m;
    }

    private String checkToken(Req r) throws ApiError {
        String openid = store.wxAccess.get(r.str("access_token", ""));
        if (openid == null) throw new ApiError(40001, "invalid credential, access_token is invalid");
        if (!openid.equals(r.str("openid"))) throw new ApiError(40003, "invalid openid");
        return openid;
    }

    /** access_token, openid: {"errcode":0,"errmsg":"ok"} while the token is valid. */
    Object auth(Req r) throws ApiError {
        checkToken(r);
        return map("errcode", 0, "errmsg", "ok");
    }

    /** access_token, openid: the WeChat user's profile (nickname, headimgurl, unionid ...). */
    Object userinfo(Req r) throws ApiError {
        return new LinkedHashMap<>(store.wxUsers.get(checkToken(r)));
    }
}
