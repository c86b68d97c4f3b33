// Stand-in for the host platform (kd.bos): a field that refers to basedata.
package kd.bos.entity.property;

public interface IBasedataField {

    /** The number of the entity referred to. */
    String getBaseEntityId();
}
