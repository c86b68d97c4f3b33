// Stand-in for the HR base platform (kd.hr.hbp): the history-model templates an entity can follow; an
// entity's metadata names its template by number (key "hisTemplate").
package kd.hr.hbp.common.constants.newhismodel;

public enum EnumEntityTpl {

    /** History kept as versions that need not join up in time. */
    NONLINETIMESEQ_TPL("hbp_nonlinetimeseqtpl"),
    /** History kept as versions that join up in time, one after the other. */
    LINETIMESEQ_TPL("hbp_linetimeseqtpl");

    private final String number;

    EnumEntityTpl(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
