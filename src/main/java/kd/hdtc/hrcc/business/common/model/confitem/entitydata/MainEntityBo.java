/*
 * Extends the base entity model for a main entity. It matches rows to requested ids, splits
 * related F7 base-data entities into HR and system configuration items, and detects tree entities.
 * setRowDataIdx numbers rows by their position in the first TransferDataParamBo's id list and
 * records each index in that param's map. analysisOtherBiz drops blacklisted entities, classifies
 * the rest through two configuration item queries, appends the results to the two lists, and then
 * marks parent fields where an F7 points back at the entity itself.
 */
package kd.hdtc.hrcc.business.common.model.confitem.entitydata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.domain.transfer.configitem.model.TransferDataParamBo;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;

/**
 * @description 主实体Bo
 */
public class MainEntityBo extends EntityBo {

    private static final Log LOG = LogFactory.getLog(MainEntityBo.class);

    private static final long serialVersionUID = -3805373480933122450L;

    private List<RelEntityBo> relEntityBoList = new ArrayList<>(10);
    
    private List<String> hrConfItemEntityNumList = new ArrayList<>(10);

    private List<String> sysConfItemEntityNumList = new ArrayList<>(10);

    private List<SysConfItemBo> sysConfItemBoList = new ArrayList<>(10);

    private Set<String> confItemRelF7IsRelEntityNumSet = new HashSet<>(16);

    private final Map<String, Set<String>> sourceFieldNumVsRelEntityNumMap = new HashMap<>(16);

    /**
     * 配置项微服务参数，默认为null
     */
    private String confItemMicroserviceParams;

    public MainEntityBo() {
    }

    public MainEntityBo(String entityNumber, String parentEntity,
                        Boolean isNeedAllHis) {
            super(entityNumber, parentEntity, isNeedAllHis);
    }

    @Override
    public void setRowDataIdx(List<TransferDataParamBo> transferDataParamBoList) {
        
        List<RowDataBo> rowDataBoList = this.getRowDataBoList();
        // Only the first param object is used, so the list must hold at least one element or
        // get(0) throws.
        TransferDataParamBo transferDataParamBo = transferDataParamBoList.get(0);
        List<Object> fieldValueList = transferDataParamBo.getFieldValueList();
        boolean isHisMod = this.getHisMod();
        Map<Object, Integer> mainBoIdVsIdxMap = transferDataParamBo.getMainBoIdVsIdxMap();
        // Indexes are 1-based positions in the id list: for ids [101, null, 205], a row with pkId
        // 205 gets index 3, and position 2 is skipped but still counted.
        for (int i = 0; i < fieldValueList.size(); i++) {
            Object idValueObj = fieldValueList.get(i);
            if (ObjectUtils.isEmpty(idValueObj)) {
                continue;
            }
            
            // Every row is checked against every id, so a row matching several ids keeps the index
            // of the last one.
            for (RowDataBo rowDataBo : rowDataBoList) {
                //全息分录，需要将历史数据也赋值index
                if (isHisMod && idValueObj.toString().equals(rowDataBo.getBoId().toString())) {
                    rowDataBo.setIndex(i + 1);
                } else if (idValueObj.toString().equals(rowDataBo.getPkId().toString())) {
                    rowDataBo.setIndex(i + 1);
                }

                // Runs for every row on every pass, matched or not, so the map ends with each
                // row's final index keyed by the pkId as text.
                mainBoIdVsIdxMap.put(String.valueOf(rowDataBo.getPkId()),rowDataBo.getIndex());
            }
            
        }
    }

    @Override
    public void analysisOtherBiz(TransferDataParamBo transferDataParamBo) {

        Set<String> allRelBaseDataEntityNumSet = new HashSet<>(16);
        Map<String, String> relF7ProVsF7EntityNumMap = this.getRelF7ProVsF7EntityNumMap();
        // A null or empty relation map ends the method early, so neither the configuration item
        // lists nor the tree fields change.
        if (CollectionUtils.isEmpty(relF7ProVsF7EntityNumMap)) {
            return;
        }
        LOG.info("ConfigItemDomainServiceImpl.getConfItemData,baseEntityFieldMap={}", relF7ProVsF7EntityNumMap);
        // The blacklist must be non-null; its entity numbers are left out of classification but
        // not out of the tree analysis, which uses the unfiltered map.
        Set<String> baseEntityBlackList = transferDataParamBo.getBaseEntityBlackList();
        relF7ProVsF7EntityNumMap.values().forEach(entityNum -> {
            if (!baseEntityBlackList.contains(entityNum)) {
                allRelBaseDataEntityNumSet.add(entityNum);
            }
        });
        
        // Passed as a copy because getHrAndSysConfItemEntityNumSet overwrites it with the system
        // configuration item numbers it finds.
        Set<String> sysRelBaseDataEntityNumSet = new HashSet<>(allRelBaseDataEntityNumSet);
        Set<String> hrAndSysConfItemEntityNumSet = this.getHrAndSysConfItemEntityNumSet(allRelBaseDataEntityNumSet, sysRelBaseDataEntityNumSet);
        // Results are appended, so entries from an earlier call stay and a repeated call can add
        // duplicates.
        this.sysConfItemEntityNumList.addAll(sysRelBaseDataEntityNumSet);
        this.hrConfItemEntityNumList.addAll(hrAndSysConfItemEntityNumSet);


        treeEntityAnalysis(transferDataParamBo,relF7ProVsF7EntityNumMap);
    }

    /**
     * 树实体父属性f7实体 == 当前实体编码 ：属于树实体
     */
    private void treeEntityAnalysis(TransferDataParamBo transferDataParamBo,Map<String, String> relF7ProVsF7EntityNumMap) {

        String entityNumber = transferDataParamBo.getEntityNumber();

        for (Map.Entry<String, String> relF7Entry : relF7ProVsF7EntityNumMap.entrySet()) {

            // Each F7 property whose target is the entity itself is added as a parent field;
            // several can match, and the tree flag is only ever set to true here.
            if (entityNumber.equals(relF7Entry.getValue())) {
                this.getParentFieldSet().add(relF7Entry.getKey());
                this.setTreeEntity(true);
            }
        }
    }

    /**
     * 查询关联基础资料中，是否属于配置项，并把配置项分类（核心人力主数据，系统内配置项）
     */
    public Set<String> getHrAndSysConfItemEntityNumSet(Set<String> allRelBaseDataEntityNumSet, Set<String> sysRelBaseDataEntityNumSet) {
        Set<String> hrRelBaseDataEntityNumSet = new HashSet<>(16);
        // Empty input or a null output set returns an empty HR set and leaves the output set as it
        // was.
        if (CollectionUtils.isEmpty(allRelBaseDataEntityNumSet) || sysRelBaseDataEntityNumSet == null) {
            return hrRelBaseDataEntityNumSet;
        }

        // Looks up hrcc_configitems by number among all related entities; the matches, other than
        // this entity's own number, form the HR set.
        List<DynamicObject> confItemDynList = this.getEnableConfItemInfoByEntityNumbers("number", allRelBaseDataEntityNumSet, "hrcc_configitems", "number");
        String confItemNumber = this.getEntityNumber();
        if (CollectionUtils.isNotEmpty(confItemDynList)) {
            hrRelBaseDataEntityNumSet.addAll(confItemDynList.stream()
                    .filter(dyn -> !confItemNumber.equals(dyn.getString("number")))
                    .map(dyn -> dyn.getString("number")).collect(Collectors.toSet()));
        }
        // Candidates for system items are all related entities minus the HR set and minus this
        // entity's own number.
        sysRelBaseDataEntityNumSet.addAll(allRelBaseDataEntityNumSet);
        sysRelBaseDataEntityNumSet.removeAll(hrRelBaseDataEntityNumSet);
        sysRelBaseDataEntityNumSet.remove(confItemNumber);
        IBaseEntityService entityService = CommonEntityServiceFactory.getEntityService("ricc_configitems");
        // Only candidates found in ricc_configitems by page.number, with ENABLE_FILTER applied,
        // survive the clear and refill below.
        List<DynamicObject> sysConfItemDynList = entityService.queryOriginalList("page.number", new QFilter[]{new QFilter("page.number", "in", sysRelBaseDataEntityNumSet),ENABLE_FILTER});
        Set<String> sysConfItemSet = sysConfItemDynList.stream().map(dyn -> dyn.getString("page.number")).collect(Collectors.toSet());
        // Example: with related {A, B, C, self}, where hrcc returns A and self and ricc returns C,
        // the HR set is {A}, the output set is {C}, and B lands in neither.
        sysRelBaseDataEntityNumSet.clear();
        sysRelBaseDataEntityNumSet.addAll(sysConfItemSet);

        return hrRelBaseDataEntityNumSet;
    }

    public List<RelEntityBo> getRelEntityBoList() {
        return relEntityBoList;
    }

    /**
     * Null or empty input is ignored, keeping the current list.
     */
    public void setRelEntityBoList(List<RelEntityBo> relEntityBoList) {
        if (CollectionUtils.isNotEmpty(relEntityBoList)) {
            this.relEntityBoList = relEntityBoList;
        }
    }

    public List<String> getHrConfItemEntityNumList() {
        return hrConfItemEntityNumList;
    }

    public void setHrConfItemEntityNumList(List<String> hrConfItemEntityNumList) {
        this.hrConfItemEntityNumList = hrConfItemEntityNumList;
    }

    public List<String> getSysConfItemEntityNumList() {
        return sysConfItemEntityNumList;
    }

    public void setSysConfItemEntityNumList(List<String> sysConfItemEntityNumList) {
        this.sysConfItemEntityNumList = sysConfItemEntityNumList;
    }

    public List<SysConfItemBo> getSysConfItemBoList() {
        return sysConfItemBoList;
    }

    public void setSysConfItemBoList(List<SysConfItemBo> sysConfItemBoList) {
        this.sysConfItemBoList = sysConfItemBoList;
    }

    public Set<String> getConfItemRelF7IsRelEntityNumSet() {
        return confItemRelF7IsRelEntityNumSet;
    }

    public void setConfItemRelF7IsRelEntityNumSet(Set<String> confItemRelF7IsRelEntityNumSet) {
        this.confItemRelF7IsRelEntityNumSet = confItemRelF7IsRelEntityNumSet;
    }

    public Map<String, Set<String>> getSourceFieldNumVsRelEntityNumMap() {
        return sourceFieldNumVsRelEntityNumMap;
    }

    public String getConfItemMicroserviceParams() {
        return confItemMicroserviceParams;
    }

    public void setConfItemMicroserviceParams(String confItemMicroserviceParams) {
        this.confItemMicroserviceParams = confItemMicroserviceParams;
    }
}
