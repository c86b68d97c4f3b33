/*
 * Holds the rows of an entity that is linked to configuration items, and ties each row back to the
 * index of its item. handleStructLongId gives each row a struct long id made of the parent id,
 * "!", then the row's own pkId. The parent id is found by matching field values against the first
 * param's filter-value-to-source-id map. setRowDataIdx then reads the text before "!" back out of
 * that id, so it depends on handleStructLongId having run first.
 */
package kd.hdtc.hrcc.business.common.model.confitem.entitydata;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrcc.business.common.utils.confItem.ConfItemUtils;
import kd.hdtc.hrcc.business.domain.transfer.configitem.model.TransferDataParamBo;
import kd.hdtc.hrcc.common.enums.EntityPropertyTypeEnum;
import kd.hdtc.hrdbs.common.util.ObjectUtils;

public class RelEntityBo extends EntityBo {
    private static final Log LOG = LogFactory.getLog(RelEntityBo.class);
    private static final long serialVersionUID = 7309712507009277610L;

    /**
     * 配置项实体编号
     */
    private String confItemEntityNumber;

    public RelEntityBo() {
    }

    /**
     * Passes all three arguments to EntityBo unchanged; confItemEntityNumber stays null until it
     * is set.
     */
    public RelEntityBo(String entityNumber, String parentEntity, Boolean isNeedAllHis) {
        super(entityNumber, parentEntity, isNeedAllHis);
    }

    /**
     *  根据关联实体的业务主键-配置项主键id，获取配置项主键id的序号
     */
    @Override
    public void setRowDataIdx(List<TransferDataParamBo> transferDataParamBoList) {
        List<RowDataBo> rowDataBoList = this.getRowDataBoList();
        // Only the first element is read; an empty list throws IndexOutOfBoundsException.
        TransferDataParamBo transferDataParamBo = transferDataParamBoList.get(0);
        Map<Object, Integer> mainBoIdVsIdxMap = transferDataParamBo.getMainBoIdVsIdxMap();
        // 循环设置
        for (RowDataBo rowDataBo : rowDataBoList) {
            // 获取结构长id
            String structLongId = rowDataBo.getStructLongId();
            // 配置项id从结构长id中获取
            String confItemId = structLongId.split("!")[0];
            // Every row must already have a struct long id, or the split throws. The lookup key is
            // the text before the first "!", as a String, as MainEntityBo keys it.
            Integer confItemIdx = mainBoIdVsIdxMap.get(confItemId);
            // 设置序号
            rowDataBo.setIndex(confItemIdx);
        }
    }

    /**
     * 处理子实体的结构长id<br>
     * 通过字段名，匹配对应的parentId，找到配置项id <br>
     *
     * @param transferDataParamBoList
     */
    @Override
    protected void handleStructLongId(List<TransferDataParamBo> transferDataParamBoList) {
        TransferDataParamBo transferDataParamBo = transferDataParamBoList.get(0);
        // 从组装的映射中获取新旧id映射
        Map<Object, Object> filterValVsSourceIdMap = transferDataParamBo.getFilterValVsSourceIdMap();
        // 从入参的配置中获取字段名
        String fieldKey = transferDataParamBo.getFieldKey();
        List<RowDataBo> rowDataBoList = this.getRowDataBoList();
        String fieldKeyType = transferDataParamBo.getFieldKeyType();
        // 遍历需要对结构长id的处理的list
        rowDataBoList.forEach(rowDataBo -> {
            List<FieldBo> fieldBoList = rowDataBo.getFieldBoList();
            Object parentIdObj;
            String structLongId = null; // 新的结构长id可以为空
            //历史数据时从boId属性中获取
            Object boId = null;
            // In history mode the row's boId is kept as a second lookup key, for rows whose field
            // values are not in the map.
            if (getHisMod()) {
                boId = rowDataBo.getBoId();
            }
            for (FieldBo fieldBo : fieldBoList) {
                Object fieldValue = fieldBo.getFieldValue();
                parentIdObj = filterValVsSourceIdMap.get(fieldValue);
                //历史数据时，用boId再取一下
                if (ObjectUtils.isEmpty(parentIdObj) && getHisMod()) {
                    parentIdObj = filterValVsSourceIdMap.get(boId);
                }
                // 如果字段有查询条件，取查询条件对应的id
                if (fieldKey.equals(fieldBo.getFieldName()) && EntityPropertyTypeEnum.BASE_DATA_PROP.getType()
                    .equals(fieldKeyType)) {
                    // 基础自定数据，需要取 子字段属性列表中的第一个元素fid
                    List<FieldBo> f7FieldBoList = ConfItemUtils.getFieldBoList(fieldValue);
                    // For a base-data key field, this lookup replaces any earlier one, including
                    // the boId fallback, and is keyed on the first sub-field's value; an empty
                    // sub-field list throws here.
                    parentIdObj = filterValVsSourceIdMap.get(f7FieldBoList.get(0).getFieldValue());
                    if (parentIdObj == null) {
                        // No match moves on to the next field, so a later field can still supply
                        // the parent id.
                        continue;
                    }
                    // Example: the map holds A01 -> 1001, the first sub-field value is A01 and
                    // pkId is 55, so the id becomes "1001!55".
                    structLongId = parentIdObj + "!"
                        + rowDataBo.getPkId();
                    break;
                }
                // Other fields set the id only when the field is the key field and a parent id was
                // found, directly or through boId.
                if (!(fieldKey.equals(fieldBo.getFieldName()) && parentIdObj != null)) {
                    continue;
                }
                structLongId =
                    parentIdObj + "!" + rowDataBo.getPkId();
                break;

            }
            // A row where no field matched gets null, replacing any struct long id it had before.
            rowDataBo.setStructLongId(structLongId);

        });
    }

    public String getConfItemEntityNumber() {
        return confItemEntityNumber;
    }

    public void setConfItemEntityNumber(String confItemEntityNumber) {
        this.confItemEntityNumber = confItemEntityNumber;
    }
}
