/*
 * Stand-in for the platform: the languages it speaks.
 */
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW, en_US
}
