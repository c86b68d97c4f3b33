// Stand-in for the host platform (kd.bos): the parent of a tree basedata. Its long-number delimiter
// (between the numbers of a node's ancestors in its long number) is "." unless the metadata key
// "longNumberDLM" gives another.
package kd.bos.entity.property;

public class ParentBasedataProp extends BasedataProp {

    private String longNumberDLM = ".";

    public String getLongNumberDLM() {
        return longNumberDLM;
    }

    public void setLongNumberDLM(String longNumberDLM) {
        this.longNumberDLM = longNumberDLM == null || longNumberDLM.isEmpty() ? "." : longNumberDLM;
    }
}
