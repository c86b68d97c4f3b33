/*
 * Holds an entity number, app id and database route key together with a control field name, its
 * list of Long values, a ksql string and a table name, as one serializable, mutable object.
 */
package kd.hdtc.hrcc.business.common.model.confitem.entitydata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CtrlRelTableBo implements Serializable {

    /**
     * The fixed serialVersionUID keeps serialized forms compatible while the field set is
     * unchanged.
     */
    private static final long serialVersionUID = 7605965380088028293L;


    private String  entityNumber;
    private String ctrEntityField;
    /**
     * Starts as an empty list so values can be added without a null check, unless
     * setCtrFieldValList later replaces it.
     */
    private List<Long> ctrFieldValList = new ArrayList<>();
    private String appId;
    private String dbRouteKey;
    private String ksql;

    public CtrlRelTableBo() {
    }

    /**
     * Sets only the entity number, app id and route key; the control field, ksql and table name
     * stay null.
     */
    public CtrlRelTableBo(String entityNumber, String appId, String dbRouteKey) {
        this.entityNumber = entityNumber;
        this.appId = appId;
        this.dbRouteKey = dbRouteKey;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getCtrEntityField() {
        return ctrEntityField;
    }

    public void setCtrEntityField(String ctrEntityField) {
        this.ctrEntityField = ctrEntityField;
    }

    public List<Long> getCtrFieldValList() {
        return ctrFieldValList;
    }

    public void setCtrFieldValList(List<Long> ctrFieldValList) {
        this.ctrFieldValList = ctrFieldValList;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getDbRouteKey() {
        return dbRouteKey;
    }

    public void setDbRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    public String getKsql() {
        return ksql;
    }

    public void setKsql(String ksql) {
        this.ksql = ksql;
    }


    /**
     * tableName is declared after the accessors but is an ordinary field, serialized like the
     * others.
     */
    private String tableName;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
}
