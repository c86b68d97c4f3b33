// Stand-in for the host platform (kd.bos): a condition on data: a filter and the expression text it
// stands for. Its JSON (from the getters) is
// {"exprTran": "...", "filterCondition": {"forList": false, "filterRow": [{"leftBracket": "(",
// "compareType": "105", "fieldName": "...", "rightBracket": ")", "logic": "AND", "value": [{"value": "0"}]}]}}.
package kd.bos.entity.botp;

import kd.bos.entity.filter.FilterCondition;

public class CRCondition {

    private FilterCondition filterCondition = new FilterCondition();
    private String exprTran;

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    /** The condition as readable text. */
    public String getExprTran() {
        return exprTran;
    }

    public void setExprTran(String exprTran) {
        this.exprTran = exprTran;
    }
}
