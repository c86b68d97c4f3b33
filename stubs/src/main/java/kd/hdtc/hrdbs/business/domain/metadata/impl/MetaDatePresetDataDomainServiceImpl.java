// Stand-in for the base library (kd.hdtc.hrdbs): builds the preset-data script of an entity's rows from its
// metadata and the rows in the host's store. Tables and columns are the aliases of the entity, its entries
// and multi-select basedata fields (a row of those links to its owner by the owner's key column, FPARENTID
// when both key columns have the same name); multi-language texts also go to <table>_L (key column,
// FLOCALEID, text columns), the main column holding the request language's text. A reference is written as
// its id, a boolean as '1'/'0'. Per row: DELETE of the row by its key and of its child rows by their link,
// then INSERT, as kd.bos.sqlscript.PreInsDataScriptBuilder writes scripts:
//   DELETE FROM T_X WHERE FID = 1;
//   INSERT INTO T_X (FID,FNUMBER) VALUES (1,'a');
// The where text is the one its caller writes, "fid in (<id>, ...)": the rows of those ids.
package kd.hdtc.hrdbs.business.domain.metadata.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.sqlscript.PreInsDataScriptBuilder;
import kd.hdtc.hrdbs.business.domain.metadata.IMetaDataPresetDataDomainService;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;

public class MetaDatePresetDataDomainServiceImpl implements IMetaDataPresetDataDomainService {

    @Override
    public String getPresetDataString(String entityNumber, String where) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        Set<String> ids = ids(where);
        List<String> deletes = new ArrayList<>();
        List<String> inserts = new ArrayList<>();
        for (DynamicObject row : CommonEntityServiceFactory.getEntityService(entityNumber).query("", null)) {
            if (ids.contains(String.valueOf(row.getPkValue()))) {
                deletes.add("DELETE FROM " + table(type) + " WHERE " + column(type.getPrimaryKey()) + " = " + literal(row.getPkValue()) + ";");
                write(type, row, null, deletes, inserts);
            }
        }
        List<String> lines = new ArrayList<>(deletes);
        lines.addAll(inserts);
        return String.join("\r\n", lines);
    }

    /** The INSERT of the row and the DELETE + INSERT of its multi-language, entry and multi-select rows. */
    private static void write(DynamicObjectType type, DynamicObject row, String[] link, List<String> deletes, List<String> inserts) {
        String key = column(type.getPrimaryKey());
        Object pk = row.getPkValue();
        Map<String, String> values = new LinkedHashMap<>();
        values.put(key, literal(pk));
        if (link != null) {
            values.put(link[0], link[1]);
        }
        Map<String, ILocaleString> texts = new LinkedHashMap<>();
        List<IDataEntityProperty> children = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p == type.getPrimaryKey()) {
                continue;
            }
            if (p instanceof EntryProp || p instanceof MulBasedataProp) {
                children.add(p);
                continue;
            }
            if (p.getAlias() == null || p.getAlias().isEmpty()) {
                continue;
            }
            Object v;
            if (p instanceof BasedataProp || p instanceof ItemClassProp) {
                v = row.getRefId(p.getName());
            } else {
                v = row.get(p.getName());
            }
            if (p instanceof MuliLangTextProp && v instanceof ILocaleString) {
                texts.put(column(p), (ILocaleString) v);
                v = ((ILocaleString) v).getLocaleValue();
            }
            values.put(column(p), literal(v));
        }
        inserts.add(insert(table(type), values));
        if (!texts.isEmpty()) {
            String textTable = table(type) + "_L";
            deletes.add("DELETE FROM " + textTable + " WHERE " + key + " = " + literal(pk) + ";");
            Set<String> langs = new LinkedHashSet<>();
            texts.values().forEach(t -> langs.addAll(t.keySet()));
            for (String lang : langs) {
                Map<String, String> textValues = new LinkedHashMap<>();
                textValues.put(key, literal(pk));
                textValues.put("FLOCALEID", literal(lang));
                texts.forEach((column, text) -> textValues.put(column, literal(text.get(lang))));
                inserts.add(insert(textTable, textValues));
            }
        }
        for (IDataEntityProperty p : children) {
            DynamicObjectType itemType = p instanceof EntryProp ? ((EntryProp) p).getItemType() : ((MulBasedataProp) p).getItemType();
            if (itemType.getAlias() == null || itemType.getAlias().isEmpty()) {
                continue;
            }
            String linkColumn = key.equals(column(itemType.getPrimaryKey())) ? "FPARENTID" : key;
            deletes.add("DELETE FROM " + table(itemType) + " WHERE " + linkColumn + " = " + literal(pk) + ";");
            for (DynamicObject child : (DynamicObjectCollection) row.get(p.getName())) {
                write(itemType, child, new String[]{linkColumn, literal(pk)}, deletes, inserts);
            }
        }
    }

    private static String insert(String table, Map<String, String> values) {
        return "INSERT INTO " + table + " (" + String.join(",", values.keySet()) + ") VALUES ("
                + String.join(",", values.values()) + ");";
    }

    private static String table(DynamicObjectType type) {
        return type.getAlias().toUpperCase(Locale.ROOT);
    }

    private static String column(IDataEntityProperty p) {
        return p.getAlias().toUpperCase(Locale.ROOT);
    }

    private static String literal(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v ? "'1'" : "'0'";
        }
        return PreInsDataScriptBuilder.literal(v);
    }

    /** The ids in the where text "fid in (<id>, ...)". */
    private static Set<String> ids(String where) {
        Set<String> ids = new LinkedHashSet<>();
        for (String id : where.substring(where.indexOf('(') + 1, where.lastIndexOf(')')).split(",")) {
            ids.add(id.trim());
        }
        return ids;
    }
}
