/*
 * Provides static, stateless helpers that read entity metadata and a tree of field data. Field
 * data is a list of FieldBo entries, each with a name, type tag and value. A value may be a plain
 * value, a FieldBo list for a single base-data reference, or a RowDataBo list for entries,
 * sub-entries and multi base-data fields. getFieldBoList and getRowDataBoList turn a raw value
 * into these lists, and the search methods call them while walking rows and nested entries to
 * collect fields or ids by property name. Other helpers resolve type tags and display names, test
 * which fields an entity defines, run the platform's base-data reference check and build an entity
 * identifier.
 */
package kd.hdtc.hrcc.business.common.utils.confItem;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.SubEntryProp;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.FieldBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RowDataBo;
import kd.hdtc.hrcc.common.enums.EntityPropertyTypeEnum;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

public class ConfItemUtils {

    /**
     * Looks up the property and tests its class against four kinds in order, returning the first
     * matching type tag; null when the property is not found.
     */
    public static String getRelFieldKeyType(String entityNumber, String propName) {
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        IDataEntityProperty property = MetadataUtils.getItemFromProps(mainEntityType, propName);
        if (property == null) {
            return null;
        }
        if (property instanceof BasedataProp) {
            return EntityPropertyTypeEnum.BASE_DATA_PROP.getType();
        }
        if (property instanceof MulBasedataProp) {
            return EntityPropertyTypeEnum.MUL_BASE_DATA_PROP.getType();
        }
        if (property instanceof EntryProp) {
            return EntityPropertyTypeEnum.ENTRY_PROP.getType();
        }
        if (property instanceof MuliLangTextProp) {
            return EntityPropertyTypeEnum.MUL_I_LANG_TEXT_PROP.getType();
        }
        // For any other kind of property the property's own name comes back instead of a type tag,
        // so callers comparing against type tags will not match it.
        return property.getName();
    }



    /**
     * 根据实体获取对应属性名称
     */
    public static String getProDisplayName(String entityNumber, String propName) {
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        for (IDataEntityProperty property : mainEntityType.getProperties()) {
            if (propName.equals(property.getName())) {
                return property.getDisplayName().getLocaleValue();
            }
            if (property instanceof EntryProp) {
                String displayName = getProNameInEntry(property, propName);
                if (StringUtils.isNotEmpty(displayName)) {
                    return displayName;
                }
            }
        }
        return null;
    }

    /**
     * 获取分录中的属性名称
     * @param property 需要获取的属性
     * @param propName 属性名称
     */
    private static String getProNameInEntry(IDataEntityProperty property, String propName) {
        // The cast relies on the caller's instanceof EntryProp check; it is only called from
        // getProDisplayName after that check.
        EntryProp entryProp = (EntryProp) property;
        IDataEntityType entryPropItemType = entryProp.getItemType();
        for (IDataEntityProperty entryPropItemTypeProperty : entryPropItemType.getProperties()) {
            if (propName.equals(entryPropItemTypeProperty.getName())) {
                return entryPropItemTypeProperty.getDisplayName().getLocaleValue();
            }
            // Only one level of sub-entry is searched; fields nested deeper are never reached.
            if (entryPropItemTypeProperty instanceof SubEntryProp) {
                SubEntryProp subEntryProp = (SubEntryProp) entryPropItemTypeProperty;
                IDataEntityType subEntryPropItemType = subEntryProp.getItemType();
                for (IDataEntityProperty subEntryPropItemTypeProperty : subEntryPropItemType.getProperties()) {
                    if (propName.equals(subEntryPropItemTypeProperty.getName())) {
                        return subEntryPropItemTypeProperty.getDisplayName().getLocaleValue();
                    }
                }
            }
        }
        return null;
    }

    /**
     * 根据属性名称 获取对应的 基础资料属性
     */
    public static List<FieldBo> getRelF7FieldBoByPropName(List<RowDataBo> rowDataBoList, String proName) {
        // Each row is scanned independently, and all matches from all rows are collected here in
        // row order; empty input gives an empty list.
        List<FieldBo> relF7FieldBoList = new ArrayList<>(10);
        if (CollectionUtils.isEmpty(rowDataBoList)) {
            return relF7FieldBoList;
        }

        /* 获取每行的fieldBoList */
        for (RowDataBo rowDataBo : rowDataBoList) {
            List<FieldBo> fieldBoList = rowDataBo.getFieldBoList();

            /* 遍历当前行 */
            for (FieldBo fieldBo : fieldBoList) {
                String fieldName = fieldBo.getFieldName();
                String fieldType = fieldBo.getFieldType();
                if (StringUtils.isBlank(fieldType)) {
                    continue;
                }

                /* 基础资料属性 */
                if (proName.equals(fieldName) && EntityPropertyTypeEnum.BASE_DATA_PROP.getType()
                        .equals(fieldType)) {
                    relF7FieldBoList.add(fieldBo);
                    // The break ends the scan of this row at the first single base-data match, so
                    // entries later in the same row are skipped. Example: a row holding org (base
                    // data) and then an entry that also has org contributes only the top-level
                    // org.
                    break;
                }

                /* 多基础资料属性 */
                if (proName.equals(fieldName) && EntityPropertyTypeEnum.MUL_BASE_DATA_PROP.getType()
                        .equals(fieldType)) {
                    // A matching multi base-data field is expanded into one new FieldBo per
                    // selected item, and scanning continues with the next field.
                    handleRelMulF7(proName, relF7FieldBoList, fieldBo);
                    continue;
                }

                /* 分录属性 */
                if (EntityPropertyTypeEnum.ENTRY_PROP.getType()
                        .equals(fieldType) || EntityPropertyTypeEnum.SUB_ENTRY_PROP.getType()
                        .equals(fieldType)) {
                    // Entry and sub-entry fields are searched whatever their own name is, because
                    // the wanted property may sit inside their rows.
                    analysisEntryRelF7FieldBo(proName, fieldBo, relF7FieldBoList);
                }
            }
        }
        return relF7FieldBoList;
    }

    /**
     * 根据 属性名称 获取 对应属性的 值
     */
    public static Object getFieldValueByPropName(List<FieldBo> fieldBoList, String proName) {
        // Only this list is scanned, and the first field whose name matches decides the result; an
        // empty list or no match gives null.
        if (CollectionUtils.isEmpty(fieldBoList)) {
            return null;
        }
        for (FieldBo fieldBo : fieldBoList) {
            String fieldName = fieldBo.getFieldName();
            String fieldType = fieldBo.getFieldType();

            /* 基础资料属性, 返回第一个字段的值 */
            if (proName.equals(fieldName) && EntityPropertyTypeEnum.BASE_DATA_PROP.getType()
                    .equals(fieldType)) {
                // A base-data value is itself a list of fields, and the value of its first field
                // is returned, or null for an empty value. Any other matching type, including multi
                // base data, returns the raw stored value. Entries are not searched.
                List<FieldBo> f7FieldBoList = getFieldBoList(fieldBo.getFieldValue());
                return f7FieldBoList.isEmpty() ? null : f7FieldBoList.get(0)
                        .getFieldValue();
            }

            /* 非多基础资料属性 */
            if (proName.equals(fieldName) && !EntityPropertyTypeEnum.MUL_BASE_DATA_PROP.getType()
                    .equals(fieldType)) {
                return fieldBo.getFieldValue();
            }

            /* 多基础资料属性 */
            if (proName.equals(fieldName)) {
                return fieldBo.getFieldValue();
            }

        }
        return null;
    }

    /**
     * 根据 属性名称 获取 对应属性的 多种类型的 值
     */
    public static List<Object> getFieldValueListByPropName(List<FieldBo> fieldBoList, String proName,
            List<Object> proValList) {
        // Appends to and returns the caller's list, so recursive calls into entry rows fill the
        // same list. A null list is returned unchanged as null.
        if (CollectionUtils.isEmpty(fieldBoList) || proValList == null) {
            return proValList;
        }
        for (FieldBo fieldBo : fieldBoList) {
            String fieldName = fieldBo.getFieldName();
            String fieldType = fieldBo.getFieldType();

            /* 基础资料属性 */
            if (proName.equals(fieldName) && EntityPropertyTypeEnum.BASE_DATA_PROP.getType()
                    .equals(fieldType)) {
                Map<String, Object> singleF7Map = getSingleF7Map(fieldBo.getFieldValue());
                proValList.add(singleF7Map.get("id"));
                // The return ends only the current level of scanning: inside a recursive call it
                // stops that entry row, and the outer loop goes on with the parent's remaining
                // fields.
                return proValList;
            }

            /* 非多基础资料 基础属性 */
            if (proName.equals(fieldName) && !EntityPropertyTypeEnum.MUL_BASE_DATA_PROP.getType()
                    .equals(fieldType)) {
                // Example: an entry with two rows, each holding a plain amount field, leaves two
                // values in the list, one per row.
                proValList.add(fieldBo.getFieldValue());
                return proValList;
            }

            /* 分录属性 */
            if (EntityPropertyTypeEnum.ENTRY_PROP.getType()
                    .equals(fieldType)) {
                // Entry and sub-entry fields are expanded whatever their name, and each of their
                // rows is searched recursively with the same accumulator.
                List<RowDataBo> entryRowDataBoList = getRowDataBoList(fieldBo.getFieldValue());
                for (RowDataBo entryRowDataBo : entryRowDataBoList) {
                    getFieldValueListByPropName(entryRowDataBo.getFieldBoList(), proName, proValList);
                }
                continue;
            }

            /* 子分录属性 */
            if (EntityPropertyTypeEnum.SUB_ENTRY_PROP.getType()
                    .equals(fieldType)) {
                List<RowDataBo> subRowDataBoList = getRowDataBoList(fieldBo.getFieldValue());
                for (RowDataBo subEntryRowDataBo : subRowDataBoList) {
                    getFieldValueListByPropName(subEntryRowDataBo.getFieldBoList(), proName, proValList);
                }
                continue;
            }

            // Only multi base-data fields reach this branch with a matching name, because every
            // other matching type has already returned above.
            if (proName.equals(fieldName) && EntityPropertyTypeEnum.MUL_BASE_DATA_PROP.getType()
                    .equals(fieldType)) {
                List<RowDataBo> rowDataBoList = getRowDataBoList(fieldBo.getFieldValue());
                for (RowDataBo rowDataBo : rowDataBoList) {
                    List<FieldBo> mulFieldBoList = rowDataBo.getFieldBoList()
                            .stream()
                            .filter(fBo -> "fbasedataid".equals(fBo.getFieldName()))
                            .collect(Collectors.toList());

                    if (CollectionUtils.isEmpty(mulFieldBoList)) {
                        continue;
                    }
                    for (FieldBo mulFieldBo : mulFieldBoList) {
                        // Each selected item's value is a base-data field list; its id field value
                        // is added, or null when the item has no id field.
                        proValList.add(getSingleF7IdVal(mulFieldBo.getFieldValue()));
                    }
                }
            }
        }
        return proValList;
    }

    /**
     * 判断 sub-rowDataBoList 中的字段 是否 包含 proName
     */
    public static boolean isContainProNameInEntryField(List<RowDataBo> rowDataBoList, String proName) {
        // Only the first row's field names are inspected, so a name that appears only in later
        // rows gives false; an empty list also gives false.
        if (CollectionUtils.isEmpty(rowDataBoList)) {
            return false;
        }

        RowDataBo rowDataBo = rowDataBoList.get(0);
        List<FieldBo> fieldBoList = rowDataBo.getFieldBoList();
        Set<String> fieldNameSet = fieldBoList.stream()
                .map((bo) -> {
                    return bo.getFieldName();
                })
                .collect(Collectors.toSet());
        return fieldNameSet.contains(proName);
    }

    /**
     * 根据 属性名称 获取 对应属性的 值
     */
    public static List<Object> getFieldIdValueByPropName(List<FieldBo> fieldBoList, String proName) {
        // Builds a fresh list rather than filling a caller's list. Single base data gives its id
        // and multi base data gives every item id, and both return at once. Entry rows are
        // searched recursively. Sub-entry-typed fields are not expanded here.
        List<Object> fieldValueList = new ArrayList<>(10);
        if (CollectionUtils.isEmpty(fieldBoList)) {
            return fieldValueList;
        }

        for (FieldBo fieldBo : fieldBoList) {
            String fieldName = fieldBo.getFieldName();
            String fieldType = fieldBo.getFieldType();

            /* 基础资料属性 */
            if (proName.equals(fieldName) && EntityPropertyTypeEnum.BASE_DATA_PROP.getType()
                    .equals(fieldType)) {
                Map<String, Object> singleF7Map = getSingleF7Map(fieldBo.getFieldValue());
                fieldValueList.add(singleF7Map.get("id"));
                return fieldValueList;
            }

            /* 多基础资料属性 */
            if (proName.equals(fieldName) && EntityPropertyTypeEnum.MUL_BASE_DATA_PROP.getType()
                    .equals(fieldType)) {
                fieldValueList.addAll(getMulF7ValList(fieldBo));
                return fieldValueList;
            }

            /* 分录属性 */
            if (EntityPropertyTypeEnum.ENTRY_PROP.getType()
                    .equals(fieldType)) {
                List<RowDataBo> entryRowDataBoList = getRowDataBoList(fieldBo.getFieldValue());
                for (RowDataBo entryRowDataBo : entryRowDataBoList) {
                    // Ids found in each entry row are appended in row order before the remaining
                    // fields of this level are scanned.
                    fieldValueList.addAll(getFieldIdValueByPropName(entryRowDataBo.getFieldBoList(), proName));
                }
                continue;
            }

            /* 非基础资料行中的属性值 */
            if (proName.equals(fieldName)) {
                // A plain matching field adds its raw value and scanning continues, so several
                // same-named plain fields in one list are all added.
                fieldValueList.add(fieldBo.getFieldValue());
            }
        }
        return fieldValueList;
    }

    /**
     * 获取 多基础资料属性值 属性值
     */
    private static List<Object> getMulF7ValList(FieldBo fieldBo) {
        // Collects the id of every fbasedataid field across all item rows; other fields in the
        // rows are ignored. An empty or null value gives an empty list.
        List<Object> f7ValList = new ArrayList<>(10);
        List<RowDataBo> mulF7RowDataBoList = getRowDataBoList(fieldBo.getFieldValue());

        for (RowDataBo rowDataBo : mulF7RowDataBoList) {
            for (FieldBo f7FieldBo : rowDataBo.getFieldBoList()) {
                if (!"fbasedataid".equals(f7FieldBo.getFieldName())) {
                    continue;
                }

                Map<String, Object> singleF7Map = getSingleF7Map(f7FieldBo.getFieldValue());
                f7ValList.add(singleF7Map.get("id"));
            }
        }

        return f7ValList;
    }

    /**
     * Uses a new checker on each call, and draft valid reference is switched on before checking.
     * The returned map is keyed by the ids passed in.
     */
    public static Map<Object, BaseDataCheckRefrenceResult> checkRef(BasedataEntityType baseEntityType,
            Object[] objIds) {
        BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
        checker.setDraftValidReference(true);
        return checker.checkRef(baseEntityType, objIds);
    }

    public static String buildRefMessage(BaseDataCheckRefrenceResult baseDataCheckRefrenceResult) {
        // An empty result gives null. Otherwise the message names the referencing entity and, when
        // a field matches, that field's display name; if none matches, the raw column name from
        // the result is used.
        if (ObjectUtils.isEmpty(baseDataCheckRefrenceResult)) {
            return null;
        }
        MainEntityType refMainType =
                EntityMetadataCache.getDataEntityType(baseDataCheckRefrenceResult.getRefenceKey().getRefEntityKey());
        String billName = refMainType.getDisplayName().toString();
        String tableName = baseDataCheckRefrenceResult.getRefenceKey().getRefTable();
        String fieldName = baseDataCheckRefrenceResult.getRefenceKey().getRefCol();

        // All fields of the referencing entity are tried, and the first one matching either as a
        // normal column or as a multi base-data item table wins.
        Iterator relFieldValIt = refMainType.getAllFields().values().iterator();
        while (relFieldValIt.hasNext()) {
            IDataEntityProperty property = (IDataEntityProperty) relFieldValIt.next();
            if (equalsFieldName(property, tableName, fieldName)) {
                fieldName = property.getDisplayName().toString();
                break;
            }
            if (equalsMulBaseDataFieldName(property, tableName, fieldName)) {
                fieldName = property.getDisplayName().toString();
                break;
            }
        }

        return String
                .format(ResManager.loadKDString("“%1$s”的字段“%2$s”引用此数据", "ConfItemUtils_0", "hdtc-hrcc-business"), billName,
                        fieldName);
    }

    private static boolean equalsFieldName(IDataEntityProperty property, String tableName, String fieldName) {
        // Only field properties whose parent has a table alias can match; the column alias
        // comparison is case-insensitive.
        if (property instanceof IFieldHandle && property.getParent() != null && property.getParent()
                .getAlias() != null) {
            if (!StringUtils.equalsIgnoreCase(property.getAlias(), fieldName)) {
                return false;
            }
            String propTableName = property.getParent()
                    .getAlias();
            if (kd.bos.dataentity.utils.StringUtils.isNotBlank(property.getTableGroup())) {
                // A field stored in a table group lives in a split table. Example: parent alias
                // t_a with table group b compares against t_a_b.
                propTableName += "_" + property.getTableGroup();
            }
            return StringUtils.equalsIgnoreCase(propTableName, tableName);
        } else {
            return false;
        }
    }

    private static boolean equalsMulBaseDataFieldName(IDataEntityProperty property, String tableName,
            String fieldName) {
        // Multi base-data selections are stored in their own table named by the item type's alias,
        // with the referenced id in the fbasedataid column. Both comparisons ignore case.
        if (!(property instanceof MulBasedataProp)) {
            return false;
        }

        MulBasedataProp mulBasedataProp = (MulBasedataProp) property;
        if (mulBasedataProp.getItemType() == null || mulBasedataProp.getItemType()
                .getAlias() == null) {
            return false;
        }

        return StringUtils.equalsIgnoreCase(fieldName, "fbasedataid")
                && StringUtils.equalsIgnoreCase(tableName, mulBasedataProp.getItemType()
                .getAlias());
    }

    /**
     * 处理 多基础资料 属性
     */
    private static void handleRelMulF7(String proName, List<FieldBo> relF7FieldBoList, FieldBo fieldBo) {
        /* 获取字段值 */
        Object fieldValueObj = fieldBo.getFieldValue();
        // Gathers the fbasedataid fields from all item rows first, then builds one output FieldBo
        // per gathered field.
        List<RowDataBo> mulBaseRowDataBoList = getRowDataBoList(fieldValueObj);

        List<FieldBo> allMulBaseDataFieldBoList = new ArrayList<>(10);

        for (RowDataBo mulBaseRowDataBo : mulBaseRowDataBoList) {
            /* 多基础资料字段过滤, 返回多基础资料 fbasedataid 字段行 */
            allMulBaseDataFieldBoList.addAll(
                    mulBaseRowDataBo.getFieldBoList()
                            .stream()
                            .filter(bo -> "fbasedataid".equals(bo.getFieldName()))
                            .collect(Collectors.toList())
            );
        }

        for (FieldBo mulBaseFieldBo : allMulBaseDataFieldBoList) {
            Object mulBaseFieldValue = mulBaseFieldBo.getFieldValue();
            List<FieldBo> f7MulBaseBoList = getFieldBoList(mulBaseFieldValue);
            // The new FieldBo is renamed to proName and carries the fbasedataid field's type, so
            // callers can treat each selected item like a single base-data field. Its value is the
            // item's parsed field list.
            FieldBo f7Bo = new FieldBo();

            /* 多基础资料字段封装的 relF7 id 值也需要 获取到 */
            for (FieldBo bo : f7MulBaseBoList) {
                // The relF7 id value is set from the item's id field and stays unset when the item
                // has none.
                if ("id".equals(bo.getFieldName())) {
                    f7Bo.setRelF7IdVal(bo.getFieldValue());
                    break;
                }
            }

            /* 将 多基础资料字段的值 封装到 BO_FIELD 中 */
            f7Bo.setFieldType(mulBaseFieldBo.getFieldType())
                    .setFieldName(proName)
                    .setFieldValue(f7MulBaseBoList);
            relF7FieldBoList.add(f7Bo);
        }
    }

    /**
     * A null value gives an empty list. A JSONArray is parsed through its text into new FieldBo
     * objects, so edits to the result do not reach the original array. Any other value is cast
     * unchecked: a non-list throws ClassCastException here, and a list of other element types
     * fails only when its elements are used.
     */
    public static List<FieldBo> getFieldBoList(Object fieldValue) {
        if (fieldValue == null) {
            return new ArrayList<>(10);
        }
        List<FieldBo> retFieldBoList;
        if (fieldValue instanceof JSONArray) {
            retFieldBoList = JSONArray.parseArray(fieldValue.toString(), FieldBo.class);
        } else {
            retFieldBoList = (List<FieldBo>) fieldValue;
        }
        return retFieldBoList;
    }

    public static void setFieldValByName(List<FieldBo> fieldBoList, String proName, Object val) {
        // An empty list, an empty name or a null value does nothing, so this cannot clear a value
        // to null. Every same-named field in this list is set, but nested entries are not
        // searched.
        if (CollectionUtils.isEmpty(fieldBoList) || StringUtils.isEmpty(proName) || val == null) {
            return;
        }
        for (FieldBo fieldBo : fieldBoList) {
            if (proName.equals(fieldBo.getFieldName())) {
                fieldBo.setFieldValue(val);
            }
        }
    }

    public static Map<String, Object> getSingleF7Map(Object fieldValue) {
        // Flattens a single base-data value into a map from field name to value; a null or empty
        // value gives an empty map.
        Map<String, Object> retMap = new HashMap<>();
        if (fieldValue == null) {
            return retMap;
        }
        List<FieldBo> fieldBoList = getFieldBoList(fieldValue);
        if (CollectionUtils.isEmpty(fieldBoList)) {
            return retMap;
        }
        // A null field value is kept as null; of two fields with the same name the last wins.
        return fieldBoList.stream()
                .collect(HashMap::new, (map, bo) -> map.put(bo.getFieldName(), bo.getFieldValue()), HashMap::putAll);
    }

    public static Object getSingleF7IdVal(Object fieldValue) {
        // Returns null when the value is null, empty or has no id field.
        Map<String, Object> singleF7Map = getSingleF7Map(fieldValue);
        return singleF7Map.get("id");
    }

    /**
     * Uses the same conversion rules as getFieldBoList, but with RowDataBo elements.
     */
    public static List<RowDataBo> getRowDataBoList(Object fieldValue) {
        if (fieldValue == null) {
            return new ArrayList<>(10);
        }
        List<RowDataBo> rowDataBoList;
        if (fieldValue instanceof JSONArray) {
            rowDataBoList = JSONArray.parseArray(fieldValue.toString(), RowDataBo.class);
        } else {
            rowDataBoList = (List<RowDataBo>) fieldValue;
        }
        return rowDataBoList;
    }

    private static void analysisEntryRelF7FieldBo(String proName, FieldBo fieldBo, List<FieldBo> relF7FieldBoList) {

        /* 1. 分录行中 基础资料字段解析, 找出所有的基础资料字段 */
        Object fieldValue = fieldBo.getFieldValue();

        /* 获得分录行 fieldBoList 集合 */
        List<RowDataBo> entryRowDataBoList = getRowDataBoList(fieldValue);

        /* 遍历 entryFboList, 判断是否为基础资料属性, 如果是, 需要提前出来 放到 fbo 中 */
        for (RowDataBo entryRowBo : entryRowDataBoList) {
            for (FieldBo entryFbo : entryRowBo.getFieldBoList()) {
                String entryFboType = entryFbo.getFieldType();

                /* 基础资料字段判断 */
                if (EntityPropertyTypeEnum.BASE_DATA_PROP.getType()
                        .equals(entryFboType) && proName.equals(entryFbo.getFieldName())) {
                    // A single base-data field inside an entry is added as the same FieldBo
                    // object, not a copy.
                    relF7FieldBoList.add(entryFbo);
                    continue;
                }

                /* 多基础资料字段判断 */
                if (EntityPropertyTypeEnum.MUL_BASE_DATA_PROP.getType()
                        .equals(entryFboType) && proName.equals(entryFbo.getFieldName())) {
                    // Unlike a top-level multi base-data field, the raw fbasedataid fields are
                    // added as they are, keeping their own name instead of being renamed to
                    // proName.
                    List<RowDataBo> rowDataBoList = getRowDataBoList(entryFbo.getFieldValue());

                    rowDataBoList.forEach(rowDataBo -> {
                        List<FieldBo> fieldBoList = rowDataBo.getFieldBoList();
                        List<FieldBo> newFieldBoList = fieldBoList.stream()
                                .filter(fBo -> "fbasedataid".equals(fBo.getFieldName()))
                                .collect(Collectors.toList());
                        relF7FieldBoList.addAll(newFieldBoList);
                    });
                    continue;
                }

                /* 子分录判断 */
                if (EntityPropertyTypeEnum.SUB_ENTRY_PROP.getType()
                        .equals(entryFboType)) {
                    // In sub-entry rows, any field with the wanted name is added whatever its
                    // type, and values inside those fields are not expanded further.
                    List<RowDataBo> subRowDataBoList = getRowDataBoList(entryFbo.getFieldValue());

                    subRowDataBoList.forEach(rowDataBo -> {
                        List<FieldBo> fieldBoList = rowDataBo.getFieldBoList();
                        List<FieldBo> newFieldBoList = fieldBoList.stream()
                                .filter(fBo -> proName.equals(fBo.getFieldName()))
                                .collect(Collectors.toList());
                        relF7FieldBoList.addAll(newFieldBoList);
                    });
                }
            }
        }
    }

    /**
     * 判断实体中是否存在 number 字段
     */
    public static boolean entityContainsNumber(MainEntityType dataEntityType) {
        // Only top-level properties are checked, and a property counts only when it has a
        // non-empty alias.
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        IDataEntityProperty numberProp = properties.get("number");
        return Objects.nonNull(numberProp) && StringUtils.isNotEmpty(numberProp.getAlias());
    }

    /**
     * 判断实体中是否存在 指定字段名称
     */
    public static boolean entityContainsProName(MainEntityType dataEntityType, String proName) {
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        IDataEntityProperty prop = properties.get(proName);
        return Objects.nonNull(prop) && StringUtils.isNotEmpty(prop.getAlias());
    }

    /**
     * 判断实体中是否包含所有字段
     */
    public static boolean entityContainsAllProName(MainEntityType dataEntityType, List<String> proNameList) {
        // An empty list gives false. Blank names are skipped, so a list made only of blank names
        // gives true.
        if (CollectionUtils.isEmpty(proNameList)) {
            return false;
        }
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        for (String proName : proNameList) {
            if (StringUtils.isEmpty(proName)) {
                continue;
            }
            IDataEntityProperty prop = properties.get(proName);
            if (Objects.isNull(prop) || StringUtils.isEmpty(prop.getAlias())) {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取fieldBoList中的实体标识值
     *
     * @param isContainNameField 是否包含name
     * @param isContainNumberField 是否包含number
     */
    public static String getEntityDataIde(boolean isContainNameField, boolean isContainNumberField,
            List<FieldBo> fieldBoList) {
        // Picks an identifier in order: the name in the current language when requested, else
        // number when requested, else id. Empty input gives an empty string.
        String entityDataIde = "";
        if (CollectionUtils.isEmpty(fieldBoList)) {
            return entityDataIde;
        }
        // The current request language's enum constant name is matched against the field names
        // inside the multilingual name value.
        String langName = RequestContext.get()
                .getLang()
                .name();
        for (FieldBo fieldBo : fieldBoList) {
            if (isContainNameField && "name".equals(fieldBo.getFieldName())) {

                /* 多语言字段的 fieldName 为语言标识, 此处获取当前语言下 name 字段的值 */
                List<FieldBo> mulLangFieldBoList = getFieldBoList(fieldBo.getFieldValue());

                Optional<FieldBo> boOptional = mulLangFieldBoList.stream()
                        .filter(bo -> langName.equals(bo.getFieldName()))
                        .findAny();
                if (!boOptional.isPresent()) {
                    continue;
                }

                FieldBo localFieldBo = boOptional.get();
                // The value is cast to String, so a non-string value throws here. If several name
                // fields match, the last one wins.
                entityDataIde = (String) localFieldBo.getFieldValue();
            }
        }

        /* 未取到name值且实体中包含number字段, 则使用number作为实体标识 */
        if (StringUtils.isEmpty(entityDataIde) && isContainNumberField) {
            for (FieldBo fieldBo : fieldBoList) {
                if ("number".equals(fieldBo.getFieldName())) {
                    entityDataIde = (String) fieldBo.getFieldValue();
                }
            }
        } else if (StringUtils.isEmpty(entityDataIde)) {
            /* 未取到name值且实体中不包含number字段, 将 ID 作为实体标识 */
            entityDataIde = ConfItemUtils.getFieldValueByPropName(fieldBoList, "id") + "";
        }

        return entityDataIde;
    }
}
