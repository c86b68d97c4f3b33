// Stand-in for the base library (kd.hdtc.hrdbs): an entity service bound to one entity, working on the
// host's in-memory store. Queries give objects of the full type, whatever fields are selected.
package kd.hdtc.hrdbs.business.entity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public abstract class AbstractBaseEntityService implements IBaseEntityService {

    private final String entityName;

    protected AbstractBaseEntityService(String entityName) {
        this.entityName = entityName;
    }

    @Override
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null, 0);
    }

    @Override
    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return query(selectFields, filters, orderBy, 0);
    }

    @Override
    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy, int top) {
        return DataStore.query(entityName, filters, orderBy, top).toArray(new DynamicObject[0]);
    }

    @Override
    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        DynamicObject[] rows = query(selectFields, filters, null, 1);
        return rows.length == 0 ? null : rows[0];
    }

    @Override
    public DynamicObject queryOne(String selectFields, Object pk) {
        return DataStore.load(entityName, pk);
    }

    @Override
    public DynamicObjectCollection queryOriginalList(String selectFields, QFilter[] filters) {
        return queryOriginalList(selectFields, filters, null);
    }

    @Override
    public DynamicObjectCollection queryOriginalList(String selectFields, QFilter[] filters, String orderBy) {
        return QueryServiceHelper.query(entityName, selectFields, filters, orderBy);
    }

    @Override
    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query("", filters);
    }

    @Override
    public DynamicObject[] queryPageCollection(String selectFields, QFilter[] filters, String orderBy, int pageIndex, int pageSize) {
        List<DynamicObject> rows = DataStore.query(entityName, filters, orderBy, 0);
        int from = Math.min(rows.size(), Math.max(0, (pageIndex - 1) * pageSize));
        int to = Math.min(rows.size(), from + pageSize);
        return rows.subList(from, to).toArray(new DynamicObject[0]);
    }

    @Override
    public int count(QFilter[] filters) {
        return DataStore.query(entityName, filters, null, 0).size();
    }

    @Override
    public boolean isExists(QFilter filter) {
        return count(new QFilter[]{filter}) > 0;
    }

    @Override
    public Map<Object, DynamicObject> getMapFromCache(String selectFields, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject row : query(selectFields, filters)) {
            map.put(row.getPkValue(), row);
        }
        return map;
    }

    @Override
    public void save(DynamicObject dynamicObject) {
        DataStore.save(new DynamicObject[]{dynamicObject});
    }

    @Override
    public void save(DynamicObject[] dynamicObjects) {
        DataStore.save(dynamicObjects);
    }

    @Override
    public void delete(Object[] pks) {
        DataStore.deleteByPks(entityName, pks);
    }

    @Override
    public void deleteByFilter(QFilter[] filters) {
        DataStore.delete(entityName, filters);
    }

    @Override
    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }
}
