package kd.hdtc.hrcc.business.application.service.transferconf;

import java.text.ParseException;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.hdtc.hrcc.business.common.model.confitem.compare.TransferConfigCompareDataBo;
import kd.hdtc.hrcc.business.common.model.confitem.compare.TransferConfigCompareDataDetailBo;

/**
 * 系统迁移-配置项数据差异明细比较业务接口
 */
public interface ITransferConfigCompareDataApplication {

    /**
     * 系统迁移 - 获取配置项差异数据集合、Tips
     *
     * @param transferConfigCompareDataBos 被比较的配置数据
     * @return java.lang.String
     */
    String getConfigCompareDataByConfigInfo(List<TransferConfigCompareDataBo> transferConfigCompareDataBos);

    /**
     * 获取diff差异数据
     *
     * @param compareDataMap    被比较的配置数据
     * @param targetDataMap     目标配置数据
     * @param targetDataDynType 动态对象类型
     * @param excludeCol        剔除字段
     * @return java.util.List<kd.hdtc.hrcc.business.common.model.confitem.compare.TransferConfigCompareDataDetailBo>
     */
    List<TransferConfigCompareDataDetailBo> getDiffCompareData(Map<String, Object> compareDataMap, Map<String, Object> targetDataMap, IDataEntityType targetDataDynType, String excludeCol) throws ParseException;
}
