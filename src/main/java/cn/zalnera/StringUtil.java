package cn.zalnera;

import com.zalnera.waiyutu.utils.PhoneFormatCheckUtils;

/**
 * String checks.
 */
public class StringUtil {

    /**
     * A mainland or Hong Kong mobile number (PhoneFormatCheckUtils); null is no number.
     */
    public static boolean isPhoneNumber(String phone) {
        return phone != null && PhoneFormatCheckUtils.isPhoneLegal(phone);
    }
}
