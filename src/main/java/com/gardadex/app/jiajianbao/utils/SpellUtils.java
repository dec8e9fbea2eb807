package com.gardadex.app.jiajianbao.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音工具（pinyin4j）。多音字取pinyin4j给出的第一个读音，
 * 但城市名中读音不同的几个字（重庆、长沙/长春、厦门）按城市名的读音。
 */
public class SpellUtils {

    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    /**
     * Characters whose first pinyin4j reading (zhong, zhang, sha) is not the one used in city
     * names, so that 重庆 is "cq" and sorts under C.
     */
    private static final String CITY_CHARS = "重长厦";
    private static final String[] CITY_READINGS = {"chong", "chang", "xia"};

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * 汉字转拼音首字母：每个汉字换成其拼音的首字母，其余字符原样保留，结果为小写。
     * 例："北京市" → "bjs"，"A1区" → "a1q"
     * @param chinese 字符串
     * @return 小写的首字母串
     */
    public static String cn2FirstSpell(String chinese) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < chinese.length(); i++) {
            char c = chinese.charAt(i);
            String pinyin = firstPinyin(c);
            if (pinyin != null) {
                sb.append(pinyin.charAt(0));
            } else {
                sb.append(c);
            }
        }
        return sb.toString().toLowerCase();
    }

    /**
     * 取第一个字的拼音首字母（大写）；第一个字不是汉字时返回该字符的大写。
     * 例："上海市" → "S"
     * @param chinese 字符串
     * @return 大写首字母，空串返回""
     */
    public static String getPingYingFirstLetter(String chinese) {
        if (chinese == null || chinese.length() == 0) {
            return "";
        }
        char c = chinese.charAt(0);
        String pinyin = firstPinyin(c);
        if (pinyin != null) {
            return String.valueOf(pinyin.charAt(0)).toUpperCase();
        }
        return String.valueOf(c).toUpperCase();
    }

    /**
     * The first reading pinyin4j gives for c, or null when c is not a Chinese character.
     */
    private static String firstPinyin(char c) {
        if (c < 128) {
            return null;
        }
        int index = CITY_CHARS.indexOf(c);
        if (index >= 0) {
            return CITY_READINGS[index];
        }
        try {
            String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            if (pinyins != null && pinyins.length > 0 && pinyins[0].length() > 0) {
                return pinyins[0];
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            e.printStackTrace();
        }
        return null;
    }
}
