// Stand-in for the platform's Lang: the languages a session can use.
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US;

    public static Lang from(String number) {
        return valueOf(number);
    }
}
