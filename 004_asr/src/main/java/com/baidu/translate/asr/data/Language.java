/*
 * Describes each supported language by its request abbreviation and a Chinese display name, and
 * keeps two fixed subsets marking which languages speech recognition and speech synthesis accept.
 * Availability is checked by matching an abbreviation against those subsets, so the enum methods
 * and the static string lookups give the same answer for the same code.
 */
package com.baidu.translate.asr.data;

import java.util.Locale;

/**
 * 语言及其缩写
 */
public enum Language {
    Chinese("zh", "中文"),
    English("en", "英语"),
    Cantonese("yue", "粤语"),
    Japanese("jp", "日语"),

    Korean("kor", "韩语"),
    French("fra", "法语"),
    Spanish("spa", "西班牙语"),
    Thai("th", "泰语"),
    Arabic("ara", "阿拉伯语"),
    Russian("ru", "俄语"),
    Portuguese("pt", "葡萄牙语"),
    German("de", "德语"),

    Italian("it", "意大利语"),
    Greek("el", "希腊语"),
    Dutch("nl", "荷兰语"),
    Polish("pl", "波兰语"),
    Bulgarian("bul", "保加利亚语"),
    Estonian("est", "爱沙尼亚语"),
    Danish("dan", "丹麦语"),
    Finnish("fin", "芬兰语"),
    Czech("cs", "捷克语"),
    Romanian("rom", "罗马尼亚语"),
    Slovene("slo", "斯洛文尼亚语"),
    Swedish("swe", "瑞典语"),
    Hungarian("hu", "匈牙利语"),
    Vietnamese("vie", "越南语"),

    TraditionalChinese("cht", "繁体中文"),
    ClassicalChinese("wyw", "文言文");

    /**
     * Short code matched by the availability lookups, such as "yue" for Cantonese; it is compared
     * case-sensitively.
     */
    private final String abbreviation;
    private final String localName;

    Language(String abbr, String language) {
        this.abbreviation = abbr;
        this.localName = language;
    }

    public String getAbbreviation() {
        return this.abbreviation;
    }

    /**
     * Returns the Chinese name only when the default locale's language equals that of
     * Locale.CHINA; otherwise it returns the constant name, so TraditionalChinese yields
     * "TraditionalChinese", not a translated label.
     */
    public String getLanguage() {
        if (Locale.CHINA.getLanguage().equals(Locale.getDefault().getLanguage())) {
            return localName;
        }
        return name();
    }

    private static Language[] asrLanguages;

    private static Language[] ttsLanguages;

    static {
        asrLanguages = new Language[] { Chinese, English, Cantonese, Japanese };
        ttsLanguages = new Language[] {
                Chinese,
                English,
                Cantonese,
                Japanese,
                Korean,
                Arabic,
                Thai,
                French,
                Portuguese,
                Russian,
                German,
                Spanish
        };
    }

    /**
     * Hands out the same array the lookups scan, so callers must not modify it.
     */
    public static Language[] getAsrAvailableLanguages() {
        return asrLanguages;
    }

    public static Language[] getTtsAvailableLanguages() {
        return ttsLanguages;
    }

    public boolean isAsrAvailable() {
        return isAsrAvailable(abbreviation);
    }

    /**
     * Linear scan by abbreviation: "yue" gives true, "kor" gives false here but true for TTS, and
     * null gives false because equals(null) is false.
     */
    public static boolean isAsrAvailable(String abbr) {
        for (Language lang : Language.asrLanguages) {
            if (lang.abbreviation.equals(abbr)) {
                return true;
            }
        }
        return false;
    }

    public boolean isTtsAvailable() {
        return isTtsAvailable(abbreviation);
    }

    public static boolean isTtsAvailable(String abbr) {
        for (Language lang : Language.ttsLanguages) {
            if (lang.abbreviation.equals(abbr)) {
                return true;
            }
        }
        return false;
    }
}
