/*
 * Represents one node in a chain of entity relations, where each node links to its parent, and
 * flattens such a chain into a list. buildEntityRelList starts at a leaf and follows parent links
 * upward through the private recursive helper. It then reverses the collected nodes so the list
 * runs from the topmost ancestor down to the starting node.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileImportConfigEntityRelTreeBo implements Serializable {
    private String id;
    private String entityNumber;
    private String fieldNumber;
    private String logicalRel;
    private String relFieldNumber;
    private String fieldType;
    private FileImportConfigEntityRelTreeBo parent;
    /**
     * Only a stored flag: the traversal below never reads it and stops solely when a parent is
     * null.
     */
    private boolean isRoot;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public String getLogicalRel() {
        return logicalRel;
    }

    public void setLogicalRel(String logicalRel) {
        this.logicalRel = logicalRel;
    }

    public String getRelFieldNumber() {
        return relFieldNumber;
    }

    public void setRelFieldNumber(String relFieldNumber) {
        this.relFieldNumber = relFieldNumber;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public FileImportConfigEntityRelTreeBo getParent() {
        return parent;
    }

    public void setParent(FileImportConfigEntityRelTreeBo parent) {
        this.parent = parent;
    }

    public boolean isRoot() {
        return isRoot;
    }

    public void setRoot(boolean root) {
        isRoot = root;
    }


    /**
     * Returns null, not an empty list, for a null node. Example: with C whose parent is B whose
     * parent is A, the helper collects [C, B, A] and the reverse yields [A, B, C].
     */
    public static List<FileImportConfigEntityRelTreeBo> buildEntityRelList(FileImportConfigEntityRelTreeBo bo) {
        if (bo == null) {
            return null;
        }
        List<FileImportConfigEntityRelTreeBo> boList = new ArrayList<>(10);

        buildEntityRelList(boList, bo);
        //逆推的数据倒序
        Collections.reverse(boList);
        return boList;
    }

    /**
     * Recurses once per ancestor, so the parent links must end in a null; a cycle would recurse
     * until the stack overflows.
     */
    private static void buildEntityRelList(List<FileImportConfigEntityRelTreeBo> boList, FileImportConfigEntityRelTreeBo bo) {
        if (bo == null) {
            return;
        }
        boList.add(bo);
        FileImportConfigEntityRelTreeBo parent = bo.getParent();
        if (parent != null) {
            buildEntityRelList(boList, parent);
        }
    }
}
