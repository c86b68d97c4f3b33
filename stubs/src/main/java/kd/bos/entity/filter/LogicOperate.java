// Stand-in for the host platform (kd.bos): how a filter row joins the row before it.
package kd.bos.entity.filter;

public enum LogicOperate {
    AND
}
