// Stand-in for the host platform (kd.bos): one value a filter row compares against.
package kd.bos.entity.filter;

public class FilterValue {

    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
