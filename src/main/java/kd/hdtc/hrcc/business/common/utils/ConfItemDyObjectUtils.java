/*
 * Turns a platform DynamicObject into a nested Map keyed by property name, which is easier to
 * compare or serialize. The conversion walks the object's declared properties and picks a branch
 * by value or property type. Referenced records shrink to id and number. Entry rows and
 * multi-select values are converted recursively into lists of maps. Dates become epoch
 * milliseconds. Multilingual text keeps its locale value object. Other properties are copied only
 * when they have an alias, except long properties, which are kept without one.
 */
package kd.hdtc.hrcc.business.common.utils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * <h3> ConfItemDyObjectUtils </h3>
 * <p>信息项数据转换工具类</p>
 *
 */
public class ConfItemDyObjectUtils {

    /**
     * 动态实体转map
     */
    public static Map<String, Object> convertDynamicObjectToMap(DynamicObject dy) throws KDBizException {

        // Returns an empty mutable map, not null, both for a null object and for one with no
        // properties. Callers can therefore always read keys.
        Map<String, Object> map = new HashMap<>(4);
        if (dy == null) {
            return map;
        }

        DataEntityPropertyCollection dePros = dy.getDataEntityType().getProperties();
        if (dePros == null || dePros.size() == 0) {
            return map;
        }

        for (IDataEntityProperty pro : dePros) {

            String proName = pro.getName();
            Object value = dy.get(proName);

            // A single reference is tested before the alias checks, so it is kept whatever its
            // alias. It becomes {"id": 100, "number": "A01"}, or {"id": 100, "number": ""} if the
            // referenced type has no number property.
            if (value instanceof DynamicObject) {
                DynamicObject baseDyn = (DynamicObject) value;
                DataEntityPropertyCollection baseDataPros = baseDyn.getDataEntityType().getProperties();

                Map<String, Object> f7Map = new HashMap<>(2);
                f7Map.put("id", baseDyn.get("id"));
                f7Map.putIfAbsent("number","");

                Set<String> baseDataFieldNameSet = baseDataPros.stream().map(IMetadata::getName).collect(Collectors.toSet());
                if(baseDataFieldNameSet.contains("number")){
                    f7Map.put("number",baseDyn.getString("number"));
                }

                map.put(proName, f7Map);
            } else if (value instanceof DynamicObjectCollection && pro instanceof EntryProp) {
                List<Map<String, Object>> entryList = new ArrayList<>();
                DynamicObjectCollection dyEntryCol = (DynamicObjectCollection) value;
                for (DynamicObject dyEntry : dyEntryCol) {
                    entryList.add(convertDynamicObjectToMap(dyEntry));
                }
                map.put(proName, entryList);
            } else if (pro instanceof MuliLangTextProp) {
                OrmLocaleValue ormLocaleValue = (OrmLocaleValue) value;
                map.put(proName, ormLocaleValue);
            } else if (pro instanceof DateTimeProp || pro instanceof DateProp) {
                if (value instanceof Date) {
                    map.put(proName, ((Date) value).getTime());
                } else {
                    Timestamp time = (Timestamp) value;
                    if (time != null) {
                        map.put(proName, time.getTime());
                    }
                }

            } else if (pro instanceof MulBasedataProp && value instanceof MulBasedataDynamicObjectCollection) {
                MulBasedataDynamicObjectCollection mulBaseDataDynCol = (MulBasedataDynamicObjectCollection) value;
                List<Map<String, Object>> mulBaseDataMapList = new ArrayList<>();
                for (DynamicObject mulBaseDyn : mulBaseDataDynCol) {
                    mulBaseDataMapList.add(convertDynamicObjectToMap(mulBaseDyn));
                }
                map.put(proName, mulBaseDataMapList);
            } else if (pro instanceof LongProp && HRStringUtils.isEmpty(pro.getAlias())) {
                map.put(proName, value);
            } else if (HRStringUtils.isEmpty(pro.getAlias())) {
                // 跳过无别名的字段
            } else {
                map.put(proName, value);
            }
        }
        return map;
    }


}
