/*
 * Computes config group order codes and checks the system-preset flag through the config group
 * entity service. Codes are dot-separated two-digit segments. The next code comes from the single
 * largest matching orderfield found by a descending text sort; its last segment is incremented and
 * zero-padded by getNewOrderNum.
 */
package kd.hdtc.hrcc.business.domain.transfer.configgroup.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.domain.transfer.configgroup.IConfigGroupDomainService;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigGroupEntityService;
import kd.hdtc.hrcc.business.domain.transfer.entity.impl.ConfigGroupEntityServiceImpl;
import kd.hr.hbp.common.util.HRStringUtils;

public class ConfigGroupDomainServiceImpl implements IConfigGroupDomainService {

    private Log log = LogFactory.getLog(ConfigGroupDomainServiceImpl.class);

    /**
     * Each instance creates its own entity service for the config group queries.
     */
    private IConfigGroupEntityService configGroupEntityService = new ConfigGroupEntityServiceImpl();

    @Override
    public String queryMaxConfigGroupOrderField(Long parentId) {
        // 生成规则
        // 子节点的orderfield为父节点的orderfield加上两位序号
        // 举个栗子
        // 根节点orderfield=01 子节点orderfield=01.01 子节点01.01.01
        // 根节点orderfield=02 子节点orderfield=02.01 子节点02.01.01
        // 查出父节点及其子节点中orderfield最大的一条，然后在其最后一段上新增1
        // A null parent asks for a root node: the roots are the orderfields without a dot, and
        // their largest is read as a plain number below; no root at all gives "01".
        QFilter filter = parentId == null ? new QFilter("orderfield", "not like", "%.%")
                : new QFilter("parent", "=", parentId).or(new QFilter("id", "=", parentId));
        // Only the top row is fetched. Because orderfield sorts as text, a parent's own code sorts
        // below its children's: parent 02 with children 02.01 and 02.03 yields 02.03, which gives
        // prefix "02." and the result "02.04".
        DynamicObject[] dynArr = this.configGroupEntityService.query("id,parent.id,number,orderfield", new QFilter[]{filter}, "orderfield desc", 1);
        if (!ObjectUtils.isEmpty(dynArr)) {
            DynamicObject confGroupDyn = dynArr[0];
            long id = confGroupDyn.getLong("id");
            if (parentId != null && parentId == id) {
                // 查到的是父节点本身，说明还没有子节点，则在父节点orderfield后面加上01
                return new StringBuilder().append(confGroupDyn.getString("orderfield")).append(".").append("01").toString();
            }
            String curOrderField = confGroupDyn.getString("orderfield");
            log.info("queryMaxConfigGroupOrderField,parentId={},curOrderField={}", parentId, curOrderField);
            if (HRStringUtils.isNotEmpty(curOrderField)) {
                String[] orderFieldArr = curOrderField.split("\\.");
                if (orderFieldArr.length > 1) {
                    String lastOrderNumStr = orderFieldArr[orderFieldArr.length - 1];
                    String prefixOrderNum = curOrderField.substring(0, curOrderField.lastIndexOf(lastOrderNumStr));
                    int maxOrderNum = Integer.parseInt(lastOrderNumStr) + 1;
                    return prefixOrderNum + getNewOrderNum(maxOrderNum);
                } else {
                    // Root codes have one segment, so "09" becomes 10 and the method returns "10".
                    int maxOrderNum = Integer.parseInt(curOrderField) + 1;
                    return getNewOrderNum(maxOrderNum);
                }
            }
        }
        // Also reached when the top row has an empty orderfield.
        return "01";
    }

    /**
     * Pads values below 10 with one leading zero, so 7 gives "07"; values of 10 and above are used
     * as they are.
     */
    private String getNewOrderNum(int maxOrderNum) {
        return maxOrderNum >= 10 ? ("" + maxOrderNum) : ("0" + maxOrderNum);
    }

    @Override
    public boolean isSysPresetById(Long id) {
        // True only when a row with this id exists and has issyspreset equal to "1".
        QFilter filter = new QFilter("issyspreset", "=", "1");
        filter.and(new QFilter("id", "=", id));
        return this.configGroupEntityService.isExists(filter);
    }
}
