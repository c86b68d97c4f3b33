// Stand-in for the host platform (kd.bos): one item of a drop-down field: the stored value and the
// name shown for it.
package kd.bos.entity.property;

public class ValueMapItem implements java.io.Serializable {

    private String value;
    private String name;

    public ValueMapItem(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
