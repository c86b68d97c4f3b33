// Stand-in for the host platform (kd.bos): the compare operators of a QFilter.
package kd.bos.orm.query;

public class QCP {

    public static final String equals = "=";
    public static final String in = "in";
    public static final String like = "like";
}
