// Stand-in for the host platform (kd.bos): a language of the request; its name() keys the texts of a LocaleString.
package kd.bos.lang;

public enum Lang {
    zh_CN
}
