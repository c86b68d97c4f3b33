// Stand-in for the host platform (kd.bos): the parent of a tree basedata.
package kd.bos.entity.property;

public class ParentBasedataProp extends BasedataProp {
}
