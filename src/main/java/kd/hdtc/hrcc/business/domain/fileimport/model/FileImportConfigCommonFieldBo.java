/*
 * Carries the number, name and owning entity of one display column as plain strings, with no logic
 * of its own.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so serialization uses one computed from the class shape, which
 * changes whenever a field is added.
 */
public class FileImportConfigCommonFieldBo implements Serializable {
    private String showColNumber;
    private String showColName;
    private String showColEntity;

    public String getShowColNumber() {
        return showColNumber;
    }

    public void setShowColNumber(String showColNumber) {
        this.showColNumber = showColNumber;
    }

    public String getShowColName() {
        return showColName;
    }

    public void setShowColName(String showColName) {
        this.showColName = showColName;
    }

    public String getShowColEntity() {
        return showColEntity;
    }

    public void setShowColEntity(String showColEntity) {
        this.showColEntity = showColEntity;
    }
}
