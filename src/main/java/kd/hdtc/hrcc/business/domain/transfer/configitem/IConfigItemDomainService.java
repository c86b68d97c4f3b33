package kd.hdtc.hrcc.business.domain.transfer.configitem;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.HrConfItemDataBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.MainEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RowDataBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.PackSchemePresetParamBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.PresetConfItemParamBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.PresetConfTreeParamBo;
import kd.hdtc.hrcc.business.domain.transfer.configitem.model.TransferDataParamBo;

/**
 * Domain operations on configuration items, configuration groups (the config tree) and pack
 * schemes. Batch sync, preset and delete calls report their outcome in a JSONObject rather than a
 * typed result.
 */
public interface IConfigItemDomainService {

    /**
     * As an interface field this is implicitly public static final, so one QFilter instance is
     * shared by every implementation and caller, and any state change on it is seen by all of
     * them. It matches rows whose "enable" field equals the string "1".
     */
    QFilter ENABLE_FILTER = new QFilter("enable", "=", "1");

    /**
     * 删除配置项及此相关的数据
     *
     * @param needDelConfItemIdList 要删除的配置项id
     */
    void batchDelConfigItem(Set<Long> needDelConfItemIdList);

    /**
     * 删除ricc相关的配置项
     *
     * @param idSet 要删除的配置项id
     * @return 结果
     */
    JSONObject batchDelRiccConfigItem(Set<Long> idSet);

    /**
     * 获取系统预置的配置项信息
     *
     * @return 系统预置配置项信息
     */
    DynamicObject[] getSysPresetConfigItemInfo(Set<Long> idSet);

    /**
     * 同步配置组目录
     *
     * @param pkId            要同步的配置组ID，为空或0时同步全部
     * @param isSyncSysPreset 是否同步系统预置的配置组
     * @return 同步结果
     */
    JSONObject syncConfigTree(Long pkId, boolean isSyncSysPreset);

    /**
     * ricc预置配置组
     *
     * @param presetConfTreeParamBoList 预置的配置组
     * @return 结果
     */
    JSONObject syncPresetConfigTree(List<PresetConfTreeParamBo> presetConfTreeParamBoList);

    /**
     * 同步配置项
     *
     * @param pkIdList        要同步的配置项ID集合
     * @param isSyncSysPreset 是否同步系统预置的配置项
     * @return 同步结果
     */
    JSONObject syncConfigItem(List<Long> pkIdList, boolean isSyncSysPreset);

    /**
     * 预置配置项
     *
     * @param presetConfItemParamBoList 预置的配置项
     * @return 结果
     */
    JSONObject syncPresetConfigItem(List<PresetConfItemParamBo> presetConfItemParamBoList);

    /**
     * 加载字段关联实体分录数据
     *
     * @param relEntityEntryData 关联实体分录数据
     * @param confItemId         配置项id
     */
    void loadRelEntityEntry(DynamicObjectCollection relEntityEntryData, long confItemId);

    /**
     * 根据配置项number查询已启用的配置项信息
     * <h1>调用此方法请注意性能问题，此方法没有考虑配置组是否有效或是否重复的情况！！！</h1>
     *
     * @param confItemNumbers 要查询的配置项number
     * @return 配置项数据
     */
    DynamicObject[] getEnableConfigItemByNumbers(Set<String> confItemNumbers);

    /**
     * 获取数据库中的配置项编码
     *
     * @return 配置项编码set
     */
    Set<String> getConfigItemNumber();

    /**
     * 根据配置项number查询已有的配置项信息
     * <h1>调用此方法请注意性能问题，此方法没有考虑配置组是否有效或是否重复的情况！！！</h1>
     *
     * @param confItemNumberSet 要查询的配置项number
     * @return 返回此编码相关的配置项信息表集合
     */
    DynamicObject[] getConfigItemInfoByConfigItemNumbers(Set<String> confItemNumberSet);

    /**
     * 批量保存配置项
     *
     * @param confItemData 配置项数据
     * @return 保存成功的配置项id列表
     */
    List<Long> batchSaveConfigItem(DynamicObject confItemData);

    /**
     * 保存配置项
     *
     * @param confItemData 配置项数据
     */
    void saveConfigItem(DynamicObject confItemData);

    /**
     * 保存配置项（没有主动引入事务）
     *
     * @param confItemData 配置项数据数组
     */
    void saveConfigItemNotOp(DynamicObject[] confItemData);

    /**
     * 删除配置项以及相关的归集关系
     *
     * @param needDelConfItemIdList 要删除的配置项id
     */
    void delConfItemAndRelCof(List<Long> needDelConfItemIdList);

    /**
     * 处理业务实体变化/新增的配置项相关关联实体
     *
     * @param bosEntityNumber 业务实体
     * @param confItem        配置项数据
     * @param changeType      配置项的变化类型 0：新增的；1：变化的;2:向配置项中新增关联实体分录
     * @return 处理的关联实体
     */
    DynamicObjectCollection handleRelConfigItem(String bosEntityNumber, DynamicObject confItem, int changeType);

    /**
     * 获取某个配置项的数据，此方法默认配置项内部关联实体仅支持基础资料，不支持单据
     *
     * @param transferDataParam 查询配置项数据的参数
     * @param metaDataBoList    配置项基础资料集合
     * @return 获取到的数据
     */
    List<MainEntityBo> getConfItemData(TransferDataParamBo transferDataParam, List<MainEntityBo> metaDataBoList);

    /**
     * 获取配置项自身的数据。需要注意的是，此方法使用前请保证配置项数据是合法的。例如字段属性为已删除，
     * 配置项是关联实体是字段却在字段关联关系中没找到的。
     *
     * @param confItems 配置项
     * @return 配置项的数据
     */
    List<HrConfItemDataBo> getHrConfItemItselfData(List<String> confItems);

    /**
     * 通过实体编码从基础资料实体或单据实体的缓存map中获取实体对象。
     *
     * @param bosEntityNumber 业务对象编码
     * @return 业务对象
     */
    DynamicObject getBosEntityObjectByNumber(String bosEntityNumber);

    /**
     * 根据输入值计算最终返回的回写关联实体
     *
     * @param inputList 输入的关联实体
     * @return 输入的最终回写的关联实体，主要是相同的关联实体需要去重
     */
    ILocaleString getWriteBackRelEntity(List<Map<String, Object>> inputList);

    /**
     * 组装一个配置项的返回的信息
     *
     * @param inputList 输入的配置项信息
     * @return 配置项
     */
    List<Map<String, Object>> assembleReturnInfo(DynamicObjectCollection inputList);

    /**
     * 获取当前的配置项的层级信息
     *
     * @param pid       当前节点的父节点id
     * @param treeEntry 关联关系树的所有节点
     * @param layer     当前层级
     * @return 配置项的层级信息
     */
    int getCurrentLayer(Long pid, DynamicObjectCollection treeEntry, int layer);

    /**
     * 获取弹框提示信息，用于存在配置项在配置组中已存在，新增无权限，请或存在配置项存在无效字段是获取弹框提示信息
     *
     * @param treeEntry 关联关系树的所有节点
     * @return 提示的字符串
     */
    String getRelEntityRequireMsgTip(DynamicObjectCollection treeEntry);

    /**
     * 处理导入数据的配置项信息
     *
     * @param exportUrl 导入数据包的路径
     * @return 返回处理成功和失败的结果
     */
    Map<String, Object> handleConfItemImportData(String exportUrl);

    /**
     * 获取所有的配置项，包含禁用、无效的对象
     *
     * @param confItemEntityNumberSet 配置项实体编码集合
     * @return key: 配置项实体编码  value:confItemIds
     */
    Map<String, Set<Long>> getAllConfItemIdList(Set<String> confItemEntityNumberSet);

    /**
     * 根据基础数据实体的number，获取此归集方案中此实体的信息。如果配置组无效不获取此配置组下的所有配置项
     *
     * @param selectFields   查询的字段
     * @param filterValSet   过滤字段的值
     * @param entityNumber   要查询的实体编码
     * @param filterProperty 过滤字段
     * @return 此实体在此方案的信息
     */
    List<DynamicObject> getEnableConfItemInfoByEntityNumbers(String selectFields, Set<String> filterValSet, String entityNumber, String filterProperty);

    /**
     * 根据基础数据实体的number，获取此归集方案中此实体的信息。如果配置组无效也获取此配置组下的所有配置项
     *
     * @param selectFields   查询的字段
     * @param filterValSet   过滤字段的值
     * @param entityNumber   要查询的实体编码
     * @param filterProperty 过滤字段
     * @return 此实体在此方案的信息
     */
    List<DynamicObject> getAllConfItemInfoByEntityNumbers(String selectFields, Set<String> filterValSet, String entityNumber, String filterProperty);

    /**
     * 根据父fid查询子分录数据
     *
     * @param fieldIds   字段fid
     * @param entityType 实体类型
     * @return 查询出来的子数据
     */
    DynamicObjectCollection getChildrenDynamicObject(Object[] fieldIds, BasedataEntityType entityType);

    /**
     * 删除系统预置的配置组（没有任何配置项）
     *
     * @param deleteGroupIds 要删除的配置组id
     * @return 删除配置组的结果
     */
    JSONObject delSysConfigTrees(List<Long> deleteGroupIds);

    /**
     * 生成删除系统预置的弹框信息
     *
     * @param delDataMap             要删除的配置组
     * @param curOperationResult     删除操作的结果
     * @param operateName            操作名称
     * @param syncDelSysGroupFailMap 同步删除失败的配置组
     * @return FormShowParameter
     */
    FormShowParameter getDelConfGroupFormShowParameter(Map<Long, Object> delDataMap, OperationResult curOperationResult, String operateName, Map<Long, Object> syncDelSysGroupFailMap);

    /**
     * 获取字段是key的配置项
     *
     * @param entityRowBoList 实体的行数据
     * @param keyFieldSet     业务主键字段
     * @return Map<key, List < 配置项number>>
     */
    @Deprecated
    Map<String, List<Object>> getKeyFieldFilterValueMap(List<RowDataBo> entityRowBoList, Set<String> keyFieldSet);

    /**
     * 查询最大的序号
     *
     * @param confItemData 配置项数据
     * @return 返回最大的序号
     */
    int queryMaxConfigItemOrderField(DynamicObject confItemData);

    /**
     * 查询扩展的配置项编码
     *
     * @param confItemData 配置项数据
     * @return 新配置项编码
     */
    String queryNewConfigItemOrderField(DynamicObject confItemData);


    /**
     * 查询扩展的配置项编码
     *
     * @return 新配置项编码
     */
    int queryExtendConfigNumber();

    /**
     * 查询预置的配置项编码数量
     *
     * @return 已经预置的配置项数量
     */
    int queryPresetConfigNumber();

    /**
     * ricc预置 已分包预置配置项
     * @param packSchemePresetParamBos 入参
     * @return 结果
     */
    JSONObject presetRiccConfItemPackScheme(List<PackSchemePresetParamBo> packSchemePresetParamBos);
}
