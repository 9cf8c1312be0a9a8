/*
 * Masks four characters in the middle of a phone number for display, centring the masked run on
 * the string's midpoint.
 */
package kd.hr.hbss.formplugin.web.login.util;

/**
 * 手机号工具
 */
public class HrPhoneUtil {

    private static final int HIDE_LENGTH = 4;

    /**
     * 隐去手机号码中间四位，如"13812345678"为"138****5678"；不足七位的原样返回
     */
    public static String hide(String phone) {
        if (phone == null || phone.length() < HIDE_LENGTH + 3) {
            return phone;
        }
        // For eleven characters start is 11/2 - 2 = 3, so characters 3 to 6 become "****".
        int start = phone.length() / 2 - HIDE_LENGTH / 2;
        return phone.substring(0, start) + "****" + phone.substring(start + HIDE_LENGTH);
    }
}
