package com.mellerel.superutil;

/**
 * 公共常量
 */
public class Constant {

    // 警告级日志的 tag
    public static final String tagWarn = "MellerelWarn";
}
