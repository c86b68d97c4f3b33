package kd.hdtc.hrcc.business.common.model.confitem.valid;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.enums.TransferValidCueEnum;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.EntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.FieldBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.HisEventBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.MainEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RelEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RowDataBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.EntityItemClassParamBean;
import kd.hdtc.hrcc.business.common.model.confitem.params.EntityRelF7FilterParamBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.F7DataParamBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.RowDataUpParamBo;
import kd.hdtc.hrcc.business.common.utils.confItem.ConfItemUtils;
import kd.hdtc.hrcc.business.domain.common.entity.impl.CommonServiceImpl;
import kd.hdtc.hrcc.business.domain.config.entity.IHRCCBaseConfigEntityService;
import kd.hdtc.hrcc.common.enums.EntityPropertyTypeEnum;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

/**
 * Holds mutable state for one validation run. The maps and caches filled by validConfItemData are
 * read by later steps and are never cleared in this class, so results from one packet stay in
 * place for any later call on the same instance.
 */
public class ConfItemValidBo {
    private static final Log LOG = LogFactory.getLog(ConfItemValidBo.class);
    /**
     * Set only by the constructor and the setter; the validation methods take entity numbers from
     * their arguments instead.
     */
    private String confItemEntityNumber;
    /**
     * Collects each failed row cue passed through assemblyValidFailCueBoList, with whatever
     * message text was appended to it; callers read it through the getter.
     */
    private List<RowDataValidCueBo> f7RowDataValidCueBoList = new ArrayList<>(10);

    /**
     * Starts true; only the setter changes it in this class.
     */
    private boolean isAllSuccess = true;
    /**
     * Read from the request context when the instance is built, so a context must exist at
     * construction; it replaces unresolvable person references in compareF7Data and
     * compareAndUpHisEntityId.
     */
    private final Long curUserId = RequestContext.get().getCurrUserId();
    /**
     * Maps a packet reference id to the database id found by its number. setF7BoValue fills it
     * only when the entity holding the field is base-data controlled; it is exposed through
     * getRelOrgF7OldIdVsNewIdMap.
     */
    private final Map<Object, Object> relOrgF7OldIdVsNewIdMap = new HashMap<>(16);

    /**
     * Main-entity rows by primary key, filled in validEntityRelF7Data after a main-entity F7
     * property has been checked. Related-entity messages and history messages look up their
     * config-item row here, using the Long parsed from the part of a row's struct id before the
     * first '!'.
     */
    private final Map<Object, RowDataBo> confItemRowDataMap = new HashMap<>(16);

    /**
     * Packet rows by entity number, filled by validConfItemData; validF7AndUpInData uses it to
     * accept references that point at rows carried in the same packet.
     */
    private final Map<String, List<RowDataBo>> entityRowDataBoMap = new HashMap<>(16);
    /**
     * Used only for the org control-range query in validF7OrgView.
     */
    private final EntityBo entityBo = new EntityBo();

    /**
     * Supplies the per-entity F7 whitelist and the person-field whitelist.
     */
    private final IHRCCBaseConfigEntityService hrccBaseConfigEntityService = ServiceFactory.getService(IHRCCBaseConfigEntityService.class);

    /**
     * Cache of person-field names, loaded lazily by isSysPersonPro; an empty result is reloaded on
     * every call.
     */
    private Set<String> entityRelF7PersonFieldWhiteSet = new HashSet<>(16);

    public ConfItemValidBo() {
    }

    public ConfItemValidBo(String confItemEntityNumber) {
        this.confItemEntityNumber = confItemEntityNumber;
    }

    /**
     * Related entities with no rows are left out of entityRowDataBoMap, so references to them
     * cannot be satisfied from the packet. The map must be complete before validation starts,
     * because the main entity's in-packet check may look up a related entity's rows.
     */
    public void validConfItemData(MainEntityBo confItemEntityBo) {
        List<RowDataBo> rowDataBoList = confItemEntityBo.getRowDataBoList();
        entityRowDataBoMap.put(confItemEntityBo.getEntityNumber(), rowDataBoList);
        confItemEntityBo.getRelEntityBoList().forEach(relEntityBo -> {
            List<RowDataBo> relEntityRowDataBoList = relEntityBo.getRowDataBoList();
            if (CollectionUtils.isNotEmpty(relEntityRowDataBoList)) {
                entityRowDataBoMap.put(relEntityBo.getEntityNumber(), relEntityBo.getRowDataBoList());
            }

        });
        // Main before related: related-entity failure messages need confItemRowDataMap, which
        // main-entity validation fills.
        validMainEntityData(confItemEntityBo);
        validRelEntityData(confItemEntityBo);
        // History-event rows are only rewritten to database ids; they never produce failure cues.
        List<HisEventBo> hisEventBoList = confItemEntityBo.getHisEventBoList();
        updateHisEntityId(hisEventBoList);
    }

    /**
     * The config-item entity is both the entity being checked and the config item, so isMainEntity
     * is passed as true.
     */
    private void validMainEntityData(MainEntityBo confItemEntityBo) {
        Map<String, String> confItemF7ProVsF7EntityNumMap = confItemEntityBo.getRelF7ProVsF7EntityNumMap();
        String confItemEntityNumber = confItemEntityBo.getEntityNumber();
        validEntityRelF7Data(confItemEntityBo, confItemEntityNumber,
                confItemEntityBo.getRowDataBoList(), confItemF7ProVsF7EntityNumMap,
                true);
    }

    /**
     * Each related entity is checked with its own F7 map but with the shared config item, which
     * supplies the source-field relations and the config-item number used in messages.
     */
    private void validRelEntityData(MainEntityBo confItemEntityBo) {
        List<RelEntityBo> relEntityBoList = confItemEntityBo.getRelEntityBoList();
        for (RelEntityBo relEntityBo : relEntityBoList) {
            String relEntityNumber = relEntityBo.getEntityNumber();
            Map<String, String> relEntityF7ProVsF7EntityNumMap = relEntityBo.getRelF7ProVsF7EntityNumMap();
            List<RowDataBo> relEntityRowDataBoList = relEntityBo.getRowDataBoList();
            validEntityRelF7Data(confItemEntityBo, relEntityNumber, relEntityRowDataBoList, relEntityF7ProVsF7EntityNumMap, false);
        }
    }

    /**
     * Returns null, not an empty array, when the entity type is null or there are no ids, and
     * callers treat null as nothing found. The query always selects id, and adds number only for
     * entities that have a number field.
     */
    public DynamicObject[] loadBaseDataFromDB(String entityType, List<Object> idList, List<String> numberList) {
        if (entityType == null || ObjectUtils.isEmpty(idList)) {
            return null;
        }
        String selectedProperties = "id";
        CommonServiceImpl serviceHelper = new CommonServiceImpl(entityType);
        MainEntityType dataEntityType = MetadataUtils.getMainEntityType(entityType);
        // With a number field, a record matches by id or by number, so a packet reference whose id
        // is absent here can still be found by its number.
        QFilter filter = new QFilter("id", "in", idList);
        if (ConfItemUtils.entityContainsNumber(dataEntityType)) {
            selectedProperties += ",number";
            // An empty number list leaves the filter matching on id only.
            if (!ObjectUtils.isEmpty(numberList)) {
                filter.or(new QFilter("number", "in", numberList));
            }
        } else if (MetadataUtils.hisEntity(entityType)) {
            filter.and(new QFilter("iscurrentversion", "=", "1"));
        }
        LOG.info("ConfItemValidBo.loadBaseDataFromDB,entityType={},filter={}", entityType, filter);
        return serviceHelper.query(selectedProperties, new QFilter[]{filter});
    }

    /**
     * Handles one entity's rows, one F7 property at a time. Each property gets a fresh
     * F7DataParamBo and its own database lookup, and the steps run in a fixed order because each
     * reads flags the previous one set on the shared cue objects.
     */
    public void validEntityRelF7Data(MainEntityBo confItemEntityBo, String entityNumber,
                                     List<RowDataBo> rowDataBoList, Map<String, String> f7ProVsF7EntityNumMap,
                                     boolean isMainEntity) {

        // Whether the entity holding the fields is base-data controlled; it gates the org range
        // check.
        boolean ctrEntity = MetadataUtils.checkBaseDataCtrl(entityNumber);
        String confItemEntityNum = confItemEntityBo.getEntityNumber();
        MainEntityType entityMainType = MetadataUtils.getMainEntityType(entityNumber);
        // Recomputed on every call from the config item; the keys are bare field names.
        Map<String, Set<String>> sourceFieldRelationEntityMap = getSourceFieldRelationEntityMap(confItemEntityBo);
        Map<String, Set<String>> entityRelF7WhiteMap = hrccBaseConfigEntityService.getEntityRelF7White();
        for (Map.Entry<String, String> f7Entry : f7ProVsF7EntityNumMap.entrySet()) {
            String f7ProName = f7Entry.getKey();
            String baseEntityId = f7Entry.getValue();
            Set<String> relEntityNumSet = sourceFieldRelationEntityMap.get(f7ProName);
            Set<String> entityRelF7WhiteSet = entityRelF7WhiteMap.get(entityNumber);
            // A property is skipped when there are no rows, its name is blank, it is whitelisted
            // for this entity, or its referenced entity is listed for that field name in the
            // source-field relations. Skipped properties produce no cues and do not fill
            // confItemRowDataMap.
            if (CollectionUtils.isEmpty(rowDataBoList) || StringUtils.isBlank(f7ProName)
                    || (CollectionUtils.isNotEmpty(entityRelF7WhiteSet) && entityRelF7WhiteSet.contains(f7ProName))
                    || (CollectionUtils.isNotEmpty(relEntityNumSet) && relEntityNumSet.contains(baseEntityId))
            ) {
                continue;
            }
            // Item-class fields reference a different entity per row, so compareItemClassRelF7IdDb
            // resolves them per entity; that path only rewrites ids and records no failures.
            if (MetadataUtils.isF7ItemClass(entityNumber, f7ProName)) {
                compareItemClassRelF7IdDb(confItemEntityBo, rowDataBoList, entityMainType, f7ProName);
                continue;
            }
            // Gathers the ids and numbers this property uses across all rows, for one database
            // query.
            EntityRelF7FilterParamBo relF7FilterBo = getEntityRelF7FilterBo(rowDataBoList, f7ProName);
            F7DataParamBo f7DataParamBo = new F7DataParamBo(confItemEntityNum, entityNumber, f7ProName);
            // containNameField decides how a row's identifier is built for messages.
            f7DataParamBo.setContainNameField(ConfItemUtils.entityContainsProName(entityMainType, "name"));
            // For the main entity the config item and the checked entity coincide, so both flags
            // take isMainEntity.
            f7DataParamBo.setProName(f7ProName)
                    .setF7EntityNumber(baseEntityId).setConfItemEntity(isMainEntity)
                    .setMainEntity(isMainEntity);
            // Field type from metadata; later steps may overwrite it on this shared object when
            // they meet a multi-select or sub-entry field.
            f7DataParamBo.setFieldType(ConfItemUtils.getRelFieldKeyType(entityNumber, f7ProName));
            // With no ids there is nothing to look up, so this property makes no cues even if
            // numbers were gathered.
            if (CollectionUtils.isEmpty(relF7FilterBo.getIdList())) {
                LOG.info("ConfItemValidBo.validEntityRelF7Data,continue,baseEntityId={}", baseEntityId);
                continue;
            }
            // Out-parameters filled by the lookup below.
            Set<Object> dbRelF7IdSet = new HashSet<>(16);
            Set<String> dbRelF7NumSet = new HashSet<>(16);
            Map<String, Object> dbF7EntityNumVsIdMap = getDbF7EntityNumVsIdMap(baseEntityId, relF7FilterBo, dbRelF7IdSet, dbRelF7NumSet);
            f7DataParamBo.setDbRelF7NumVsIdMap(dbF7EntityNumVsIdMap)
                    .setDbRelF7IdSet(dbRelF7IdSet)
                    .setCtrEntity(ctrEntity);
            // Database check: rewrites ids found by number and returns cues for rows with failed
            // or org references.
            List<RowDataValidCueBo> rowDataValidCueBoList = validF7AndUpInDb(rowDataBoList, f7DataParamBo);
            // Second chance for failed references: those pointing at rows carried in the packet
            // are accepted.
            validF7AndUpInData(rowDataValidCueBoList, rowDataBoList, f7DataParamBo);
            // Org range check, which does nothing unless the entity is controlled.
            validF7OrgView(rowDataValidCueBoList, entityNumber, f7DataParamBo);
            if (isMainEntity) {
                // Repeated for each checked property, overwriting entries by primary key.
                rowDataBoList.forEach(rowDataBo -> confItemRowDataMap.put(rowDataBo.getPkId(), rowDataBo));
            }
            // Failed cues become messages and join f7RowDataValidCueBoList.
            assemblyValidFailCueBoList(f7DataParamBo, rowDataBoList, rowDataValidCueBoList);
        }

    }

    /**
     * For an item-class field, a type field on each row names the referenced entity. References
     * are grouped by referenced entity, each group is looked up in the database, and rows whose
     * type names that entity get their id rewritten when the number is found. Returns at once when
     * no type property can be found.
     */
    private void compareItemClassRelF7IdDb(MainEntityBo confItemEntityBo, List<RowDataBo> rowDataBoList,
                                           MainEntityType entityMainType, String f7ProName) {
        Map<String, List<Map<String, Object>>> relItemClassF7EntityMap = confItemEntityBo.getRelItemClassF7Entity(entityMainType, rowDataBoList, f7ProName);
        String itemClassTypeProName = MetadataUtils.getItemClassTypeProName(entityMainType, f7ProName);
        if (StringUtils.isEmpty(itemClassTypeProName)) {
            return;
        }
        Map<Object, String> idVsEntityNumMap = new HashMap<>(16);
        // Fills idVsEntityNumMap with row pk to referenced entity number, used to decide which
        // rows each group applies to.
        confItemEntityBo.getItemClassTypeEntityNumByRowData(rowDataBoList, itemClassTypeProName, idVsEntityNumMap);
        // One database query per referenced entity.
        for (Map.Entry<String, List<Map<String, Object>>> relItemClassEntry : relItemClassF7EntityMap.entrySet()) {
            String relItemClassEntityNum = relItemClassEntry.getKey();
            List<Map<String, Object>> idAndNumMapList = relItemClassEntry.getValue();
            EntityRelF7FilterParamBo entityRelF7FilterParamBo = new EntityRelF7FilterParamBo();
            Set<Object> dbItemClassIdSet = new HashSet<>(16);
            Set<String> dbItemClassNumSet = new HashSet<>(16);
            for (Map<String, Object> idAndNumMap : idAndNumMapList) {
                // Both values come from each reference map; a missing number becomes a null entry
                // in the number list.
                entityRelF7FilterParamBo.getIdList().add(idAndNumMap.get("id"));
                entityRelF7FilterParamBo.getNumberList().add((String) idAndNumMap.get("number"));
            }
            Map<String, Object> dbF7EntityNumVsIdMap = getDbF7EntityNumVsIdMap(relItemClassEntityNum, entityRelF7FilterParamBo, dbItemClassIdSet, dbItemClassNumSet);
            // Nothing found for this entity means no row of this group can be rewritten.
            if (ObjectUtils.isEmpty(dbF7EntityNumVsIdMap)) {
                continue;
            }
            EntityItemClassParamBean entityItemClassParamBean = new EntityItemClassParamBean(f7ProName, itemClassTypeProName, relItemClassEntityNum);
            entityItemClassParamBean.setDbF7EntityNumVsIdMap(dbF7EntityNumVsIdMap);
            entityItemClassParamBean.getDbItemClassIdSet().addAll(dbItemClassIdSet);
            entityItemClassParamBean.getDbItemClassNumSet().addAll(dbItemClassNumSet);
            entityItemClassParamBean.setIdVsEntityNumMap(idVsEntityNumMap);
            compareRowDataAndUpRelId(rowDataBoList, entityItemClassParamBean);
        }
    }

    /**
     * Walks the rows and, recursively, every entry and sub-entry they hold. At any level, a field
     * named like the item-class property is rewritten only when the pk of the row holding it maps
     * to the group's entity in idVsEntityNumMap.
     */
    private void compareRowDataAndUpRelId(List<RowDataBo> rowDataBoList,
                                          EntityItemClassParamBean entityItemClassParamBean) {
        String relItemClassEntityNum = entityItemClassParamBean.getRelItemClassEntityNum();
        Map<Object, String> idVsEntityNumMap = entityItemClassParamBean.getIdVsEntityNumMap();
        for (RowDataBo rowDataBo : rowDataBoList) {
            for (FieldBo fieldBo : rowDataBo.getFieldBoList()) {
                String fieldName = fieldBo.getFieldName();
                String fieldType = fieldBo.getFieldType();
                if (EntityPropertyTypeEnum.SUB_ENTRY_PROP.getType().equals(fieldType)) {
                    compareRowDataAndUpRelId(ConfItemUtils.getRowDataBoList(fieldBo.getFieldValue()), entityItemClassParamBean);
                } else if (EntityPropertyTypeEnum.ENTRY_PROP.getType().equals(fieldType)) {
                    compareRowDataAndUpRelId(ConfItemUtils.getRowDataBoList(fieldBo.getFieldValue()), entityItemClassParamBean);
                } else if (StringUtils.equals(fieldName, entityItemClassParamBean.getF7ProName())
                        && StringUtils.equals(idVsEntityNumMap.get(rowDataBo.getPkId()), relItemClassEntityNum)) {
                    compareValAndUpRelId(entityItemClassParamBean, fieldBo);
                }
            }
        }
    }

    /**
     * Leaves the reference alone when its id exists in the database. Otherwise, if its number is
     * known, each subfield named id gets the database id; a reference matching neither is left
     * unchanged and is not reported.
     */
    private void compareValAndUpRelId(EntityItemClassParamBean entityItemClassParamBean, FieldBo fieldBo) {
        Map<String, Object> oldItemClassRelF7Map = ConfItemUtils.getSingleF7Map(fieldBo.getFieldValue());
        Object oldRelId = oldItemClassRelF7Map.get("id");
        String oldRelNum = (String) oldItemClassRelF7Map.get("number");
        Set<String> dbItemClassNumSet = entityItemClassParamBean.getDbItemClassNumSet();
        Set<Object> dbItemClassIdSet = entityItemClassParamBean.getDbItemClassIdSet();
        Map<String, Object> dbF7EntityNumVsIdMap = entityItemClassParamBean.getDbF7EntityNumVsIdMap();
        if (dbItemClassIdSet.contains(oldRelId)) {
            return;
        }
        if (dbItemClassNumSet.contains(oldRelNum)) {
            Object newRelId = dbF7EntityNumVsIdMap.get(oldRelNum);
            LOG.info("item class f7 compareValAndUpRelId,oldRelNum={},oldRelId={},newRelId={}", oldRelNum, oldRelId, newRelId);
            // The edited subfield list is set back on the field as its value, along with the
            // cached reference id.
            List<FieldBo> fieldBoList = ConfItemUtils.getFieldBoList(fieldBo.getFieldValue());
            for (FieldBo bo : fieldBoList) {
                String f7FieldName = bo.getFieldName();
                if (!"id".equals(f7FieldName)) {
                    continue;
                }
                bo.setFieldValue(newRelId);
            }
            fieldBo.setRelF7IdVal(newRelId);
            fieldBo.setFieldValue(fieldBoList);
        }
    }

    /**
     * Example: the key 'entry.org' becomes 'org'; with more than one dot only the second segment
     * is kept, so 'a.b.c' becomes 'b'. Keys that reduce to the same name overwrite each other, and
     * the last one iterated wins.
     */
    private Map<String, Set<String>> getSourceFieldRelationEntityMap(MainEntityBo confItemEntityBo) {
        Map<String, Set<String>> sourceFieldNumVsRelEntityNumNewMap = new HashMap<>(16);
        for (Map.Entry<String, Set<String>> relationEntry : confItemEntityBo.getSourceFieldNumVsRelEntityNumMap().entrySet()) {
            String sourceFieldNum = relationEntry.getKey();
            // keep only the field part of a qualified "xxx.field" key
            if (sourceFieldNum.contains(".")) {
                sourceFieldNum = sourceFieldNum.split("\\.")[1];
            }
            sourceFieldNumVsRelEntityNumNewMap.put(sourceFieldNum, relationEntry.getValue());
        }
        return sourceFieldNumVsRelEntityNumNewMap;
    }

    /**
     * For each history-event entity, references in the rows are rewritten to database ids found by
     * id or number, or to the current user for whitelisted person fields. Nothing is reported as a
     * failure.
     */
    public void updateHisEntityId(List<HisEventBo> hisEventBoList) {
        if (CollectionUtils.isEmpty(hisEventBoList)) {
            return;
        }
        // Grouped by history-event entity number, so each group needs one metadata lookup and one
        // database query per property.
        Map<String, List<HisEventBo>> hisEventEntityNumBoListMap = hisEventBoList.stream()
                .collect(Collectors.groupingBy(HisEventBo::getHisEventEntityNum));
        for (Map.Entry<String, List<HisEventBo>> hisEventEntityEntry : hisEventEntityNumBoListMap.entrySet()) {
            String hisEventEntityNum = hisEventEntityEntry.getKey();
            List<HisEventBo> eventHisEntityBoList = hisEventEntityEntry.getValue();
            if (CollectionUtils.isEmpty(eventHisEntityBoList)) {
                continue;
            }
            // Only the first event of each group supplies rows.
            HisEventBo hisEventBo = eventHisEntityBoList.get(0);
            List<RowDataBo> rowDataBoList = hisEventBo.getRowDataBoList();
            Map<String, String> entityRefF7ProMap = MetadataUtils.getEntityRefF7ProMap(hisEventEntityNum);
            for (Map.Entry<String, String> hisEntityEntry : entityRefF7ProMap.entrySet()) {
                String f7ProName = hisEntityEntry.getKey();
                String baseEntityId = hisEntityEntry.getValue();
                // This return ends the whole method, so later entity groups are not processed when
                // a group has no rows or a property name is blank.
                if (CollectionUtils.isEmpty(rowDataBoList) || StringUtils.isBlank(f7ProName)) {
                    return;
                }
                EntityRelF7FilterParamBo relF7FilterBo = getEntityRelF7FilterBo(rowDataBoList, f7ProName);
                if (CollectionUtils.isEmpty(relF7FilterBo.getIdList())) {
                    LOG.info("ConfItemValidBo.updateHisEntityId,continue,baseEntityId={}", baseEntityId);
                    continue;
                }
                Set<Object> dbRelF7IdSet = new HashSet<>(16);
                Set<String> dbRelF7NumSet = new HashSet<>(16);
                // Each property triggers its own database query.
                Map<String, Object> dbF7EntityNumVsIdMap = getDbF7EntityNumVsIdMap(baseEntityId, relF7FilterBo, dbRelF7IdSet, dbRelF7NumSet);
                compareAndUpHisEntityId(rowDataBoList, f7ProName, dbRelF7IdSet, dbRelF7NumSet, dbF7EntityNumVsIdMap);
            }
        }
    }

    /**
     * Queries the referenced entity and reports what exists three ways: the id set, the number set
     * and a number-to-id map. When the query returns null, all three stay empty. Example: for an
     * entity with no number field, a record with id 1001 is keyed as '1001', so number lookups
     * compare id strings.
     */
    private Map<String, Object> getDbF7EntityNumVsIdMap(String baseEntityId, EntityRelF7FilterParamBo relF7FilterBo,
                                                        Set<Object> dbRelF7IdSet, Set<String> dbRelF7NumSet) {
        Map<String, Object> dbF7EntityNumVsIdMap = new HashMap<>(16);
        DynamicObject[] baseDataDynArr = loadBaseDataFromDB(baseEntityId, relF7FilterBo.getIdList(), relF7FilterBo.getNumberList());
        MainEntityType baseEntityType = MetadataUtils.getMainEntityType(baseEntityId);
        boolean containsNumber = ConfItemUtils.entityContainsNumber(baseEntityType);
        if (baseDataDynArr != null) {
            Arrays.stream(baseDataDynArr).forEach(dyn -> {
                Object f7Id = dyn.get("id");
                // entities without a number field are keyed by their id
                String f7Number = containsNumber ? dyn.getString("number") : f7Id.toString();
                dbRelF7IdSet.add(dyn.get("id"));
                dbRelF7NumSet.add(f7Number);
                dbF7EntityNumVsIdMap.put(f7Number, f7Id);
            });
        }
        return dbF7EntityNumVsIdMap;
    }

    /**
     * Only plain base-data fields named like the property are touched. An existing id stays;
     * otherwise a known number rewrites the id; otherwise a whitelisted person field gets the
     * current user; anything else is left as is.
     */
    private void compareAndUpHisEntityId(List<RowDataBo> rowDataBoList, String f7ProName, Set<Object> dbRelF7IdSet,
                                         Set<String> dbRelF7NumSet, Map<String, Object> dbF7EntityNumVsIdMap) {
        for (RowDataBo rowDataBo : rowDataBoList) {
            List<FieldBo> fieldBoList = rowDataBo.getFieldBoList();
            for (FieldBo fieldBo : fieldBoList) {
                String fieldName = fieldBo.getFieldName();
                String fieldType = fieldBo.getFieldType();
                if (StringUtils.isBlank(fieldType) || !f7ProName.equals(fieldName)
                        || !EntityPropertyTypeEnum.BASE_DATA_PROP.getType().equals(fieldType)) {
                    continue;
                }
                Map<String, Object> singleF7Map = ConfItemUtils.getSingleF7Map(fieldBo.getFieldValue());
                if (dbRelF7IdSetContainsPkId(dbRelF7IdSet, singleF7Map.get("id"))) {
                    continue;
                }
                // The packet number is compared as a string.
                if (!ObjectUtils.isEmpty(singleF7Map.get("number")) && !CollectionUtils.isEmpty(dbRelF7NumSet)
                        && dbRelF7NumSet.contains(singleF7Map.get("number").toString())) {
                    Object idVal = dbF7EntityNumVsIdMap.get(singleF7Map.get("number").toString());
                    setHisEntityRelF7Val(fieldBo, idVal);
                } else if (isSysPersonPro(new F7DataParamBo(f7ProName))) {
                    setHisEntityRelF7Val(fieldBo, curUserId);
                }
            }
        }
    }

    /**
     * Writes the id subfield and the field's cached reference id together so both hold the same
     * value.
     */
    private void setHisEntityRelF7Val(FieldBo fieldBo, Object idVal) {
        List<FieldBo> f7BoList = ConfItemUtils.getFieldBoList(fieldBo.getFieldValue());
        ConfItemUtils.setFieldValByName(f7BoList, "id", idVal);
        fieldBo.setRelF7IdVal(idVal);
        fieldBo.setFieldValue(f7BoList);
    }

    /**
     * Builds one cue per row and checks each typed field against the database through
     * compareF7InDataPacket. A row's cue is added when it has an existing org reference for this
     * property or when a field fails, in which case its remaining fields are skipped; entry
     * comparisons add their own cues. Rows with none of these are left out of the result.
     */
    public List<RowDataValidCueBo> validF7AndUpInDb(List<RowDataBo> rowDataBoList, F7DataParamBo f7DataParamBo) {
        Boolean confItemEntity = f7DataParamBo.getConfItemEntity();
        String mainEntityNumber = f7DataParamBo.getMainEntityNumber();
        List<RowDataValidCueBo> rowDataValidCueBoList = new ArrayList<>(10);
        for (RowDataBo rowDataBo : rowDataBoList) {
            List<FieldBo> fieldBoList = rowDataBo.getFieldBoList();
            // The cue names the entity being checked, not the referenced one.
            RowDataValidCueBo rowDataValidCueBo = new RowDataValidCueBo(mainEntityNumber, confItemEntity);
            rowDataValidCueBo.setEntityDataPkId(rowDataBo.getPkId());
            if (confItemEntity) {
                rowDataValidCueBo.setConfItemEntityNumber(mainEntityNumber);
            }
            for (FieldBo fieldBo : fieldBoList) {
                // A fresh field bo per field; only one that reaches a branch below is kept.
                F7FieldValidBo f7FieldValidBo = new F7FieldValidBo(f7DataParamBo.getF7EntityNumber()
                        , f7DataParamBo.getProName());
                String fieldName = fieldBo.getFieldName();
                String fieldType = fieldBo.getFieldType();
                if (StringUtils.isBlank(fieldType)) {
                    continue;
                }
                // The display name is the property's name on the checked entity.
                f7FieldValidBo.setF7ProDisplayName(ConfItemUtils.getProDisplayName(f7DataParamBo.getMainEntityNumber(), f7DataParamBo.getProName()))
                        .setDataPkId(rowDataBo.getPkId());
                compareF7InDataPacket(f7DataParamBo, rowDataValidCueBoList, rowDataValidCueBo, fieldBo, f7FieldValidBo);
                // Existing org references are kept as cues so validF7OrgView can check their
                // control range later.
                if (f7FieldValidBo.isRelF7Exist() && "bos_org".equals(f7DataParamBo.getF7EntityNumber())
                        && f7DataParamBo.getProName().equals(fieldName)) {
                    rowDataValidCueBo.getF7FieldValidBoList().add(f7FieldValidBo);
                    rowDataValidCueBoList.add(rowDataValidCueBo);
                } else if (!f7FieldValidBo.isRelF7Exist()) {
                    LOG.info("validF7Data,ENTRY_PROP,fieldName={}", f7DataParamBo.getProName());
                    rowDataValidCueBo.getF7FieldValidBoList().add(f7FieldValidBo);
                    rowDataValidCueBo.setValidSuccess(Boolean.FALSE);
                    rowDataValidCueBoList.add(rowDataValidCueBo);
                    break;
                } else if (fieldType.equals(EntityPropertyTypeEnum.ENTRY_PROP.getType())) {
                    List<RowDataBo> entryRowDataBoList = ConfItemUtils.getRowDataBoList(fieldBo.getFieldValue());
                    boolean isContainProNameInEntryField = ConfItemUtils.isContainProNameInEntryField(entryRowDataBoList, f7DataParamBo.getProName());
                    if (!isContainProNameInEntryField) {
                        continue;
                    }
                    // This pass covers every cue in the list so far, including those from earlier
                    // rows.
                    for (RowDataValidCueBo validCueBo : rowDataValidCueBoList) {
                        for (F7FieldValidBo fieldValidBo : validCueBo.getF7FieldValidBoList()) {
                            if (!fieldValidBo.isRelF7Exist()) {
                                validCueBo.setEntryOrSubEntryPro(true);
                                validCueBo.setEntryOrSubEntryName(ConfItemUtils.getProDisplayName(f7DataParamBo.getMainEntityNumber(), fieldName));
                            }
                        }
                    }
                }
            }
        }
        return rowDataValidCueBoList;
    }

    /**
     * fieldType is non-null here because the caller skips blank types. For a single base-data
     * field, the first subfield is the id and the second, present only when there are exactly two,
     * is the number; a null number counts as empty.
     */
    private void compareF7InDataPacket(F7DataParamBo f7DataParamBo, List<RowDataValidCueBo> rowDataValidCueBoList,
                                       RowDataValidCueBo rowDataValidCueBo, FieldBo fieldBo, F7FieldValidBo f7FieldValidBo) {
        String fieldName = fieldBo.getFieldName();
        String fieldType = fieldBo.getFieldType();
        // Single base-data field: the id and number are copied onto the shared param bo before
        // comparing.
        if (f7DataParamBo.getProName().equals(fieldName)
                && EntityPropertyTypeEnum.BASE_DATA_PROP.getType().equals(fieldType)) {
            List<FieldBo> f7BoList = ConfItemUtils.getFieldBoList(fieldBo.getFieldValue());
            Object f7PkIdVal = f7BoList.get(0).getFieldValue();
            String f7NumberVal = f7BoList.size() == 2 ? Objects.toString(f7BoList.get(1).getFieldValue(), "") : "";
            f7DataParamBo.setF7PkIdVal(f7PkIdVal)
                    .setF7NumberVal(f7NumberVal)
                    .setF7FieldBoList(f7BoList);
            // comparisonF7DataAndUpdate branches on the param bo's field type, not on this field's
            // own type.
            comparisonF7DataAndUpdate(fieldBo, f7DataParamBo, f7FieldValidBo);
        } else if (f7DataParamBo.getProName().equals(fieldName)
                && EntityPropertyTypeEnum.MUL_BASE_DATA_PROP.getType().equals(fieldType)) {
            // The multi-select type is written onto the shared param bo and stays for later
            // fields, rows and the message step.
            f7DataParamBo.setFieldType(EntityPropertyTypeEnum.MUL_BASE_DATA_PROP.getType());
            comparisonF7DataAndUpdate(fieldBo, f7DataParamBo, f7FieldValidBo);
        } else if (fieldType.equals(EntityPropertyTypeEnum.ENTRY_PROP.getType())) {
            List<RowDataBo> entryRowDataBoList = ConfItemUtils.getRowDataBoList(fieldBo.getFieldValue());
            List<RowDataValidCueBo> entryRowDataValidCueBoList = comparisonEntryF7DataAndUpdate(f7DataParamBo, rowDataValidCueBo, f7FieldValidBo, entryRowDataBoList);
            fieldBo.setFieldValue(entryRowDataBoList);
            rowDataValidCueBoList.addAll(entryRowDataValidCueBoList);
        }
    }

    /**
     * True when the property name is in the person-field whitelist; such fields fall back to the
     * current user instead of failing.
     */
    private boolean isSysPersonPro(F7DataParamBo f7DataParamBo) {
        if (CollectionUtils.isEmpty(entityRelF7PersonFieldWhiteSet)) {
            entityRelF7PersonFieldWhiteSet = hrccBaseConfigEntityService.getEntityRelF7PersonFieldWhite();
        }
        if (entityRelF7PersonFieldWhiteSet.contains(f7DataParamBo.getProName())) {
            return true;
        }
        return false;
    }


    /**
     * Returns the same list it receives and only changes flags on the cues. Nothing is done for
     * whitelisted person fields or when the referenced entity has no rows in the packet.
     * Afterwards a cue is marked successful only when every field bo it holds now exists; no cue
     * is marked failed here.
     */
    public List<RowDataValidCueBo> validF7AndUpInData(List<RowDataValidCueBo> rowDataValidCueBoList,
                                                      List<RowDataBo> rowDataBoList, F7DataParamBo f7DataParamBo) {
        String f7EntityNumber = f7DataParamBo.getF7EntityNumber();
        if (CollectionUtils.isEmpty(rowDataValidCueBoList) || StringUtils.isBlank(f7EntityNumber)) {
            return rowDataValidCueBoList;
        }
        if (isSysPersonPro(f7DataParamBo)) {
            LOG.info("validF7InDataPacket,isSysPersonField");
            return rowDataValidCueBoList;
        }
        List<RowDataBo> f7EntityRowDataBoList = entityRowDataBoMap.get(f7EntityNumber);
        if (CollectionUtils.isEmpty(f7EntityRowDataBoList)) {
            return rowDataValidCueBoList;
        }
        // Cues grouped by the pk of the row they describe; entry cues carry the parent row's pk,
        // so they land with their row.
        Map<Object, List<RowDataValidCueBo>> rowDataValidCueBoGroupMap = rowDataValidCueBoList.stream().
                collect(Collectors.groupingBy(RowDataValidCueBo::getEntityDataPkId));
        // Primary keys of the referenced entity's packet rows.
        Set<Object> relEntityF7PkIdSet = f7EntityRowDataBoList.stream().map(RowDataBo::getPkId).collect(Collectors.toSet());
        compareF7InPacketData(rowDataBoList, f7DataParamBo, rowDataValidCueBoGroupMap, relEntityF7PkIdSet);
        // A cue with no field bos counts as successful.
        for (RowDataValidCueBo rowDataValidCueBo : rowDataValidCueBoList) {
            boolean isAllSuccess = true;
            for (F7FieldValidBo f7FieldValidBo : rowDataValidCueBo.getF7FieldValidBoList()) {
                if (!f7FieldValidBo.isRelF7Exist()) {
                    isAllSuccess = false;
                    break;
                }
            }
            if (isAllSuccess) {
                rowDataValidCueBo.setValidSuccess(true);
            }
        }
        return rowDataValidCueBoList;
    }

    /**
     * This checks against the pks of packet rows, not the database. For a single
     * base-data field, every id value must be among those pks; an empty id list counts as all
     * contained. For multi-select fields, every failed id recorded for the field must be found.
     */
    private void compareF7InPacketData(List<RowDataBo> rowDataBoList, F7DataParamBo f7DataParamBo,
                                   Map<Object, List<RowDataValidCueBo>> rowDataValidCueBoGroupMap,
                                   Set<Object> relEntityF7PkIdSet) {
        // The field type is read from the param bo as last set by the database step.
        String f7ProName = f7DataParamBo.getProName();
        String f7FieldType = f7DataParamBo.getFieldType();
        for (RowDataBo rowDataBo : rowDataBoList) {
            Object rowPkId = rowDataBo.getPkId();
            List<RowDataValidCueBo> pkIdRowDataValidCueBoList = rowDataValidCueBoGroupMap.get(rowPkId);
            if (CollectionUtils.isEmpty(pkIdRowDataValidCueBoList)) {
                continue;
            }
            for (RowDataValidCueBo dataValidCueBo : pkIdRowDataValidCueBoList) {
                List<F7FieldValidBo> f7FieldValidBoList = dataValidCueBo.getF7FieldValidBoList();
                if (CollectionUtils.isEmpty(f7FieldValidBoList)) {
                    continue;
                }
                List<FieldBo> fieldBoList = rowDataBo.getFieldBoList();
                // Field bos for this property keyed by data pk; on duplicate keys the first one is
                // kept.
                Map<Object, F7FieldValidBo> f7FieldValidBoMap =
                        f7FieldValidBoList.stream().filter(bo -> f7ProName.equals(bo.getF7ProName())).
                                collect(Collectors.toMap(F7FieldValidBo::getDataPkId, bo -> bo,
                                        (key1, key2) -> key1));
                // Ids the row holds for this property, read straight from its fields.
                List<Object> dataF7IdValueList = ConfItemUtils.getFieldIdValueByPropName(fieldBoList, f7ProName);
                // The field bo for this row's pk, taken from this cue.
                F7FieldValidBo f7FieldValidBo = f7FieldValidBoMap.get(rowPkId);
                if (f7FieldType.equals(EntityPropertyTypeEnum.BASE_DATA_PROP.getType())) {
                    boolean isDataF7AllContains = true;
                    for (Object f7IdValue : dataF7IdValueList) {
                        if (!relEntityF7PkIdSet.contains(f7IdValue)) {
                            isDataF7AllContains = false;
                            break;
                        }
                    }
                    if (isDataF7AllContains) {
                        f7FieldValidBo.setRelF7Exist(true);
                    }
                } else if (EntityPropertyTypeEnum.MUL_BASE_DATA_PROP.getType().equals(f7FieldType)) {
                    // Only the ids that failed the database step are counted. Example: failed ids
                    // {5, 7} and packet pks {5, 7, 9} give a count of 2, equal to the map size, so
                    // the field now counts as existing.
                    Map<Object, String> relF7IdVsNumMap = f7FieldValidBo.getRelF7IdVsNumMap();
                    Set<Object> dataRelF7IdSet = f7FieldValidBo.getRelF7IdVsNumMap().keySet();
                    int existCount = 0;
                    for (Object dataRelF7Id : dataRelF7IdSet) {
                        if (relEntityF7PkIdSet.contains(dataRelF7Id)) {
                            existCount += 1;
                        }
                    }
                    if (relF7IdVsNumMap.size() == existCount) {
                        f7FieldValidBo.setRelF7Exist(true);
                    }
                }
            }

        }
    }

    /**
     * Checks the org references of a controlled entity against the orgs its data may use. Ids are
     * gathered from the cues that have passed so far and queried in one call; then each existing
     * org reference without a true entry marks its field out of range and its cue failed.
     */
    private void validF7OrgView(List<RowDataValidCueBo> rowDataValidCueBoList, String mainEntityNumber, F7DataParamBo f7DataParamBo) {
        if (CollectionUtils.isEmpty(rowDataValidCueBoList) || !f7DataParamBo.getCtrEntity()) {
            return;
        }
        Set<Object> relF7IdSet = new HashSet<>(16);
        for (RowDataValidCueBo rowDataValidCueBo : rowDataValidCueBoList) {
            // Cues already failed add no ids; an existing org reference held in such a cue finds
            // no entry below and is marked out of range.
            if (!rowDataValidCueBo.getValidSuccess()) {
                continue;
            }
            List<F7FieldValidBo> f7FieldValidBoList = rowDataValidCueBo.getF7FieldValidBoList();
            relF7IdSet.addAll(f7FieldValidBoList.stream().
                    filter(f7ValidBo -> f7ValidBo.isRelF7Exist() && "bos_org".equals(f7ValidBo.getF7EntityNumber())).
                    map(F7FieldValidBo::getF7RelId).collect(Collectors.toSet()));
        }
        if (CollectionUtils.isEmpty(relF7IdSet)) {
            return;
        }
        Map<Object, Boolean> entityOrgCtrInfo = entityBo.getEntityOrgCtrInfo(mainEntityNumber, relF7IdSet);
        for (RowDataValidCueBo rowDataValidCueBo : rowDataValidCueBoList) {
            List<F7FieldValidBo> f7FieldValidBoList = rowDataValidCueBo.getF7FieldValidBoList();
            for (F7FieldValidBo f7FieldValidBo : f7FieldValidBoList) {
                if (f7FieldValidBo.isRelF7Exist() && "bos_org".equals(f7FieldValidBo.getF7EntityNumber())) {
                    Object f7RelId = f7FieldValidBo.getF7RelId();
                    // An Integer id never equals a Long key, so it is widened first.
                    if (f7RelId instanceof Integer) {
                        f7RelId = Long.parseLong(f7RelId.toString());
                    }
                    // A missing entry counts the same as false.
                    if (entityOrgCtrInfo.get(f7RelId) == null || !entityOrgCtrInfo.get(f7RelId)) {
                        LOG.info("ConfItemValidBo.checkCtrOrgRange,f7RelId={},entityOrgCtrInfo={}", f7RelId, entityOrgCtrInfo);
                        f7FieldValidBo.setBuInCtrRangeExist(false);
                        rowDataValidCueBo.setValidSuccess(Boolean.FALSE);
                    }
                }
            }
        }
    }

    /**
     * Turns each failed cue into message text on the cue itself, using the config-item or
     * related-entity templates, and appends it to f7RowDataValidCueBoList. Rows are found by the
     * cue's entity pk; when pks repeat, the first row is used.
     */
    public void assemblyValidFailCueBoList(F7DataParamBo f7DataParamBo, List<RowDataBo> rowDataBoList,
                                           List<RowDataValidCueBo> rowDataValidCueBoList) {
        if (CollectionUtils.isEmpty(rowDataValidCueBoList) || CollectionUtils.isEmpty(rowDataBoList)) {
            return;
        }
        Map<Object, RowDataBo> rowDataBoMap = rowDataBoList.stream().
                collect(Collectors.toMap(RowDataBo::getPkId, rowDataBo -> rowDataBo, (key1, key2) -> key1));
        for (RowDataValidCueBo rowDataValidCueBo : rowDataValidCueBoList) {
            if (!rowDataValidCueBo.getValidSuccess()) {
                RowDataBo rowDataBo = rowDataBoMap.get(rowDataValidCueBo.getEntityDataPkId());
                // Identifier text for the row, built from its name and number fields as the param
                // bo flags allow.
                String entityDataIde = ConfItemUtils.getEntityDataIde(f7DataParamBo.getContainNameField(), f7DataParamBo.getContainNumberField(), rowDataBo.getFieldBoList());
                LOG.info("ConfItemValidBo.assemblyValidFailCueBoList,rowDataValidCueBo={}", SerializationUtils.toJsonString(rowDataValidCueBo));
                if (f7DataParamBo.getConfItemEntity()) {
                    assemblyConfItemValidFailCue(f7DataParamBo, rowDataValidCueBo, rowDataBo, entityDataIde);
                } else {
                    assemblyRelEntityValidFailCue(f7DataParamBo, rowDataValidCueBo, rowDataBo, entityDataIde);
                }
                f7RowDataValidCueBoList.add(rowDataValidCueBo);
            }
        }
    }


    /**
     * Messages for a related-entity row name its config-item row, found through the struct id
     * prefix. Example: a struct id starting '1001!' gives config-item id 1001, looked up as a
     * Long. If that row is not in confItemRowDataMap, only a log line is written and the cue gets
     * no message text.
     */
    private void assemblyRelEntityValidFailCue(F7DataParamBo f7DataParamBo, RowDataValidCueBo rowDataValidCueBo,
                                               RowDataBo rowDataBo, String entityDataIde) {
        List<F7FieldValidBo> f7FieldValidBoList = rowDataValidCueBo.getF7FieldValidBoList();
        List<F7FieldValidBo> f7FieldNotExistList = f7FieldValidBoList.stream().
                filter(f7FieldValidBo -> !f7FieldValidBo.isRelF7Exist()).collect(Collectors.toList());
        List<F7FieldValidBo> buInCtrRangeNotExistList = f7FieldValidBoList.stream().
                filter(f7FieldValidBo -> !f7FieldValidBo.isBuInCtrRangeExist()).collect(Collectors.toList());
        String f7FieldProInfoStr = getF7FieldValidFailStr(f7FieldNotExistList);
        String confItemIdStr = rowDataBo.getStructLongId().split("!")[0];
        RowDataBo confItemRowDataBo = confItemRowDataMap.get(Long.parseLong(confItemIdStr));
        if (confItemRowDataBo == null) {
            LOG.info("assemblyValidFailCueBoList,confItemIdStr={},ConfItemEntityNum={}", confItemIdStr, f7DataParamBo.getConfItemEntityNum());
            return;
        }
        String confItemEntityDataIde = ConfItemUtils.getEntityDataIde(f7DataParamBo.getContainNameField(),
                f7DataParamBo.getContainNumberField(), confItemRowDataBo.getFieldBoList());
        rowDataValidCueBo.setConfItemEntityNumber(f7DataParamBo.getConfItemEntityNum())
                .setConfItemDataPkId(confItemIdStr).setConfItemDataIde(confItemEntityDataIde);
        rowDataValidCueBo.setEntityNumber(f7DataParamBo.getMainEntityNumber())
                .setEntityDataPkId(rowDataBo.getPkId())
                .setEntityDataIde(entityDataIde);
        // Empty string when the cue has no pk.
        String relEntityDataPkId = rowDataValidCueBo.getEntityDataPkId() == null ? "" : rowDataValidCueBo.getEntityDataPkId().toString();
        // Entry flags are checked first; an entry cue uses the parent id of the first not-found
        // field as the entry row id.
        if (rowDataValidCueBo.getEntryOrSubEntryPro()
                && EntityPropertyTypeEnum.MUL_BASE_DATA_PROP.getType().equals(f7DataParamBo.getFieldType())) {
            String entryOrSubEntryId = f7FieldNotExistList.get(0).getParentId().toString();
            rowDataValidCueBo.getMulF7ProNotExistsSb().append(MessageFormat.format(TransferValidCueEnum.REL_ENTITY_ENTRY_MUL_F7.getValidCue(),
                            f7DataParamBo.getConfItemEntityNum(), rowDataBo.getPkId().toString(), entityDataIde,
                            f7DataParamBo.getMainEntityNumber(), relEntityDataPkId, rowDataValidCueBo.getEntryOrSubEntryName(),
                            entryOrSubEntryId, f7FieldProInfoStr, getMulF7ValidFailStr(f7FieldNotExistList)))
                    .append("\r\n");
        } else if (rowDataValidCueBo.getEntryOrSubEntryPro()
                && EntityPropertyTypeEnum.BASE_DATA_PROP.getType().equals(f7DataParamBo.getFieldType())) {
            String entryOrSubEntryId = f7FieldNotExistList.get(0).getParentId().toString();
            rowDataValidCueBo.getMulF7ProNotExistsSb().append(MessageFormat.format(TransferValidCueEnum.REL_ENTITY_ENTRY_F7.getValidCue(),
                            f7DataParamBo.getConfItemEntityNum(), rowDataBo.getPkId().toString(),
                            entityDataIde, f7DataParamBo.getMainEntityNumber(), relEntityDataPkId,
                            rowDataValidCueBo.getEntryOrSubEntryName(), entryOrSubEntryId, f7FieldProInfoStr))
                    .append("\r\n");
        } else if (EntityPropertyTypeEnum.BASE_DATA_PROP.getType().equals(f7DataParamBo.getFieldType())) {
            if (CollectionUtils.isNotEmpty(f7FieldNotExistList)) {
                rowDataValidCueBo.getF7ProNotExistsSb()
                        .append(MessageFormat.format(TransferValidCueEnum.REL_ENTITY_F7.getValidCue(),
                                f7DataParamBo.getConfItemEntityNum(), confItemRowDataBo.getPkId().toString(),
                                confItemEntityDataIde, f7DataParamBo.getMainEntityNumber(), relEntityDataPkId, f7FieldProInfoStr))
                        .append("\r\n");
            }

            if (CollectionUtils.isNotEmpty(buInCtrRangeNotExistList)) {
                rowDataValidCueBo.getBuInCtrRangeNotExistSb()
                        .append(MessageFormat.format(TransferValidCueEnum.REL_ENTITY_F7_CTR.getValidCue(),
                                f7DataParamBo.getConfItemEntityNum(), confItemRowDataBo.getPkId().toString(),
                                confItemEntityDataIde, f7DataParamBo.getMainEntityNumber(), rowDataBo.getPkId()))
                        .append("\r\n");
            }
        } else if (EntityPropertyTypeEnum.MUL_BASE_DATA_PROP.getType().equals(f7DataParamBo.getFieldType())) {
            rowDataValidCueBo.getMulF7ProNotExistsSb()
                    .append(MessageFormat.format(TransferValidCueEnum.REL_ENTITY_MUL_F7.getValidCue(),
                            f7DataParamBo.getConfItemEntityNum(), confItemRowDataBo.getPkId().toString(),
                            confItemEntityDataIde, f7DataParamBo.getMainEntityNumber(), relEntityDataPkId,
                            f7FieldProInfoStr, getMulF7ValidFailStr(f7FieldNotExistList)))
                    .append("\r\n");
        }
    }

    /**
     * Same choice of template as for related entities, but the messages name the row itself as the
     * config-item data.
     */
    private void assemblyConfItemValidFailCue(F7DataParamBo f7DataParamBo, RowDataValidCueBo rowDataValidCueBo,
                                              RowDataBo rowDataBo, String entityDataIde) {
        List<F7FieldValidBo> f7FieldValidBoList = rowDataValidCueBo.getF7FieldValidBoList();
        List<F7FieldValidBo> f7FieldNotExistList = f7FieldValidBoList.stream().
                filter(f7FieldValidBo -> !f7FieldValidBo.isRelF7Exist()).collect(Collectors.toList());
        List<F7FieldValidBo> buInCtrRangeNotExistList = f7FieldValidBoList.stream().
                filter(f7FieldValidBo -> !f7FieldValidBo.isBuInCtrRangeExist()).collect(Collectors.toList());
        String f7FieldNotExistStr = getF7FieldValidFailStr(f7FieldNotExistList);
        if (rowDataValidCueBo.getEntryOrSubEntryPro()
                && EntityPropertyTypeEnum.MUL_BASE_DATA_PROP.getType().equals(f7DataParamBo.getFieldType())) {
            Object entryOrSubEntryId = f7FieldNotExistList.get(0).getParentId();
            rowDataValidCueBo.getMulF7ProNotExistsSb()
                    .append(MessageFormat.format(TransferValidCueEnum.CONF_ENTRY_MUL_F7.getValidCue(),
                            f7DataParamBo.getConfItemEntityNum(), rowDataBo.getPkId().toString(), entityDataIde,
                            rowDataValidCueBo.getEntryOrSubEntryName(), entryOrSubEntryId.toString(),
                            f7FieldNotExistStr, getMulF7ValidFailStr(f7FieldNotExistList)))
                    .append("\r\n");
        } else if (rowDataValidCueBo.getEntryOrSubEntryPro()
                && EntityPropertyTypeEnum.BASE_DATA_PROP.getType().equals(f7DataParamBo.getFieldType())) {
            Object entryOrSubEntryId = f7FieldNotExistList.get(0).getParentId();
            rowDataValidCueBo.getMulF7ProNotExistsSb().append(MessageFormat.format(TransferValidCueEnum.CONF_ENTRY_F7.getValidCue(),
                            f7DataParamBo.getConfItemEntityNum(), rowDataBo.getPkId().toString(), entityDataIde,
                            rowDataValidCueBo.getEntryOrSubEntryName(), entryOrSubEntryId.toString(), f7FieldNotExistStr))
                    .append("\r\n");
        } else if (EntityPropertyTypeEnum.BASE_DATA_PROP.getType().equals(f7DataParamBo.getFieldType())) {
            if (CollectionUtils.isNotEmpty(f7FieldNotExistList)) {
                rowDataValidCueBo.getF7ProNotExistsSb()
                        .append(MessageFormat.format(TransferValidCueEnum.CONF_F7.getValidCue(),
                                f7DataParamBo.getConfItemEntityNum(), rowDataBo.getPkId().toString(), entityDataIde,
                                f7FieldNotExistStr))
                        .append("\r\n");
            } else if (CollectionUtils.isNotEmpty(buInCtrRangeNotExistList)) {
                rowDataValidCueBo.getBuInCtrRangeNotExistSb()
                        .append(MessageFormat.format(TransferValidCueEnum.CONF_F7_CTR.getValidCue(),
                                f7DataParamBo.getConfItemEntityNum(), rowDataBo.getPkId().toString(), entityDataIde))
                        .append("\r\n");
            }
        } else if (EntityPropertyTypeEnum.MUL_BASE_DATA_PROP.getType().equals(f7DataParamBo.getFieldType())) {
            rowDataValidCueBo.getMulF7ProNotExistsSb()
                    .append(MessageFormat.format(TransferValidCueEnum.CONF_MUL_F7.getValidCue(),
                            f7DataParamBo.getConfItemEntityNum(), rowDataBo.getPkId().toString(), entityDataIde,
                            f7FieldNotExistStr, getMulF7ValidFailStr(f7FieldNotExistList)))
                    .append("\r\n");
        }
    }

    /**
     * Checks each entry row. Only base-data, multi-select and sub-entry fields are looked at: a
     * field named like the property is compared directly, and a sub-entry is searched one level
     * down. Each failing field bo goes on the entry row's cue, and only cues with a failure are
     * returned.
     */
    private List<RowDataValidCueBo> comparisonEntryF7DataAndUpdate(F7DataParamBo f7DataParamBo, RowDataValidCueBo rowDataValidCueBo, F7FieldValidBo f7FieldValidBo, List<RowDataBo> entryRowDataBoList) {
        List<RowDataValidCueBo> entryRowDataValidCueBoList = new ArrayList<>(10);
        for (RowDataBo entryRowBo : entryRowDataBoList) {
            RowDataValidCueBo entryRowDataValidCueBo = new RowDataValidCueBo(f7DataParamBo.getMainEntityNumber(), f7DataParamBo.getConfItemEntity());
            for (FieldBo entryFbo : entryRowBo.getFieldBoList()) {
                String entryFboType = entryFbo.getFieldType();
                if (StringUtils.isEmpty(entryFboType)) {
                    continue;
                }
                if (!(EntityPropertyTypeEnum.BASE_DATA_PROP.getType().equals(entryFboType)
                        || EntityPropertyTypeEnum.MUL_BASE_DATA_PROP.getType().equals(entryFboType)
                        || EntityPropertyTypeEnum.SUB_ENTRY_PROP.getType().equals(entryFboType))) {
                    continue;
                }
                F7FieldValidBo entryF7FieldValidBo = new F7FieldValidBo(f7DataParamBo.getF7EntityNumber(),
                        f7DataParamBo.getProName());
                String fieldName = entryFbo.getFieldName();
                // Entry cues take the parent row's pk so later steps group and report them under
                // that row.
                entryRowDataValidCueBo.setEntityDataPkId(rowDataValidCueBo.getEntityDataPkId());
                // The display name and data pk are inherited from the parent row's field bo.
                entryF7FieldValidBo.setF7ProDisplayName(f7FieldValidBo.getF7ProDisplayName())
                        .setDataPkId(f7FieldValidBo.getDataPkId());
                if (f7DataParamBo.getProName().equals(fieldName)) {
                    comparisonF7DataAndUpdate(entryFbo, f7DataParamBo, entryF7FieldValidBo);
                } else if (EntityPropertyTypeEnum.SUB_ENTRY_PROP.getType().equals(entryFboType)) {
                    compareSubEntryF7DataAndUpdate(f7DataParamBo, entryF7FieldValidBo, entryFbo);
                }
                if (!entryF7FieldValidBo.isRelF7Exist()) {
                    entryRowDataValidCueBo.getF7FieldValidBoList().add(entryF7FieldValidBo);
                    entryRowDataValidCueBo.setValidSuccess(Boolean.FALSE);
                }
            }
            if (!entryRowDataValidCueBo.getValidSuccess()) {
                entryRowDataValidCueBoList.add(entryRowDataValidCueBo);
            }
        }
        return entryRowDataValidCueBoList;
    }

    /**
     * Every sub-entry field named like the property reports into the one field bo passed in. Its
     * type is written onto the shared param bo before comparing, so the last such field seen
     * decides the type later steps use.
     */
    private void compareSubEntryF7DataAndUpdate(F7DataParamBo f7DataParamBo,
                                                F7FieldValidBo f7FieldValidBo,
                                                FieldBo entryFbo) {
        List<RowDataBo> subEntryRowDataBoList = ConfItemUtils.getRowDataBoList(entryFbo.getFieldValue());
        for (RowDataBo subEntryRowDataBo : subEntryRowDataBoList) {
            List<FieldBo> subEntryFieldBoList = subEntryRowDataBo.getFieldBoList();
            for (FieldBo subEntryFieldBo : subEntryFieldBoList) {
                if (f7DataParamBo.getProName().equals(subEntryFieldBo.getFieldName())) {
                    f7DataParamBo.setFieldType(subEntryFieldBo.getFieldType());
                    comparisonF7DataAndUpdate(subEntryFieldBo, f7DataParamBo, f7FieldValidBo);
                }
            }
        }
        // Edited sub-entry rows are set back on the entry field.
        entryFbo.setFieldValue(subEntryRowDataBoList);
    }

    /**
     * Dispatches on the param bo's field type; any other type leaves the field and its field bo
     * untouched.
     */
    private void comparisonF7DataAndUpdate(FieldBo fieldBo, F7DataParamBo f7DataParamBo,
                                           F7FieldValidBo f7FieldValidBo) {
        Map<String, Object> dbF7EntityNumVsIdMap = f7DataParamBo.getDbRelF7NumVsIdMap();
        Set<Object> dbRelF7IdSet = f7DataParamBo.getDbRelF7IdSet();
        if (EntityPropertyTypeEnum.BASE_DATA_PROP.getType().equals(f7DataParamBo.getFieldType())) {
            List<FieldBo> f7FieldBoList = ConfItemUtils.getFieldBoList(fieldBo.getFieldValue());
            f7DataParamBo.setF7PkIdVal(f7FieldBoList.get(0).getFieldValue());
            // There must be at least one subfield; any second subfield is read as the number, a
            // null number as empty.
            String numberValue = f7FieldBoList.size() == 1 ? "" : Objects.toString(f7FieldBoList.get(1).getFieldValue(), "");
            f7DataParamBo.setF7NumberVal(numberValue);
            f7DataParamBo.setF7FieldBoList(f7FieldBoList);
            compareF7Data(fieldBo, f7DataParamBo, f7FieldValidBo);
        } else if (EntityPropertyTypeEnum.MUL_BASE_DATA_PROP.getType().equals(f7DataParamBo.getFieldType())) {
            compareMulF7Data(fieldBo, f7FieldValidBo, dbF7EntityNumVsIdMap, dbRelF7IdSet);
        }
    }

    /**
     * Each selected item is a row whose 'fbasedataid' subfield holds the id followed by the
     * number. An id absent from the database is rewritten when its number is found; otherwise the
     * field bo is marked failed and the id-to-number pair recorded. Items of an entity without
     * numbers are neither rewritten nor reported, and this method never sets the field bo back to
     * existing.
     */
    private void compareMulF7Data(FieldBo fieldBo, F7FieldValidBo f7FieldValidBo,
                                  Map<String, Object> dbF7EntityNumVsIdMap, Set<Object> dbRelF7IdSet) {
        List<RowDataBo> mulRowDataBoList = ConfItemUtils.getRowDataBoList(fieldBo.getFieldValue());
        Map<Object, String> failRelF7IdVsNumMap = f7FieldValidBo.getRelF7IdVsNumMap();
        boolean containsNumber = ConfItemUtils.entityContainsNumber(MetadataUtils.getMainEntityType(f7FieldValidBo.getF7EntityNumber()));
        for (RowDataBo mulRowDataBo : mulRowDataBoList) {
            List<FieldBo> mulFieldBoList = mulRowDataBo.getFieldBoList();
            for (FieldBo mulFieldBo : mulFieldBoList) {
                String mulFieldName = mulFieldBo.getFieldName();
                if ("fbasedataid".equals(mulFieldName)) {
                    List<FieldBo> mulBaseFieldBoList = ConfItemUtils.getFieldBoList(mulFieldBo.getFieldValue());
                    Object pkIdValue = mulBaseFieldBoList.get(0).getFieldValue();
                    // With a number field, the second subfield is cast to String.
                    String numberValue = containsNumber ? (String) mulBaseFieldBoList.get(1).getFieldValue() : null;
                    if (!dbRelF7IdSet.contains(pkIdValue) && containsNumber) {
                        Object dbRelF7PkId = dbF7EntityNumVsIdMap.get(numberValue);
                        if (dbRelF7PkId != null) {
                            mulBaseFieldBoList.get(0).setFieldValue(dbRelF7PkId);
                            mulFieldBo.setFieldValue(mulBaseFieldBoList);
                        } else {
                            f7FieldValidBo.setRelF7Exist(false);
                            // Failed pairs feed both the in-packet recheck and the message text.
                            failRelF7IdVsNumMap.put(pkIdValue, numberValue);
                            f7FieldValidBo.setParentId(fieldBo.getParentId());
                        }
                    }
                }
            }
        }
        // The edited item rows are set back on the field.
        fieldBo.setFieldValue(mulRowDataBoList);
    }

    /**
     * Order of checks: an id found in the database keeps the reference; otherwise a known number
     * rewrites it; otherwise the reference fails, except whitelisted single person fields, which
     * take the current user and count as existing.
     */
    private void compareF7Data(FieldBo fieldBo, F7DataParamBo f7DataParamBo,
                               F7FieldValidBo f7FieldValidBo) {
        Object f7PkIdVal = f7DataParamBo.getF7PkIdVal();
        Set<Object> dbRelF7IdSet = f7DataParamBo.getDbRelF7IdSet();
        String f7NumberVal = f7DataParamBo.getF7NumberVal();
        Map<String, Object> dbRelF7NumVsIdMap = f7DataParamBo.getDbRelF7NumVsIdMap();
        Set<String> dbRelF7NumSet = dbRelF7NumVsIdMap.keySet();
        String proName = f7DataParamBo.getProName();
        List<FieldBo> f7FieldBoList = f7DataParamBo.getF7FieldBoList();
        if (dbRelF7IdSetContainsPkId(dbRelF7IdSet, f7PkIdVal)) {
            f7FieldValidBo.setRelF7Exist(true);
            f7FieldValidBo.setF7RelId(f7PkIdVal);
        } else {
            if (CollectionUtils.isNotEmpty(dbRelF7NumSet) && dbRelF7NumSet.contains(f7NumberVal)) {
                setF7BoValue(fieldBo, f7FieldValidBo, f7DataParamBo);
            } else {
                f7FieldValidBo.setRelF7Exist(false);
                f7FieldValidBo.setF7RelId(f7PkIdVal);
                // The parent id identifies the entry row in messages.
                f7FieldValidBo.setParentId(fieldBo.getParentId());
                if (isSysPersonPro(f7DataParamBo) && EntityPropertyTypeEnum.BASE_DATA_PROP.getType().equals(f7DataParamBo.getFieldType())) {
                    LOG.info("comparisonF7DataAndUpdate isSysPersonField,proName={},f7PkIdVal={},f7NumberVal={},dbRelF7IdSet={},dbRelF7NumSet={}", proName, f7PkIdVal, f7NumberVal, dbRelF7IdSet, dbRelF7NumSet);
                    if (!f7FieldValidBo.isRelF7Exist()) {
                        setSysPersonIdAndNumNoExistF7(fieldBo, f7FieldValidBo, f7FieldBoList);
                    }
                    f7FieldValidBo.setRelF7Exist(true);
                }
            }
        }
    }

    /**
     * HashSet.contains uses equals, and Integer 5 never equals Long 5L, so an Integer id is
     * widened to Long first; any other type is compared as it is.
     */
    private boolean dbRelF7IdSetContainsPkId(Set<Object> dbRelF7IdSet, Object f7PkIdVal) {
        if (f7PkIdVal instanceof Integer) {
            f7PkIdVal = Long.parseLong(f7PkIdVal.toString());
        }
        return dbRelF7IdSet.contains(f7PkIdVal);
    }


    /**
     * Rewrites the ref to the database id found by number. fieldBo's old relF7IdVal is read before
     * it is overwritten, so the old-to-new entry records the packet id. f7RelId gets the new id, which
     * the org range check looks up.
     */
    private void setF7BoValue(FieldBo fieldBo, F7FieldValidBo f7FieldValidBo, F7DataParamBo f7DataParamBo) {
        Map<String, Object> dbRelF7NumVsIdMap = f7DataParamBo.getDbRelF7NumVsIdMap();
        String f7NumberVal = f7DataParamBo.getF7NumberVal();
        Object dbF7Id = dbRelF7NumVsIdMap.get(f7NumberVal);
        // The old-to-new entry is kept only for base-data controlled entities.
        if (MetadataUtils.checkBaseDataCtrl(f7DataParamBo.getMainEntityNumber())) {
            relOrgF7OldIdVsNewIdMap.put(fieldBo.getRelF7IdVal(), dbF7Id);
        }
        // The id subfield and both cached reference ids get the database id.
        f7DataParamBo.getF7FieldBoList().get(0).setFieldValue(dbF7Id);
        f7DataParamBo.getF7FieldBoList().get(0).setRelF7IdVal(dbF7Id);

        fieldBo.setRelF7IdVal(dbF7Id);
        fieldBo.setFieldValue(f7DataParamBo.getF7FieldBoList());
        f7FieldValidBo.setRelF7Exist(true);
        f7FieldValidBo.setF7RelId(dbF7Id);
    }


    /**
     * Only the id subfield is replaced; any number subfield keeps its packet value.
     */
    private void setSysPersonIdAndNumNoExistF7(FieldBo fieldBo, F7FieldValidBo f7FieldValidBo, List<FieldBo> f7BoList) {
        f7FieldValidBo.setRelF7Exist(true);
        fieldBo.setRelF7IdVal(curUserId);
        f7BoList.get(0).setFieldValue(curUserId);
        f7BoList.get(0).setRelF7IdVal(curUserId);
        fieldBo.setFieldValue(f7BoList);
    }


    /**
     * Collects lookup keys from every field of this property: a non-null subfield named 'id' gives
     * an id, and any other non-null subfield gives a number string. Example: subfields id=5 and
     * number='A01' give idList [5] and numberList ['A01']. A field with no subfields adds its
     * cached reference id directly, without a null or duplicate check.
     */
    private EntityRelF7FilterParamBo getEntityRelF7FilterBo(List<RowDataBo> rowDataBoList, String proName) {
        EntityRelF7FilterParamBo relF7FilterBo = new EntityRelF7FilterParamBo();
        if (CollectionUtils.isEmpty(rowDataBoList)) {
            return relF7FilterBo;
        }
        List<FieldBo> relF7FieldBoList = ConfItemUtils.getRelF7FieldBoByPropName(rowDataBoList, proName);
        Set<Object> idSet = new HashSet<>(16);
        Set<String> numSet = new HashSet<>(16);
        for (FieldBo f7FieldBo : relF7FieldBoList) {
            Object relF7IdVal = f7FieldBo.getRelF7IdVal();
            List<FieldBo> f7FieldBoList = ConfItemUtils.getFieldBoList(f7FieldBo.getFieldValue());
            for (FieldBo f7Bo : f7FieldBoList) {
                if ("id".equals(f7Bo.getFieldName()) && f7Bo.getFieldValue() != null) {
                    idSet.add(f7Bo.getFieldValue());
                } else if (f7Bo.getFieldValue() != null) {
                    numSet.add(f7Bo.getFieldValue().toString());
                }
            }
            if (CollectionUtils.isEmpty(f7FieldBoList)) {
                relF7FilterBo.getIdList().add(relF7IdVal);
            }
        }
        // Ids and numbers from subfields are de-duplicated by the sets before being added.
        relF7FilterBo.getIdList().addAll(idSet);
        relF7FilterBo.getNumberList().addAll(numSet);
        return relF7FilterBo;
    }

    /**
     * For a history entity, database versions that are not current and whose id is missing from
     * the packet are checked for references. Only when some are referenced does
     * assemblyHisEntityErrMsg build messages and error id sets.
     */
    public void validNeedAllHisData(RowDataUpParamBo rowDataUpParamBo, List<DynamicObject> dbEntityDynList,
                                    List<RowDataBo> entityRowDataBoList) {
        String entityNumber = rowDataUpParamBo.getEntityNumber();
        Set<Object> dataPkIdSet = entityRowDataBoList.stream().map(RowDataBo::getPkId).collect(Collectors.toSet());
        // Current versions are excluded, as are versions the packet still carries.
        List<DynamicObject> dbNotExistInPacketDataList = dbEntityDynList.stream().
                filter(dyn -> !dyn.getBoolean("iscurrentversion") && !dataPkIdSet.contains(dyn.get("id"))).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(dbNotExistInPacketDataList)) {
            return;
        }
        IDataEntityType dynEntityType = MetadataUtils.getMainEntityType(entityNumber);
        List<Object> notExistPkIdList = dbNotExistInPacketDataList.stream()
                .map(dyn -> dyn.get("id")).collect(Collectors.toList());
        // Maps each missing version id to its business object id; toMap rejects duplicate keys.
        Map<Object, Long> notExistPkIdVsBoIdMap = dbNotExistInPacketDataList.stream().
                collect(Collectors.toMap(dyn -> dyn.get("id"), dyn -> dyn.getLong("boid")));
        Set<Object> notExistBoIdSet = new HashSet<>(notExistPkIdVsBoIdMap.values());
        // The entity type is cast to BasedataEntityType for the reference check.
        Map<Object, BaseDataCheckRefrenceResult> cheRelResultMap = ConfItemUtils.checkRef((BasedataEntityType) dynEntityType,
                notExistPkIdList.toArray(new Object[0]));
        if (cheRelResultMap == null || cheRelResultMap.size() == 0) {
            return;
        }

        assemblyHisEntityErrMsg(rowDataUpParamBo, entityRowDataBoList, notExistPkIdVsBoIdMap, notExistBoIdSet, cheRelResultMap);
    }

    /**
     * For each referenced missing version, reports the packet rows of the same business object and
     * marks them and their config items as failed. It ends by adding the config-item ids and every
     * row of each reported business object to the all-errors set, then sets the check message.
     */
    private void assemblyHisEntityErrMsg(RowDataUpParamBo rowDataUpParamBo, List<RowDataBo> needMoveRecList,
                                         Map<Object, Long> notExistPkIdVsBoIdMap, Set<Object> notExistBoIdSet,
                                         Map<Object, BaseDataCheckRefrenceResult> cheRelResultMap) {
        String entityNumber = rowDataUpParamBo.getEntityNumber();
        // Rows of the affected business objects, excluding rows whose boId equals their own pk.
        Map<Long, List<RowDataBo>> notExistIdVsRowDataListMap = needMoveRecList.stream().
                filter(rowDataBo -> notExistBoIdSet.contains(rowDataBo.getBoId()) && !rowDataBo.getBoId().equals(rowDataBo.getPkId())).
                collect(Collectors.groupingBy(RowDataBo::getBoId));
        // Placeholders: config item number, data id, data identifier, reference message.
        String confEntityCueDesc = ResManager.loadKDString(
                "配置项实体为{0}，数据id为{1}，数据标识为{2}，{3}，请检查。",
                "ConfItemValidBo_0", "hdtc-hrcc-business", new Object[0]);
        // Placeholders: config item number, config-item id, config-item identifier, entity number,
        // row id, reference message.
        String relEntityCueDesc = ResManager.loadKDString(
                "配置项实体为{0}，数据id为{1}，数据标识为{2}的关联的实体为{3}，的数据标识{4}，{5}，请检查。",
                "ConfItemValidBo_1", "hdtc-hrcc-business", new Object[0]);
        StringBuilder cheHisErrCueMsgSb = new StringBuilder();
        Set<Object> cheErrAllPkIdSet = rowDataUpParamBo.getCheErrPkIdSet();
        Set<Object> cheErrConfItemPkIdSet = rowDataUpParamBo.getCheErrConfItemPkIdSet();
        Set<Long> boIdSet = new HashSet<>(16);
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        boolean containsNumber = ConfItemUtils.entityContainsNumber(mainEntityType);
        boolean containsName = ConfItemUtils.entityContainsProName(mainEntityType, "name");
        for (Map.Entry<Object, BaseDataCheckRefrenceResult> relEntry : cheRelResultMap.entrySet()) {
            if (!relEntry.getValue().isRefence()) {
                continue;
            }
            // Result keys are version ids, mapped back to their business object.
            Long notExistBoId = notExistPkIdVsBoIdMap.get(relEntry.getKey());
            // A BO with no other version in the packet reports its packet rows, the current one
            // included.
            List<RowDataBo> rowDataBoList = notExistIdVsRowDataListMap.computeIfAbsent(notExistBoId, boId -> needMoveRecList.stream()
                    .filter(rowDataBo -> boId.equals(rowDataBo.getBoId())).collect(Collectors.toList()));
            for (RowDataBo rowDataBo : rowDataBoList) {
                String notExistRowDataStructId = rowDataBo.getStructLongId();
                // The config-item id is the part of the struct id before the first '!'; it is
                // parsed as a long below.
                String confItemPkId = notExistRowDataStructId.split("!")[0];
                String entityDataIde = ConfItemUtils.getEntityDataIde(containsName, containsNumber, rowDataBo.getFieldBoList());
                // An empty struct id is only logged; processing goes on.
                if (StringUtils.isEmpty(notExistRowDataStructId)) {
                    LOG.info("compareMainEntityAndUpId,his data,ConfItemNumber={},EntityNumber={},pkId={}",
                            rowDataUpParamBo.getConfItemNumber(), rowDataUpParamBo.getEntityNumber(), rowDataBo.getPkId());
                }
                String relMsg = ConfItemUtils.buildRefMessage(relEntry.getValue());
                cheErrConfItemPkIdSet.add(Long.valueOf(confItemPkId));
                cheErrAllPkIdSet.add(rowDataBo.getPkId());
                String hisRelCheCueErrMsg;
                if (rowDataUpParamBo.getRelEntity()) {
                    // For related entities, the config-item row comes from confItemRowDataMap, which
                    // main-entity validation fills only for an entity with an F7 property; without
                    // that row the message carries the config-item id and no data identifier.
                    RowDataBo confItemRowDataBo = confItemRowDataMap.get(Long.parseLong(confItemPkId));
                    String confItemEntityDataIde = confItemRowDataBo == null ? "" : ConfItemUtils.getEntityDataIde(containsName, containsNumber, confItemRowDataBo.getFieldBoList());
                    hisRelCheCueErrMsg = MessageFormat.format(relEntityCueDesc, rowDataUpParamBo.getConfItemNumber(),
                            confItemPkId, confItemEntityDataIde, entityNumber, rowDataBo.getPkId().toString(), relMsg);
                } else {
                    // Config-item rows report themselves with their own pk and identifier.
                    hisRelCheCueErrMsg = MessageFormat.format(confEntityCueDesc, rowDataUpParamBo.getConfItemNumber(),
                            rowDataBo.getPkId().toString(), entityDataIde, relMsg);
                }
                cheHisErrCueMsgSb.append(hisRelCheCueErrMsg).append("\r\n");
                // Remembered so every version of this business object in the packet is marked
                // below.
                boIdSet.add(rowDataBo.getBoId());
            }
        }
        LOG.info("assemblyHisEntityErrMsg,before add bo of all vid data,isRefence.vids={},cheErrConfItemPkIdSet={}", cheErrAllPkIdSet, cheErrConfItemPkIdSet);
        // Config-item ids join the all-errors set alongside the row ids.
        cheErrAllPkIdSet.addAll(cheErrConfItemPkIdSet);
        cheErrAllPkIdSet.addAll(needMoveRecList.stream().
                filter(rowDataBo -> boIdSet.contains(rowDataBo.getBoId())).map(RowDataBo::getPkId).collect(Collectors.toSet()));
        // Overwrites any earlier message, so a duplicate-key message written before this call is
        // lost; validPacketPkIdRepeat appends instead.
        rowDataUpParamBo.setCheckErrCueMsg(cheHisErrCueMsgSb.toString());
    }

    /**
     * Groups packet rows by pk; each pk held by more than one row is added to the error set and
     * gets a message listing the identifiers of all its rows.
     */
    public void validPacketPkIdRepeat(RowDataUpParamBo rowDataUpParamBo) {
        List<RowDataBo> needMoveRecList = rowDataUpParamBo.getEntityRowDataBoList();
        if (CollectionUtils.isEmpty(needMoveRecList)) {
            return;
        }
        Set<Object> cheErrAllPkIdSet = rowDataUpParamBo.getCheErrPkIdSet();
        Map<Object, List<RowDataBo>> pkIdGroupBoListMap = needMoveRecList.stream().collect(Collectors.groupingBy(RowDataBo::getPkId));
        // Placeholders: entity number, duplicated id, joined identifiers.
        String entityCueDesc = ResManager.loadKDString(
                "实体为{0}，数据id为{1}，数据标识为”{2}“发生主键冲突，请检查后重新打包传输同步。",
                "ConfItemValidBo_2", "hdtc-hrcc-business", new Object[0]);
        String entityNumber = rowDataUpParamBo.getEntityNumber();
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        boolean containsNumber = ConfItemUtils.entityContainsNumber(mainEntityType);
        boolean containsName = ConfItemUtils.entityContainsProName(mainEntityType, "name");
        StringBuilder idRepeatCueSb = new StringBuilder();
        for (Map.Entry<Object, List<RowDataBo>> boEntry : pkIdGroupBoListMap.entrySet()) {
            Object pkId = boEntry.getKey();
            List<RowDataBo> rowDataList = boEntry.getValue();
            if (rowDataList.size() > 1) {
                cheErrAllPkIdSet.add(pkId);
                StringBuilder repeatIdDataIdeSb = new StringBuilder();
                for (RowDataBo rowDataBo : rowDataList) {
                    repeatIdDataIdeSb.append(ConfItemUtils.getEntityDataIde(containsName, containsNumber, rowDataBo.getFieldBoList())).append(";");
                }
                // Drops the trailing ';'. Example: identifiers 'A' and 'B' give 'A;B'.
                String repeatIdDataIde = repeatIdDataIdeSb.substring(0, repeatIdDataIdeSb.lastIndexOf(";"));
                idRepeatCueSb.append(MessageFormat.format(entityCueDesc, entityNumber, pkId.toString(), repeatIdDataIde)).append("\r\n");
            }
        }
        StringBuilder errMsgSb = new StringBuilder();
        // An existing message is kept and followed by a line break and the new lines; an empty one
        // is replaced.
        if (StringUtils.isNotEmpty(rowDataUpParamBo.getCheckErrCueMsg())) {
            errMsgSb.append(rowDataUpParamBo.getCheckErrCueMsg()).append("\r\n").append(idRepeatCueSb);
        } else {
            errMsgSb.append(idRepeatCueSb);
        }
        rowDataUpParamBo.setCheckErrCueMsg(errMsgSb.toString());
    }

    /**
     * Joins each field bo's failed numbers with ';' but adds no separator between field bos.
     * Example: numbers A and B in one field bo and C in the next give something like 'A;BC'.
     */
    private String getMulF7ValidFailStr(List<F7FieldValidBo> f7FieldValidBoList) {
        StringBuilder f7FieldValidSb = new StringBuilder();
        for (F7FieldValidBo f7FieldValidBo : f7FieldValidBoList) {
            f7FieldValidSb.append(String.join(";", f7FieldValidBo.getRelF7IdVsNumMap().values()));
        }
        return f7FieldValidSb.toString();
    }

    /**
     * Each field bo adds 'name(display name);'. Example: a property org shown as Organization
     * gives 'org(Organization);'; an empty list gives an empty string.
     */
    public String getF7FieldValidFailStr(List<F7FieldValidBo> f7FieldValidBoList) {
        StringBuilder f7FieldValidSb = new StringBuilder();
        f7FieldValidBoList.forEach(f7FieldValidBo -> {
            f7FieldValidSb.append(f7FieldValidBo.getF7ProName())
                    .append('(')
                    .append(f7FieldValidBo.getF7ProDisplayName())
                    .append(')')
                    .append(";");
        });
        return f7FieldValidSb.toString();
    }

    public String getConfItemEntityNumber() {
        return confItemEntityNumber;
    }

    public void setConfItemEntityNumber(String confItemEntityNumber) {
        this.confItemEntityNumber = confItemEntityNumber;
    }

    public boolean isAllSuccess() {
        return isAllSuccess;
    }

    public void setAllSuccess(boolean allSuccess) {
        isAllSuccess = allSuccess;
    }

    /**
     * Failed cues accumulated across every validated property.
     */
    public List<RowDataValidCueBo> getF7RowDataValidCueBoList() {
        return f7RowDataValidCueBoList;
    }

    public void setF7RowDataValidCueBoList(List<RowDataValidCueBo> f7RowDataValidCueBoList) {
        this.f7RowDataValidCueBoList = f7RowDataValidCueBoList;
    }

    /**
     * Returns the live map filled by validConfItemData.
     */
    public Map<String, List<RowDataBo>> getEntityRowDataBoMap() {
        return entityRowDataBoMap;
    }


    /**
     * Returns the live map of packet id to database id filled during validation.
     */
    public Map<Object, Object> getRelOrgF7OldIdVsNewIdMap() {
        return relOrgF7OldIdVsNewIdMap;
    }
}
