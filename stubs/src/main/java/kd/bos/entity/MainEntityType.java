// Stand-in for the host platform (kd.bos): the type of a bill or basedata entity, read from metadata/<number>.json.
package kd.bos.entity;

public class MainEntityType extends EntityType {

    private String appId;
    private String dbRouteKey;

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }
}
