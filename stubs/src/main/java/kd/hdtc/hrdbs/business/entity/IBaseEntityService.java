// Stand-in for the base library (kd.hdtc.hrdbs): the entity service every domain entity service extends.
package kd.hdtc.hrdbs.business.entity;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public interface IBaseEntityService {

    DynamicObject[] query(String selectFields, QFilter[] filters);

    DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy);

    DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy, int top);

    DynamicObject queryOne(String selectFields, QFilter[] filters);

    DynamicObject queryOne(String selectFields, Object pk);

    /** Plain rows whose properties are the select strings ("id", "parent.id", "a as b"). */
    DynamicObjectCollection queryOriginalList(String selectFields, QFilter[] filters);

    DynamicObjectCollection queryOriginalList(String selectFields, QFilter[] filters, String orderBy);

    DynamicObject[] loadDynamicObjectArray(QFilter[] filters);

    /** One page of rows; pageIndex counts from 1. */
    DynamicObject[] queryPageCollection(String selectFields, QFilter[] filters, String orderBy, int pageIndex, int pageSize);

    int count(QFilter[] filters);

    boolean isExists(QFilter filter);

    /** The rows by primary key. */
    Map<Object, DynamicObject> getMapFromCache(String selectFields, QFilter[] filters);

    void save(DynamicObject dynamicObject);

    void save(DynamicObject[] dynamicObjects);

    void delete(Object[] pks);

    void deleteByFilter(QFilter[] filters);

    DynamicObject generateEmptyDynamicObject();
}
