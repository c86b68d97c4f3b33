// Stand-in for the host platform (kd.bos): a date-time field; text in yyyy-MM-dd[ HH:mm:ss] and epoch millis are read as dates.
package kd.bos.entity.property;

import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateTimeProp extends DynamicProperty implements IFieldHandle {

    @Override
    public Class<?> getPropertyType() {
        return Date.class;
    }

    @Override
    public int getDbType() {
        return Types.TIMESTAMP;
    }

    @Override
    public Object convert(Object value) {
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            if (s.isEmpty()) {
                return null;
            }
            try {
                return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
            } catch (ParseException e) {
                throw new IllegalArgumentException("not a date: " + s, e);
            }
        }
        return value;
    }
}
