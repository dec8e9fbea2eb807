/*
 * Checks whether a string is a mainland mobile number using one precompiled pattern.
 */
package com.gardadex.app.jiajianbao.utils;

import java.util.regex.Pattern;

/**
 * 格式校验
 */
public class RegularValidation {

    /** 大陆手机号：11位，1开头，第二位3-9 */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    /**
     * 是否为大陆手机号，如 13800138000
     */
    public static boolean isMobileNO(String mobiles) {
        // null gives false, and matches() needs the whole string, so " 13800138000" with a leading
        // space fails.
        return mobiles != null && MOBILE.matcher(mobiles).matches();
    }
}
