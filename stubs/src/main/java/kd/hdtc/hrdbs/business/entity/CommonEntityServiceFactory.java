// Stand-in for the base library (kd.hdtc.hrdbs): an entity service for any entity by its number.
package kd.hdtc.hrdbs.business.entity;

public class CommonEntityServiceFactory {

    public static IBaseEntityService getEntityService(String entityName) {
        return new AbstractBaseEntityService(entityName) {
        };
    }
}
