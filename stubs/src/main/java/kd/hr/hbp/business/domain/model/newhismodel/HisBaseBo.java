// Stand-in for the HR base platform (kd.hr.hbp): the business objects (BOs) of a history-model entity that
// a history service works on: the entity's number and the BO ids.
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.ArrayList;
import java.util.List;

public class HisBaseBo {

    private String entityNumber;
    private List<Long> boIdList = new ArrayList<>();

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<Long> getBoIdList() {
        return boIdList;
    }

    public void setBoIdList(List<Long> boIdList) {
        this.boIdList = boIdList == null ? new ArrayList<>() : boIdList;
    }
}
