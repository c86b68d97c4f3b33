// Stand-in for the host platform (kd.bos): a filter made of rows, as a filter grid holds it.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {

    private List<SimpleFilterRow> filterRow = new ArrayList<>();
    private boolean forList = true;

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void addFilterRow(SimpleFilterRow row) {
        filterRow.add(row);
    }

    /** Whether the filter is for a list (otherwise for a form's data). */
    public boolean isForList() {
        return forList;
    }

    public void setForList(boolean forList) {
        this.forList = forList;
    }
}
