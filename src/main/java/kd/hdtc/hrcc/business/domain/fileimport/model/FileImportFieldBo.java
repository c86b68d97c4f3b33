/*
 * Identifies one field as an entity number plus a field number, kept together with their joined
 * "entity.field" form, a value and a data type. The constructors and buildLongNumber keep the two
 * forms consistent, using a single dot as the separator.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.io.Serializable;

import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.util.StringUtils;

public class FileImportFieldBo implements Serializable {
    private static final long serialVersionUID = 4398123662585020347L;

    private String entityNumber;
    private String filedNumber;
    private String fullFiledNumber;
    private Class<?> dataType;
    private String value;



    public FileImportFieldBo(){}

    /**
     * Concatenation turns a null part into the text "null": ("emp", "name") gives "emp.name",
     * while (null, "name") gives "null.name".
     */
    public FileImportFieldBo(String entityNumber, String filedNumber) {
        this.entityNumber = entityNumber;
        this.filedNumber = filedNumber;
        this.fullFiledNumber = entityNumber+"."+filedNumber;
    }

    public FileImportFieldBo(String fullFiledNumber) {
        this.fullFiledNumber = fullFiledNumber;
        // A null or empty full number is stored as given, leaving both parts null.
        if (StringUtils.isEmpty(fullFiledNumber)) {
            return;
        }
        // Limit 2 splits at the first dot only, so "emp.entry.name" gives entity "emp" and field
        // "entry.name"; a text with no dot throws HDTCBizException.
        String[] infoArr = fullFiledNumber.split("\\.", 2);
        if (infoArr.length < 2) {
            throw new HDTCBizException("entity is error longNumber:"+fullFiledNumber);
        }
        this.entityNumber = infoArr[0];
        this.filedNumber = infoArr[1];
    }



    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getFiledNumber() {
        return filedNumber;
    }

    public void setFiledNumber(String filedNumber) {
        this.filedNumber = filedNumber;
    }

    public String getFullFiledNumber() {
        return fullFiledNumber;
    }

    public void setFullFiledNumber(String fullFiledNumber) {
        this.fullFiledNumber = fullFiledNumber;
    }
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Class<?> getDataType() {
        return dataType;
    }

    public void setDataType(Class<?> dataType) {
        this.dataType = dataType;
    }

    /**
     * Uses the same format as the two-argument constructor. A null entity number makes the
     * StringBuilder constructor throw NullPointerException.
     */
    public static String buildLongNumber(String entityNumber, String fieldNumber) {
        StringBuilder longNumberBuilder = new StringBuilder(entityNumber).append(".").append(fieldNumber);
        return longNumberBuilder.toString();
    }

    interface DataType {
        String TYPE_NUMBER = "NUMBER";
        String TYPE_STRING = "STRING";
    }
}
