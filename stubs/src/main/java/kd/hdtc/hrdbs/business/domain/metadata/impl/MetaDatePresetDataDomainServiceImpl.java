// Stand-in for the base library (kd.hdtc.hrdbs): builds the preset-data script of an entity's rows from its
// metadata and the rows in the host's store. Tables and columns are the aliases of the entity, its entries
// and multi-select basedata fields (a row of those links to its owner by the owner's key column, FPARENTID
// when both key columns have the same name); multi-language texts also go to <table>_L (key column,
// FLOCALEID, text columns), the main column holding the request language's text. A reference is written as
// its id, a boolean as '1'/'0'. Per row: DELETE of the row by its key and of its child rows by their link,
// then INSERT, as kd.bos.sqlscript.PreInsDataScriptBuilder writes scripts:
//   DELETE FROM T_X WHERE FID = 1;
//   INSERT INTO T_X (FID,FNUMBER) VALUES (1,'a');
// The where text may join with AND conditions "<column> = <literal>", "<column> <> <literal>",
// "<column> in (<literal>, ...)" and "<column> not in (...)" on the main table's columns; a literal is a
// number or a quoted text. Anything else throws IllegalArgumentException.
package kd.hdtc.hrdbs.business.domain.metadata.impl;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import kd.hdtc.hrdbs.business.domain.metadata.IMetaDataPresetDataDomainService;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;

public class MetaDatePresetDataDomainServiceImpl implements IMetaDataPresetDataDomainService {

    private static final Pattern CONDITION = Pattern.compile(
            "\\s*(\\w+)\\s*(=|<>|!=|not\\s+in|in)\\s*(.+?)\\s*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    @Override
    public String getPresetDataString(String entityNumber, String where) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        List<Condition> conditions = parse(type, where);
        List<String> deletes = new ArrayList<>();
        List<String> inserts = new ArrayList<>();
        for (DynamicObject row : CommonEntityServiceFactory.getEntityService(entityNumber).query("", null)) {
            if (conditions.stream().allMatch(c -> c.test(row))) {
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
        if (v == null) {
            return "NULL";
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "'1'" : "'0'";
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Number) {
            return v.toString();
        }
        if (v instanceof Date) {
            return "TIMESTAMP '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format((Date) v) + "'";
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }

    // ---- the where text

    private static List<Condition> parse(MainEntityType type, String where) {
        List<Condition> conditions = new ArrayList<>();
        if (where == null || where.trim().isEmpty()) {
            return conditions;
        }
        for (String part : splitOutsideQuotes(where.trim(), "and")) {
            Matcher m = CONDITION.matcher(part);
            if (!m.matches()) {
                throw new IllegalArgumentException("condition not understood: " + part);
            }
            IDataEntityProperty p = mainColumn(type, m.group(1));
            if (p == null) {
                throw new IllegalArgumentException("table " + type.getAlias() + " has no column " + m.group(1));
            }
            String op = m.group(2).toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
            String rest = m.group(3);
            List<String> values = new ArrayList<>();
            if (op.endsWith("in")) {
                if (!rest.startsWith("(") || !rest.endsWith(")")) {
                    throw new IllegalArgumentException("condition not understood: " + part);
                }
                for (String v : splitOutsideQuotes(rest.substring(1, rest.length() - 1), ",")) {
                    values.add(value(v));
                }
            } else {
                values.add(value(rest));
            }
            boolean negate = op.startsWith("not") || "<>".equals(op) || "!=".equals(op);
            conditions.add(new Condition(p, values, negate));
        }
        return conditions;
    }

    private static IDataEntityProperty mainColumn(MainEntityType type, String column) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof EntryProp || p instanceof MulBasedataProp) && p.getAlias() != null
                    && p.getAlias().equalsIgnoreCase(column)) {
                return p;
            }
        }
        return null;
    }

    /** The parts of text between separators (a word is matched as a whole word) outside quoted texts. */
    private static List<String> splitOutsideQuotes(String text, String separator) {
        List<String> parts = new ArrayList<>();
        boolean word = Character.isLetter(separator.charAt(0));
        boolean quoted = false;
        int depth = 0;
        int from = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && text.regionMatches(true, i, separator, 0, separator.length())
                    && (!word || (i > 0 && Character.isWhitespace(text.charAt(i - 1))
                    && i + separator.length() < text.length() && Character.isWhitespace(text.charAt(i + separator.length()))))) {
                parts.add(text.substring(from, i).trim());
                from = i + separator.length();
                i = from - 1;
            }
        }
        parts.add(text.substring(from).trim());
        return parts;
    }

    /** A literal as the text it stands for; a number in its plain form. */
    private static String value(String literal) {
        String v = literal.trim();
        if (v.length() >= 2 && v.startsWith("'") && v.endsWith("'")) {
            return v.substring(1, v.length() - 1).replace("''", "'");
        }
        try {
            return normal(new BigDecimal(v));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("literal not understood: " + literal);
        }
    }

    private static String normal(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Number) {
            BigDecimal d = new BigDecimal(v.toString()).stripTrailingZeros();
            return d.scale() < 0 ? d.setScale(0).toPlainString() : d.toPlainString();
        }
        return v == null ? null : v.toString();
    }

    private static final class Condition {
        private final IDataEntityProperty property;
        private final List<String> values;
        private final boolean negate;

        Condition(IDataEntityProperty property, List<String> values, boolean negate) {
            this.property = property;
            this.values = values;
            this.negate = negate;
        }

        boolean test(DynamicObject row) {
            Object v = property instanceof BasedataProp || property instanceof ItemClassProp
                    ? row.getRefId(property.getName()) : row.get(property.getName());
            if (v instanceof ILocaleString) {
                v = ((ILocaleString) v).getLocaleValue();
            }
            String s = normal(v);
            return s != null && values.contains(s) != negate;
        }
    }
}
