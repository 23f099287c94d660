package com.zalnera.waiyutu.model;

import com.google.gson.annotations.SerializedName;

/**
 * A WeChat Pay prepay order as the backend answers it (read by Gson): the fields of WeChat's
 * PayReq, and order_no, the app's order that the payment state is asked for afterwards.
 */
public class WeChatPrePay {
    public String appid;
    public String partnerid;
    public String prepayid;
    @SerializedName("package")
    public String package_value;
    public String noncestr;
    public String timestamp;
    public String sign;
    public String order_no;
}
