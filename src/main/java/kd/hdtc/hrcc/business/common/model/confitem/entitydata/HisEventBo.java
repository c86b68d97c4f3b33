/*
 * Describes history event data for a main entity as one serializable, mutable object. It holds the
 * app id, main entity number, database route key, history event entity number, a list of RowDataBo
 * rows and an event type string.
 */
package kd.hdtc.hrcc.business.common.model.confitem.entitydata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HisEventBo implements Serializable {

    private static final long serialVersionUID = 3470204487777788620L;

    private String appId;

    private String mainEntityNum;

    private String dbRouteKey;

    private String hisEventEntityNum;

    /**
     * Starts empty rather than null, so rows can be added directly until setRowDataBoList replaces
     * the list.
     */
    private List<RowDataBo> rowDataBoList = new ArrayList<>();
    //人事事件实体 或 组织变更实体批次编号
    private String hisEventType;

    public HisEventBo() {
    }

    /**
     * The argument order is main entity, app id, route key, history event entity, which differs
     * from the field order; hisEventType stays null.
     */
    public HisEventBo(String mainEntityNum, String appId, String dbRouteKey, String hisEventEntityNum) {
        this.mainEntityNum = mainEntityNum;
        this.appId = appId;
        this.dbRouteKey = dbRouteKey;
        this.hisEventEntityNum = hisEventEntityNum;
    }

    public String getHisEventEntityNum() {
        return hisEventEntityNum;
    }

    public void setHisEventEntityNum(String hisEventEntityNum) {
        this.hisEventEntityNum = hisEventEntityNum;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getMainEntityNum() {
        return mainEntityNum;
    }

    public void setMainEntityNum(String mainEntityNum) {
        this.mainEntityNum = mainEntityNum;
    }

    public String getDbRouteKey() {
        return dbRouteKey;
    }

    public void setDbRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    public List<RowDataBo> getRowDataBoList() {
        return rowDataBoList;
    }

    /**
     * Stores the given list itself; passing null replaces the empty default with null.
     */
    public void setRowDataBoList(List<RowDataBo> rowDataBoList) {
        this.rowDataBoList = rowDataBoList;
    }

    public String getHisEventType() {
        return hisEventType;
    }

    public void setHisEventType(String hisEventType) {
        this.hisEventType = hisEventType;
    }
}
