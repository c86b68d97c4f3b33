/*
 * Loads an archive attachment import configuration into a FileImportConfigBo and checks uploaded
 * file names against it. getConfigBoById reads the stored record and builds three things: the key
 * fields, the show fields with their property types, and one sub scene per configuration row
 * carrying file limits and a chain of related entities leading to the main entity.
 * validateFileNameByConfig takes a preview result that holds this configuration and the file list.
 * It parses each name into key values and checks format, size and same-name count. It then queries
 * the related entities per sub scene, requires each file to match exactly one record, and checks
 * that record's existing file count. Every outcome is written into the per-file result objects
 * inside the preview result, and later steps skip files already marked as failed.
 */
package kd.hdtc.hrcc.business.domain.fileimport.impl;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.enums.FileImportTipsEnum;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.EntityBo;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportConfigDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportConfigEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.file.FileImportFieldDealServiceFactory;
import kd.hdtc.hrcc.business.domain.fileimport.file.IFileFieldDealService;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigEntityRelTreeBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFieldBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFileFieldInfoBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFileFieldInfoBo.FileInfo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportPreviewResultBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSingleFilePreviewResultBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubSceneBo;
import kd.hdtc.hrcc.business.domain.fileimport.utils.EntityFieldDealUtils;
import kd.hdtc.hrcc.business.domain.fileimport.utils.FileImportFileNameUtils;
import kd.hdtc.hrcc.common.enums.FileFieldTypeEnum;
import kd.hdtc.hrcc.common.enums.FileImportPreviewStatusEnum;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.HDTCArrayUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 档案附件导入-方案领域服务实现
 *
 * @see kd.hdtc.hrcc.business.domain.fileimport.IFileImportConfigDomainService
 */
public class FileImportConfigDomainServiceImpl implements IFileImportConfigDomainService {

    /**
     * Shared logger; most steps log start, end and elapsed milliseconds so slow queries can be
     * traced per sub scene.
     */
    private static Log LOG = LogFactory.getLog(FileImportConfigDomainServiceImpl.class);

    /**
     * Reads configuration records; resolved once in the constructor and used only by
     * getConfigBoById.
     */
    private IFileImportConfigEntityService fileImportConfigEntityService;

    /**
     * Resolves the entity service through ServiceFactory, so an instance is usable as soon as it
     * is constructed.
     */
    public FileImportConfigDomainServiceImpl() {
        fileImportConfigEntityService = ServiceFactory.getService(IFileImportConfigEntityService.class);
    }

    /**
     * 根据配置id获取配置基础信息
     *
     * @param configId configId
     */
    @Override
    public FileImportConfigBo getConfigBoById(Long configId) {
        LOG.info("getConfigBoById start configId:{}", configId);
        // A missing record makes this method return null rather than an empty bo, so callers must
        // check for null.
        DynamicObject configDyn = fileImportConfigEntityService.queryConfigById(configId);
        if (configDyn == null) {
            return null;
        }
        LOG.info("getConfigBoById have data configId:{},configName:{}", configId, configDyn.get("name"));
        FileImportConfigBo fileImportConfigBo = new FileImportConfigBo();
        fileImportConfigBo.setConfigId(configDyn.getLong("id"));
        fileImportConfigBo.setConfigNumber(configDyn.getString("number"));
        fileImportConfigBo.setConfigName(configDyn.getString("name"));
        fileImportConfigBo.setPrompt(configDyn.getString("prompt"));
        // Runs after setPrompt so that the bo it receives already carries the prompt text.
        FileImportConfigBo.dealPromptInfo(fileImportConfigBo);
        fileImportConfigBo.setMainEntityNumber(configDyn.getString("mainentity.number"));
        // 处理关键字段信息
        String keyFieldStr = configDyn.getString("keyfields");
        // keyfields is a comma separated string; empty pieces are dropped, and LinkedHashSet keeps
        // the configured order. For example "a.x,,a.y" yields two key fields.
        if (StringUtils.isNotEmpty(keyFieldStr)) {
            LinkedHashSet<FileImportFieldBo> keyFieldSet =
                    Arrays.stream(keyFieldStr.split(",")).filter(data -> StringUtils.isNotEmpty(data))
                            .map(FileImportFieldBo::new).collect(Collectors.toCollection(LinkedHashSet::new));
            fileImportConfigBo.setKeyFieldSet(keyFieldSet);
            // Sets each key field's data type from entity metadata; validateFileNameByConfig later
            // uses that type to parse file name values as Date, long or plain text.
            renderFieldType(keyFieldSet);
        }
        // 处理显示字段信息
        DynamicObjectCollection showFieldEntityCollection = configDyn.getDynamicObjectCollection("showfieldentryentity");
        // Each show field row contributes its showcolnumber, in row order; these fields are
        // queried and shown for every matched record.
        if (CollectionUtils.isNotEmpty(showFieldEntityCollection)) {
            LinkedHashSet<FileImportFieldBo> showFieldSet = showFieldEntityCollection.stream()
                .map(data -> data.getString("showcolnumber")).map(FileImportFieldBo::new)
                .collect(Collectors.toCollection(LinkedHashSet::new));
            fileImportConfigBo.setShowFieldSet(showFieldSet);
            renderFieldType(showFieldSet);
        }
        // 处理子场景信息
        DynamicObjectCollection configEntityCollection = configDyn.getDynamicObjectCollection("cfgentryentity");
        // Sub scenes are built only when configuration rows exist; otherwise the sub scene list is
        // never set on the bo.
        if (CollectionUtils.isNotEmpty(configEntityCollection)) {
            List<FileImportSubSceneBo> fileImportSubSceneList =
                Lists.newArrayListWithExpectedSize(configEntityCollection.size());
            Map<String, DynamicObject> conditionMap = null;
            // 查询分录
            DynamicObjectCollection conditionEntityCollection = configDyn.getDynamicObjectCollection("treeentryentity");
            // Indexes the relation rows by target entity number. If two rows share a target, the
            // later row replaces the earlier one.
            if (CollectionUtils.isNotEmpty(conditionEntityCollection)) {
                conditionMap = conditionEntityCollection.stream().collect(
                    Collectors.toMap(data -> data.getString("targetentity.number"), dy -> dy, (v1, v2) -> v2));
            }
            // Copied into a final variable so the lambda below can capture it; it stays null when
            // there are no relation rows.
            final Map<String, DynamicObject> finalConditionMap = conditionMap;
            configEntityCollection.forEach(data -> {
                FileImportSubSceneBo fileImportSubSceneBo = new FileImportSubSceneBo();
                fileImportSubSceneBo.setSubSceneId(data.getLong("id"));
                fileImportSubSceneBo.setSubSceneNumber(data.getString("scenenumber"));
                fileImportSubSceneBo.setSubSceneName(data.getString("scenename"));
                fileImportSubSceneBo.setFieldType(data.getString("fieldtype"));
                fileImportSubSceneBo.setSpecialIde(data.getString("specialide"));
                fileImportSubSceneBo.setSingleUpdate(data.getBoolean("issingleupdate"));
                FileImportFieldBo fieldInfo = new FileImportFieldBo(data.getString("fieldnumber"));
                fileImportSubSceneBo.setFieldInfo(fieldInfo);
                String fieldType = data.getString("fieldtype");
                fileImportSubSceneBo.setFieldType(fieldType);
                // Fills the file count limit, size limit, formats and same-name flag from the
                // field's metadata, according to the field type.
                buildFileFieldInfoByType(fieldType, fieldInfo.getEntityNumber(), fieldInfo.getFiledNumber(),
                    fileImportSubSceneBo);
                // 构建关系结构
                FileImportConfigEntityRelTreeBo fileImportConfigEntityRelTreeBo =
                    buildConfigEntityRelTree(finalConditionMap, fieldInfo.getEntityNumber(),
                        fileImportConfigBo.getMainEntityNumber());
                // A null tree is stored when the field's entity is neither the main entity nor a
                // target in the relation rows.
                fileImportSubSceneBo.setRelTreeBo(fileImportConfigEntityRelTreeBo);
                fileImportSubSceneList.add(fileImportSubSceneBo);
            });
            fileImportConfigBo.setFileImportSubSceneList(fileImportSubSceneList);
        }
        LOG.info("getConfigBoById end configId:{}", configId);
        return fileImportConfigBo;
    }

    /**
     * Builds the chain from an entity up to the main entity by recursion. The main entity gives a
     * root node. Any other entity needs a relation row whose source entity is then resolved as the
     * parent. For example, with rows C→B and B→A, where A is the main entity, C yields C(parent
     * B(parent A, root)). The method returns null when the entity has no row, or when conditionMap
     * is null.
     */
    private FileImportConfigEntityRelTreeBo buildConfigEntityRelTree(Map<String, DynamicObject> conditionMap,
        String entityNumber, String mainEntityNumber) {
        FileImportConfigEntityRelTreeBo fileImportConfigEntityRelTreeBo = null;
        if (StringUtils.equals(entityNumber, mainEntityNumber)) {
            fileImportConfigEntityRelTreeBo = new FileImportConfigEntityRelTreeBo();
            fileImportConfigEntityRelTreeBo.setEntityNumber(entityNumber);
            fileImportConfigEntityRelTreeBo.setRoot(true);
        } else {
            // 如果不是主单
            if (conditionMap != null) {
                DynamicObject relInfo = conditionMap.get(entityNumber);
                if (relInfo != null) {
                    fileImportConfigEntityRelTreeBo = new FileImportConfigEntityRelTreeBo();
                    fileImportConfigEntityRelTreeBo.setEntityNumber(entityNumber);
                    fileImportConfigEntityRelTreeBo.setLogicalRel(relInfo.getString("logicalrel"));
                    // 子实体的关联字段
                    fileImportConfigEntityRelTreeBo.setFieldNumber(relInfo.getString("targetrelfield"));
                    // 父实体的关联字段
                    fileImportConfigEntityRelTreeBo.setRelFieldNumber(relInfo.getString("sourcerelfield"));
                    // 父实体的实体
                    String sourceNumber = relInfo.getString("sourceentity.number");
                    FileImportConfigEntityRelTreeBo parent =
                        buildConfigEntityRelTree(conditionMap, sourceNumber, mainEntityNumber);
                    fileImportConfigEntityRelTreeBo.setParent(parent);
                    fileImportConfigEntityRelTreeBo.setRoot(false);
                }
            }
        }
        return fileImportConfigEntityRelTreeBo;
    }

    // 根据不同的场景类型构建不同的文件信息
    private void buildFileFieldInfoByType(String fieldType, String entityNumber, String fieldNumber,
        FileImportSubSceneBo fileImportSubSceneBo) {
        // Picture fields allow exactly one file of at most the configured image size. Attachment
        // fields and attachment panels take their count, size and extension limits from metadata.
        // Same-named files are allowed exactly when the metadata does not check duplicate names.
        // Any other type leaves all limits at their defaults.
        if (StringUtils.equals(FileFieldTypeEnum.PICTURE.getType(), fieldType)) {
            EntityFieldDealUtils.getPictureFieldInfo(entityNumber, fieldNumber, prop -> {
                // A null property means no metadata was found for the field, so the sub scene
                // keeps its defaults; a num of 0 later disables the existing file count check.
                if (prop != null) {
                    fileImportSubSceneBo.setNum(1);
                    fileImportSubSceneBo.setSize(prop.getMaxImgSize());
                }
            });
        } else if (StringUtils.equals(FileFieldTypeEnum.ATTACHMENT_FIELD.getType(), fieldType)) {
            EntityFieldDealUtils.getAttachmentFieldInfo(entityNumber, fieldNumber, prop -> {
                if (prop != null) {
                    fileImportSubSceneBo.setNum(prop.getMaxAtmCount());
                    fileImportSubSceneBo.setSize(prop.getMaxAtmSize());
                    fileImportSubSceneBo.setFormat(prop.getExtendName());
                    fileImportSubSceneBo.setSupportSame(!prop.getCheckDuplicateFileName());
                }
            });
        } else if (StringUtils.equals(FileFieldTypeEnum.ATTACHMENT_PANEL.getType(), fieldType)) {
            EntityFieldDealUtils.getAttachmentApInfo(entityNumber, fieldNumber, prop -> {
                if (prop != null) {
                    fileImportSubSceneBo.setNum(prop.getMaxAtmCount());
                    fileImportSubSceneBo.setSize(prop.getMaxAtmSize());
                    fileImportSubSceneBo.setFormat(prop.getExtendName());
                    fileImportSubSceneBo.setSupportSame(!prop.getCheckDuplicateFileName());
                }
            });
        }
    }

    /**
     * Sets each field's data type to the Java type of its metadata property, found via
     * getFieldProp.
     */
    private void renderFieldType(LinkedHashSet<FileImportFieldBo> boSet) {
        boSet.stream().forEach(bo -> {
            DynamicProperty prop = getFieldProp(bo.getEntityNumber(), bo.getFiledNumber());
            bo.setDataType(prop.getPropertyType());
        });
    }

    /**
     * Resolves a dotted field path on an entity. If the part before the first dot names a base
     * data property, the rest of the path is resolved on that base data entity, recursively. For
     * "dept.name", the method finds the property dept, then looks up name on dept's base entity.
     * If the first part is not a base data property, it returns null. A path with no dot, or one
     * starting with a dot, is looked up as a plain property name.
     */
    private DynamicProperty getFieldProp(String entityNumber, String fieldNumber) {
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        DynamicProperty baseDataFieldProp = null;
        int index = fieldNumber.indexOf(".");
        if (index > 0) {
            String baseDataPropName = fieldNumber.substring(0, index);
            DynamicProperty prop = mainEntityType.getProperty(baseDataPropName);
            if (prop instanceof BasedataProp) {
                baseDataFieldProp = getFieldProp(((BasedataProp)prop).getBaseEntityId(), fieldNumber.substring(index + 1));
            }
            return baseDataFieldProp;
        }
        return mainEntityType.getProperty(fieldNumber);
    }

    /**
     * 根据配置校验压缩包的文件名是否合法
     *
     * @param fileImportPreviewResultBo fileImportPreviewResultBo
     * @return FileImportPreviewResultBo
     */
    @Override
    public FileImportPreviewResultBo
        validateFileNameByConfig(FileImportPreviewResultBo fileImportPreviewResultBo) {
        // A null input, a missing configuration or an empty file list returns null, not the input
        // object.
        if (fileImportPreviewResultBo == null) {
            LOG.info("validateFileNameByConfig fileImportPreviewResultBo is null");
            return null;
        }
        FileImportConfigBo fileImportConfigBo = fileImportPreviewResultBo.getFileImportConfigBo();
        List<FileInfo> fileNameList =
            fileImportPreviewResultBo.getFileNameList();
        if (fileImportConfigBo == null) {
            LOG.info("validateFileNameByConfig fileImportPreviewResultBo is null");
            return null;
        }
        if (CollectionUtils.isEmpty(fileNameList)) {
            LOG.info("validateFileNameByConfig fileNameList is null");
            return null;
        }
        LOG.info("validateFileNameByConfig start size:{}",
            fileImportPreviewResultBo.getFileNameList().size());
        // 根据specialIde获取子场景导入配置
        Map<String, FileImportSubSceneBo> subSceneMap =
            FileImportSubSceneBo.buildSubMapBySpecialIde(fileImportConfigBo.getFileImportSubSceneList());
        // Per sub scene, maps each key field's full number to the list of typed values from all
        // passing files. These lists become IN conditions in the queries.
        Map<FileImportSubSceneBo, Map<String, List<String>>> subSceneConditionListMap = new HashMap<>();
        // 校验
        LOG.info("validateFileNameByConfig validateAndBuildValueInfoByFileNameList start ");
        long startTime = System.currentTimeMillis();
        // First pass: records parse, format, size and same-name failures per file. It also stores
        // the key values and the sub scene of each parsable file, which the steps below read.
        validateAndBuildValueInfoByFileNameList(fileNameList, fileImportPreviewResultBo);

        LOG.info("validateFileNameByConfig validateAndBuildValueInfoByFileNameList end cost:{}ms.",
            System.currentTimeMillis() - startTime);
        // 校验全部
        Map<String, FileImportSingleFilePreviewResultBo> validateResult =
            fileImportPreviewResultBo.getValidateResultMap();
        // Stops before any query when every file has already failed, returning the input with
        // those failures recorded.
        Optional<FileImportSingleFilePreviewResultBo> validateResultInfo =
            validateResult.values().stream()
                .filter(data -> !StringUtils.equals(data.getPreviewStatus(), FileImportPreviewStatusEnum.FAIL.getStatus()))
                .findAny();
        if (!validateResultInfo.isPresent()) {
            LOG.info("validateFileNameByConfig all base validate data is null");
            return fileImportPreviewResultBo;
        }
        LOG.info("validateFileNameByConfig build query condition start");
        long startTimeBuildConditionTime = System.currentTimeMillis();
        // 校验完成,处理校验通过的数据
        validateResult.forEach((fileName, fileImportSingleFilePreviewResultBo) -> {
            // 跳过校验失败的文件
            if (StringUtils.equals(fileImportSingleFilePreviewResultBo.getPreviewStatus(),
                    FileImportPreviewStatusEnum.FAIL.getStatus())) {
                return;
            }
            Map<String, String> valueMap = fileImportSingleFilePreviewResultBo.getKeyFiledValue();
            String spacialIde = valueMap.get(FileImportFileNameUtils.SPACIAL_IDE);
            FileImportSubSceneBo fileImportSubSceneBo = subSceneMap.get(spacialIde);

            // getOrDefault followed by put adds the map for a newly seen sub scene; sub scenes are
            // map keys by their own equality, and the same instances come from subSceneMap.
            Map<String, List<String>> conditionListMap =
                subSceneConditionListMap.getOrDefault(fileImportSubSceneBo, new HashMap<>(16));
            // 值列表
            fileImportConfigBo.getKeyFieldSet().stream().forEach(keyField -> {
                String fullFieldNumber = keyField.getFullFiledNumber();
                // 同一个切片下,每个字段的值列表
                List conditionList = conditionListMap.getOrDefault(fullFieldNumber, new ArrayList<>(10));
                String fieldValue = valueMap.get(fullFieldNumber);
                Class<?> classType = keyField.getDataType();
                try {
                    // Values are converted to the key field's type so the IN condition compares
                    // like types. A Date field is parsed as a date, and the primitive long type is
                    // parsed with Long.parseLong; any other type stays as text. A bad value, such
                    // as "12a" for a long field, marks the file with a data format error.
                    if (StringUtils.equals(classType.getName(), "java.util.Date")) {
                        conditionList.add(HRDateTimeUtils.parseDate(fieldValue));
                    } else if (StringUtils.equals(classType.getName(), "long")) {
                        conditionList.add(Long.parseLong(fieldValue));
                    } else {
                        conditionList.add(fieldValue);
                    }
                } catch (Exception ex) {
                    fileImportSingleFilePreviewResultBo.buildFailMsg(FileImportTipsEnum.DATA_FORMAT_ERROR.getInfo());
                    return;
                }
                conditionListMap.put(fullFieldNumber, conditionList);
            });
            subSceneConditionListMap.put(fileImportSubSceneBo, conditionListMap);
        });
        // Gathers the fields to select per entity, covering key fields, show fields and the link
        // fields that join each sub scene's entity to its parent.
        Map<String, List<String>> queryFieldListMap =
            buildAllQueryFieldMap(fileImportConfigBo, subSceneConditionListMap.keySet());
        LOG.info("validateFileNameByConfig build query condition end {}ms.",
            System.currentTimeMillis() - startTimeBuildConditionTime);
        LOG.info("validateFileNameByConfig query data total start");
        long startTimeQueryDataTime = System.currentTimeMillis();
        // 根据场景循环处理
        if (CollectionUtils.isNotEmpty(subSceneConditionListMap)) {
            // Each sub scene is queried and checked on its own. The validation step selects its
            // files by the sub scene instance stored during the first pass.
            subSceneConditionListMap.forEach((subScene, conditionMap) -> {
                // 查询数据
                long sceneQueryDataTime = System.currentTimeMillis();
                Map<String, DynamicObject[]> dataMap =
                    queryDataBySubSceneInfo(subScene, conditionMap, queryFieldListMap);
                LOG.info("validateFileNameByConfig query scene data end scene:{} cost:{}ms.",
                    subScene.getSubSceneNumber(), System.currentTimeMillis() - sceneQueryDataTime);
                // 数据是否合法
                long sceneBuildAndValidQueryDataTime = System.currentTimeMillis();
                buildAndValidateFileInfo(fileImportConfigBo, subScene, fileImportPreviewResultBo, dataMap);
                LOG.info("validateFileNameByConfig buildAndValidateFileInfo  scene:{} cost:{}ms.",
                    subScene.getSubSceneNumber(), System.currentTimeMillis() - sceneBuildAndValidQueryDataTime);

            });
        }
        LOG.info("validateFileNameByConfig query data total end total cost:{}ms.",
            System.currentTimeMillis() - startTimeQueryDataTime);
        LOG.info("validateFileNameByConfig end size:{}", fileImportPreviewResultBo.getFileNameList().size());
        return fileImportPreviewResultBo;
    }

    /**
     * Parses every file name into key values, then checks the sub scene, format and size. It also
     * groups the files per sub scene to check how many share a name. Name and sub scene errors end
     * the check for that file. Format and size errors only mark it, and the file is still grouped
     * and counted.
     */
    private void validateAndBuildValueInfoByFileNameList(
        List<FileInfo> fileInfoList, FileImportPreviewResultBo fileImportPreviewResultBo) {
        FileImportConfigBo fileImportConfigBo = fileImportPreviewResultBo.getFileImportConfigBo();
        LinkedHashSet<FileImportFieldBo> keyFieldSet = fileImportConfigBo.getKeyFieldSet();
        // The parser gets the full numbers of the key fields so it knows which values to extract
        // from the name.
        LinkedHashSet<String> keyFieldFullSet = keyFieldSet.stream().map(FileImportFieldBo::getFullFiledNumber)
            .collect(Collectors.toCollection(LinkedHashSet::new));
        // 根据specialIde获取子场景导入配置
        Map<String, FileImportSubSceneBo> subSceneMap =
            FileImportSubSceneBo.buildSubMapBySpecialIde(fileImportConfigBo.getFileImportSubSceneList());
        // 处理文件信息
        Map<String, FileImportSubSceneBo> fileNameSceneMap = fileImportPreviewResultBo.getFileNameAndSceneMap();
        Map<FileImportSubSceneBo, List<FileInfo>> fileNameFieldMap = new HashMap<>(subSceneMap.size());
        fileInfoList.stream().forEach(fileInfo -> {
            // A null map means the name could not be split into the key values, so the file fails
            // with a file name error.
            Map<String, String> valueMap = FileImportFileNameUtils.buildMapByKey(fileInfo.getFileName(), keyFieldFullSet);
            FileImportSingleFilePreviewResultBo resultInfo =
                fileImportPreviewResultBo.getValidateResultByKey(fileInfo.getZipName(), fileInfo.getFileName());
            if (valueMap == null) {
                resultInfo.buildFailMsg(FileImportTipsEnum.FILE_NAME_ERROR.getInfo());
                return;
            }
            String spacialIde = valueMap.get(FileImportFileNameUtils.SPACIAL_IDE);
            FileImportSubSceneBo fileImportSubSceneBo = subSceneMap.get(spacialIde);
            if (fileImportSubSceneBo == null) {
                resultInfo.buildFailMsg(FileImportTipsEnum.HAS_NO_SUB_SCENE.getInfo());
                return;
            }
            Set<String> supportFormatSet = fileImportSubSceneBo.getFormatSet();
            String format = fileInfo.getFormat();
            // A file without an extension always fails; a non-empty extension is checked only when
            // the sub scene defines a format set.
            if (StringUtils.isEmpty(format)
                || CollectionUtils.isNotEmpty(supportFormatSet) && !supportFormatSet.contains(format)) {
                resultInfo.buildFailMsg(FileImportTipsEnum.UN_SUPPORT_FORMAT.getInfo());
            }
            int supportSize = fileImportSubSceneBo.getSize();
            long size = fileInfo.getSize();
            // The size limit is in megabytes and 0 on either side skips the check. For example, a
            // limit of 2 allows 2 × 1024 × 1024 = 2097152 bytes, so a 3000000 byte file fails.
            if (size != 0 && supportSize != 0 && size > (supportSize * 1024 * 1024)) {
                resultInfo.buildFailMsg(FileImportTipsEnum.TOO_LARGE.getInfo());
            }
            // The zip name plus file name key ties the file to its sub scene;
            // buildAndValidateFileInfo later selects files by this map.
            String buildLongKey = fileImportPreviewResultBo.buildKey(fileInfo.getZipName(), fileInfo.getFileName());
            fileNameSceneMap.put(buildLongKey, fileImportSubSceneBo);
            resultInfo.setKeyFiledValue(valueMap);
            // Show fields are added empty for now; a unique record match later replaces this list
            // with the record's values.
            resultInfo.getFileImportFieldBoList().addAll(fileImportConfigBo.getShowFieldSet());
            List<FileInfo> sceneFieldList =
                fileNameFieldMap.getOrDefault(fileImportSubSceneBo, new ArrayList<>(10));
            sceneFieldList.add(fileInfo);
            fileNameFieldMap.put(fileImportSubSceneBo, sceneFieldList);
        });
        // 根据同名/合法名称
        fileNameFieldMap.forEach((scene, sceneFieldList) -> {
            if (CollectionUtils.isEmpty(sceneFieldList)) {
                return;
            }
            Map<String, List<FileInfo>> validateNameFieldMap =
                sceneFieldList.stream().collect(Collectors.groupingBy(sceneField -> {
                    FileImportSingleFilePreviewResultBo resultInfo =
                        fileImportPreviewResultBo.getValidateResultByKey(sceneField.getZipName(), sceneField.getFileName());
                    Map<String, String> keyFieldValueMap = resultInfo.getKeyFiledValue();
                    return keyFieldValueMap.get(FileImportFileNameUtils.VALIDATE_NAME);
                }));
            int supportNum = scene.getNum();
            validateNameFieldMap.forEach((validateName, fieldList) -> {
                fieldList.forEach(field -> {
                    FileImportSingleFilePreviewResultBo resultInfo =
                        fileImportPreviewResultBo.getValidateResultByKey(field.getZipName(), field.getFileName());
                    resultInfo.setSameSize(fieldList.size());
                    if (supportNum < fieldList.size()) {
                        resultInfo.buildFailMsg(FileImportTipsEnum.TOO_MANY.getInfo());
                    }
                });
            });
        });
    }

    /**
     * Queries every entity in the sub scene's chain, filtered by the key values that belong to
     * that entity. It returns entity number → rows, and only entities that returned rows appear.
     * It returns null when the sub scene is null, there are no conditions, or the chain is empty.
     */
    private Map<String, DynamicObject[]> queryDataBySubSceneInfo(
        FileImportSubSceneBo subScene, Map<String, List<String>> conditionMap,
        Map<String, List<String>> queryFieldListMap) {
        if (subScene == null || conditionMap.isEmpty()) {
            return null;
        }
        List<FileImportConfigEntityRelTreeBo> relBoList =
            FileImportConfigEntityRelTreeBo.buildEntityRelList(subScene.getRelTreeBo());
        if (CollectionUtils.isEmpty(relBoList)) {
            return null;
        }
        if (conditionMap.isEmpty()) {
            return null;
        }
        Map<String, DynamicObject[]> dataMap = new HashMap<>(16);
        LOG.info("validateFileNameByConfig queryDataBySubSceneInfo start subSceneName:{} subSceneNumber{}",
            subScene.getSubSceneName(), subScene.getSpecialIde());
        // A child's filter reads its parent's rows from dataMap, so a parent counts only if it
        // appears earlier in relBoList. A parent that was not queried yet, or returned nothing,
        // makes the child match no rows.
        relBoList.forEach(relTreeBo -> {
            String entityNumber = relTreeBo.getEntityNumber();
            List<String> queryFieldList = queryFieldListMap.get(entityNumber);
            LOG.info("validateFileNameByConfig queryDataBySubSceneInfo queryData start entityNumber:{}",
                entityNumber);
            // Entities with no fields to select are not queried, so any child that depends on them
            // finds no parent rows.
            if (CollectionUtils.isEmpty(queryFieldList)) {
                return;
            }
            // 构建过滤条件
            QFilter qfilter = new QFilter("1", "=", 1);
            // Only key fields whose entity is this entity restrict this query; key values for
            // other entities apply in their own queries.
            conditionMap.forEach((fieldKey, valueList) -> {
                FileImportFieldBo fileImportFieldBo = new FileImportFieldBo(fieldKey);
                if (StringUtils.equals(entityNumber, fileImportFieldBo.getEntityNumber())) {
                    qfilter.and(fileImportFieldBo.getFiledNumber(), "in", valueList);
                }
            });
            // 按照当前版本
            EntityBo entityBo = new EntityBo();
            // For history model entities only the current version rows are read, so older versions
            // do not count as extra matches.
            if (entityBo.isHisModEntity(entityNumber)) {
                QFilter currentQf = new QFilter("iscurrentversion", "=", "1");
                qfilter.and(currentQf);
            }
            // 处理父级关系
            FileImportConfigEntityRelTreeBo parent = relTreeBo.getParent();
            if (parent != null) {
                DynamicObject[] parentDataArr = dataMap.get(parent.getEntityNumber());
                if (HDTCArrayUtils.isNotEmpty(parentDataArr)) {
                    // Restricts the child to rows whose link field holds one of the parent rows'
                    // related field values.
                    List<Object> parentConditionList = Arrays.stream(parentDataArr)
                        .map(data -> data.get(relTreeBo.getRelFieldNumber())).collect(Collectors.toList());
                    qfilter.and(relTreeBo.getFieldNumber(), "in", parentConditionList);
                } else {
                    // A contradictory condition makes this query return nothing when the parent
                    // has no rows.
                    qfilter.and(new QFilter("1", "!=", 1));
                }
            }
            // id设置
            queryFieldList.add("id");
            LOG.info(
                "validateFileNameByConfig queryDataBySubSceneInfo queryData entityNumber:{} queryFieldList{} qFilter{}",
                entityNumber, queryFieldList, qfilter);
            IBaseEntityService entityService = CommonEntityServiceFactory.getEntityService(entityNumber);
            DynamicObject[] dataArr = entityService.query(Joiner.on(",").join(queryFieldList), new QFilter[] {qfilter});
            LOG.info(
                "validateFileNameByConfig queryDataBySubSceneInfo queryData end  entityNumber:{} size:{}",
                entityNumber, dataArr.length);
            if (HDTCArrayUtils.isNotEmpty(dataArr)) {
                dataMap.put(entityNumber, dataArr);
            }
        });
        LOG.info(
            "validateFileNameByConfig queryDataBySubSceneInfo end subSceneName:{} subSceneNumber{}",
            subScene.getSubSceneName(), subScene.getSpecialIde());
        return dataMap;
    }

    /**
     * 构建待查询字段
     */
    private Map<String, List<String>> buildAllQueryFieldMap(
        FileImportConfigBo fileImportConfigBo, Set<FileImportSubSceneBo> needDealSubSceneSet) {
        // Builds entity number → fields to select. The map starts from all key fields and show
        // fields. For each sub scene, its own node's link field is then added to its entity, and
        // the related field it points to is added to the direct parent's entity. Fields of deeper
        // ancestors are not added here. A field may appear more than once in a list.
        Map<String, List<String>> queryFieldListMap = new HashMap<>(16);
        fileImportConfigBo.getKeyFieldSet().stream().forEach(keyField -> {
            String entityNumber = keyField.getEntityNumber();
            List<String> entityQueryFieldList =
                queryFieldListMap.getOrDefault(entityNumber, new ArrayList<>(10));
            entityQueryFieldList.add(keyField.getFiledNumber());
            queryFieldListMap.put(entityNumber, entityQueryFieldList);
        });
        fileImportConfigBo.getShowFieldSet().stream().forEach(fileImportFieldBo -> {
            String entityNumber = fileImportFieldBo.getEntityNumber();
            List<String> entityQueryFieldList =
                queryFieldListMap.getOrDefault(entityNumber, new ArrayList<>(10));
            entityQueryFieldList.add(fileImportFieldBo.getFiledNumber());
            queryFieldListMap.put(entityNumber, entityQueryFieldList);
        });
        // 补充父子实体的关联字段
        needDealSubSceneSet.stream().forEach(fileImportSubSceneBo -> {
            FileImportConfigEntityRelTreeBo fileImportConfigEntityRelTreeBo =
                fileImportSubSceneBo.getRelTreeBo();
            String entityNumber = fileImportConfigEntityRelTreeBo.getEntityNumber();
            List<String> entityQueryFieldList = queryFieldListMap.getOrDefault(entityNumber, new ArrayList<>(10));
            FileImportConfigEntityRelTreeBo parentRelTreeBo =
                fileImportConfigEntityRelTreeBo.getParent();
            if (parentRelTreeBo != null) {
                entityQueryFieldList.add(fileImportConfigEntityRelTreeBo.getFieldNumber());
                List<String> parentEntityQueryFieldList =
                    queryFieldListMap.getOrDefault(parentRelTreeBo.getEntityNumber(), new ArrayList<>(10));
                parentEntityQueryFieldList.add(fileImportConfigEntityRelTreeBo.getRelFieldNumber());
                queryFieldListMap.put(parentRelTreeBo.getEntityNumber(), parentEntityQueryFieldList);
            }
            queryFieldListMap.put(entityNumber, entityQueryFieldList);
        });
        return queryFieldListMap;
    }

    /**
     * 构建文件信息，如果校验通过设置为成功
     *
     * @param fileImportConfigBo        fileImportConfigBo
     * @param fileImportSubSceneBo      fileImportSubSceneBo
     * @param fileImportPreviewResultBo fileImportPreviewResultBo
     * @param dataMap                   dataMap
     */
    private void buildAndValidateFileInfo(FileImportConfigBo fileImportConfigBo,
        FileImportSubSceneBo fileImportSubSceneBo, FileImportPreviewResultBo fileImportPreviewResultBo,
        Map<String, DynamicObject[]> dataMap) {
        // Matches the passing files of one sub scene against the queried rows. A file passes only
        // when exactly one record agrees with all of its comparable key values. Passing files then
        // go on to the existing file count check.
        Map<String, FileImportSubSceneBo> fileNameAndSceneMap =
            fileImportPreviewResultBo.getFileNameAndSceneMap();
        // An empty map means no file reached a sub scene in the first pass, so nothing is left to
        // match.
        if (CollectionUtils.isEmpty(fileNameAndSceneMap)) {
            return;
        }
        List<String> fileFullNameList = new ArrayList<>(fileNameAndSceneMap.size());
        fileNameAndSceneMap.forEach((fileName, subScene) -> {
            // Files are matched by reference, so only files that were mapped to this very sub
            // scene instance are handled here; files that already failed are skipped.
            if (subScene == fileImportSubSceneBo && !StringUtils.equals(
                    fileImportPreviewResultBo.getValidateResultByFullName(fileName).getPreviewStatus(),
                    FileImportPreviewStatusEnum.FAIL.getStatus())) {
                fileFullNameList.add(fileName);
            }
        });
        if (CollectionUtils.isEmpty(fileFullNameList)) {
            return;
        }
        // No rows for any entity of this sub scene means no file can match, so all its files fail
        // with a no data message.
        if (CollectionUtils.isEmpty(dataMap)) {
            fileFullNameList.forEach(data -> {
                fileImportPreviewResultBo.getValidateResultByFullName(data)
                    .buildFailMsg(FileImportTipsEnum.HAS_NO_DATA.getInfo());
            });
            return;
        }
        // 生成合法数据
        List<Map<String, FileImportFieldBo>> allValidDataList = buildDataInfoBySubSceneRelTree(dataMap,
            fileImportSubSceneBo, fileImportConfigBo.getShowFieldSet());
        // 进行数据比较
        fileFullNameList.forEach(fileName -> {
            FileImportSingleFilePreviewResultBo fileImportSingleFilePreviewResultBo =
                fileImportPreviewResultBo.getValidateResultByFullName(fileName);
            Map<String, String> mapValue = fileImportSingleFilePreviewResultBo.getKeyFiledValue();
            // 校验合法性
            AtomicInteger validNum = new AtomicInteger();
            AtomicReference<Map<String, FileImportFieldBo>> finalValidData = new AtomicReference<>();
            // Each candidate is compared to the file's key values. For example, if two records
            // both match a file's name and date, validNum becomes 2 and the file fails with a too
            // many data message.
            if (CollectionUtils.isNotEmpty(allValidDataList)) {
                allValidDataList.stream().forEach(validData -> {
                    boolean validResult = validFieldDataByKeyList(validData, mapValue);
                    if (validResult) {
                        validNum.getAndIncrement();
                        finalValidData.set(validData);
                    }
                });
            }
            if (validNum.get() == 0) {
                fileImportSingleFilePreviewResultBo.buildFailMsg(FileImportTipsEnum.HAS_NO_DATA.getInfo());
            } else if (validNum.get() > 1) {
                fileImportSingleFilePreviewResultBo.buildFailMsg(FileImportTipsEnum.HAS_TOO_MANY_DATA.getInfo());

            } else {
                // Exactly one match: the file's field list becomes that record's values, which
                // include the id field read by the count checks.
                fileImportSingleFilePreviewResultBo.setFileImportFieldBoList(
                    new ArrayList<>(finalValidData.get().values()));
            }
        });
        // 校验数目
        long validEntityDataTime = System.currentTimeMillis();
        // Runs after matching because it needs the record id that only matched files carry.
        validEntityDataIdFileNum(fileImportSubSceneBo, fileImportPreviewResultBo, fileFullNameList);
        LOG.info("validateFileNameByConfig validEntityDataIdFileNum  cost:{}ms.",
            System.currentTimeMillis() - validEntityDataTime);
    }

    /**
     * Collects the record ids matched by the still passing files and loads their existing files
     * through the service for the field type. It then compares those counts with the sub scene's
     * limit. A limit of 0 skips the whole check.
     */
    private void validEntityDataIdFileNum(
        FileImportSubSceneBo fileImportSubSceneBo, FileImportPreviewResultBo fileImportPreviewResultBo,
        List<String> fileFullNameList) {
        if (CollectionUtils.isEmpty(fileFullNameList) || fileImportSubSceneBo.getNum() == 0) {
            return;
        }
        // 校验已经存的数据数目
        FileImportFieldBo fieldInfo = fileImportSubSceneBo.getFieldInfo();
        FileImportFileFieldInfoBo fileImportFileFieldInfoBo =
            new FileImportFileFieldInfoBo();
        fileImportFileFieldInfoBo.setEntityNumber(fieldInfo.getEntityNumber());
        fileImportFileFieldInfoBo.setFiledNumber(fieldInfo.getFiledNumber());
        // Several files may match the same record; the set holds each id once for the query.
        Set<Long> dataPkIdSet = new HashSet<>(16);
        for (String fullFileName : fileFullNameList) {
            Map<String, FileImportSingleFilePreviewResultBo> validateResultMap =
                fileImportPreviewResultBo.getValidateResultMap();
            FileImportSingleFilePreviewResultBo fileImportSingleFilePreviewResultBo =
                validateResultMap.get(fullFileName);
            if (StringUtils.equals(fileImportSingleFilePreviewResultBo.getPreviewStatus(),
                    FileImportPreviewStatusEnum.FAIL.getStatus())) {
                continue;
            }
            // Every file that is not failed here had a unique match, so its field list contains
            // the id field added when candidates were built.
            FileImportFieldBo idFileImportFieldBo = fileImportSingleFilePreviewResultBo.getFileImportFieldBoList()
                .stream().filter(
                    fileImportFieldBo -> StringUtils.equals(fileImportFieldBo.getFiledNumber(), "id")).findFirst()
                .get();
            String dataPkId = idFileImportFieldBo.getValue();
            dataPkIdSet.add(Long.parseLong(dataPkId));
        }
        String fieldType = fileImportSubSceneBo.getFieldType();
        // The service is chosen by the sub scene's field type, such as picture, attachment field
        // or attachment panel, and returns record id → names of files already stored.
        IFileFieldDealService fileFieldDealService = FileImportFieldDealServiceFactory
            .getServiceByType(FileFieldTypeEnum.getByType(fieldType));
        Map<Long, List<String>> dataPkIdVsFileNameListMap =
            fileFieldDealService.queryFileList(fileImportFileFieldInfoBo, dataPkIdSet);
        int fileNum = fileImportSubSceneBo.getNum();
        compareFileCount(fileImportSubSceneBo, fileImportPreviewResultBo, fileFullNameList, dataPkIdVsFileNameListMap,
            fileNum);
    }

    /**
     * 比较文件数目
     *
     * @param fileImportSubSceneBo      fileImportSubSceneBo
     * @param fileImportPreviewResultBo fileImportPreviewResultBo
     * @param fileFullNameList          fileFullNameList
     * @param dataPkIdVsFileNameListMap dataPkIdVsFileNameListMap
     * @param fileNum                   fileNum
     */
    private void compareFileCount(
        FileImportSubSceneBo fileImportSubSceneBo, FileImportPreviewResultBo fileImportPreviewResultBo,
        List<String> fileFullNameList, Map<Long, List<String>> dataPkIdVsFileNameListMap, int fileNum) {
        // For each record that already has files, every file matched to that record is checked.
        // Single update sub scenes skip the check. A limit of 1 fails the file because the record
        // already has a file. Otherwise the existing count plus the file's same-name count must
        // not exceed the limit. For example, with a limit of 5, 3 existing files and a sameSize of
        // 3, the total is 6 and the file fails.
        for (Map.Entry<Long, List<String>> entry : dataPkIdVsFileNameListMap.entrySet()) {
            List<String> fileNameList = entry.getValue();
            // Records with no stored files cannot exceed the limit, so they are not checked.
            if (CollectionUtils.isEmpty(fileNameList)) {
                continue;
            }
            for (String fullFileName : fileFullNameList) {
                // Only the files matched to this record are compared with its existing files.
                FileImportFieldBo idFieldBo = fileImportPreviewResultBo.getValidateResultMap().get(fullFileName)
                    .getFileImportFieldBoList().stream()
                    .filter(bo -> StringUtils.equals(bo.getFiledNumber(), "id")).findFirst().orElse(null);
                // The record id is a Long key, so it is compared as text with the string value
                // held by the file's id field.
                if (idFieldBo == null || !StringUtils.equals(idFieldBo.getValue(), String.valueOf(entry.getKey()))) {
                    continue;
                }
                // 如果是单个更新
                if (fileImportSubSceneBo.isSingleUpdate()) {
                    continue;
                }
                // 非单个更新则已经有数据
                // 每个场景内文件数目为1,但是依然有数据,不是覆盖
                if (fileImportSubSceneBo.getNum() == 1 && CollectionUtils.isNotEmpty(fileNameList)) {
                    fileImportPreviewResultBo.getValidateResultByFullName(fullFileName)
                        .buildFailMsg(FileImportTipsEnum.REPEAT_FILE_SINGLE_NOT_ALLOW_UPDATE.getInfo());
                }
                FileImportSingleFilePreviewResultBo fileImportSingleFilePreviewResultBo =
                    fileImportPreviewResultBo.getValidateResultMap().get(fullFileName);
                int sameSize = fileImportSingleFilePreviewResultBo.getSameSize();
                // 已有文件数加同名文件数超过上限,标记为失败
                if (fileNameList.size() + sameSize > fileNum) {
                    fileImportPreviewResultBo.getValidateResultByFullName(fullFileName).buildFailMsg(
                        FileImportTipsEnum.REPEAT_FILE_SIZE_UPPER_LIMIT.getInfo());
                }
            }
        }
    }

    // 构建数据信息
    private List<Map<String, FileImportFieldBo>> buildDataInfoBySubSceneRelTree(
        Map<String, DynamicObject[]> dataMap, FileImportSubSceneBo fileImportSubSceneBo,
        LinkedHashSet<FileImportFieldBo> showFieldList) {
        // For each row of the sub scene's own entity, collects the show field values into a map
        // keyed by full field number. Fields of other entities are found by walking up the chain
        // through dataInfo. The row id is added last under the row's entity name.
        List<Map<String, FileImportFieldBo>> allShowFiledDataList = new ArrayList<>();
        FileImportConfigEntityRelTreeBo fileImportConfigEntityRelTreeBo = fileImportSubSceneBo.getRelTreeBo();
        String entityNumber = fileImportConfigEntityRelTreeBo.getEntityNumber();
        DynamicObject[] dataArr = dataMap.get(entityNumber);
        if (HDTCArrayUtils.isEmpty(dataArr)) {
            return null;
        }
        // 数据key,对应的结果
        Map<String, List<DynamicObject>> dataInfo = new HashMap<>(16);
        // Indexes the rows of the node entity and all its ancestors by the key that
        // buildSingleTreeData will look up.
        buildDataInfoByDataKey(dataMap, fileImportConfigEntityRelTreeBo, dataInfo, null);
        // 处理每个数据,单行的数据,每个数据合并数据,如果存在多行数据,则只能任取一个数据或者都取危险
        Arrays.stream(dataArr).forEach(data -> {
            Map<String, FileImportFieldBo> fieldBoDataMap = new HashMap<>(showFieldList.size());
            showFieldList.forEach(showField -> {
                FileImportFieldBo fieldValueBo =
                    new FileImportFieldBo(showField.getEntityNumber(), showField.getFiledNumber());
                fieldValueBo.setDataType(showField.getDataType());
                // Fields on the node's own entity are read directly from the row; other entities
                // are resolved upward, starting with the node's link field value.
                if (StringUtils.equals(entityNumber, showField.getEntityNumber())) {
                    fieldValueBo.setValue(data.getString(showField.getFiledNumber()));
                    fieldBoDataMap.put(fieldValueBo.getFullFiledNumber(), fieldValueBo);
                } else {
                    // 存储在parent,这里获取,获取不到则找到上层
                    FileImportConfigEntityRelTreeBo parentRel = fileImportConfigEntityRelTreeBo.getParent();
                    // A node with no parent cannot supply fields of other entities, so those
                    // fields stay missing from the map.
                    if (parentRel == null) {
                        return;
                    }
                    buildSingleTreeData(fieldBoDataMap, showField, parentRel,
                        fileImportConfigEntityRelTreeBo.getFieldNumber(), data, dataInfo);
                }
            });
            // A row that yields no show field values is dropped and cannot match any file.
            if (CollectionUtils.isNotEmpty(fieldBoDataMap)) {
                FileImportFieldBo fileImportFieldBo =
                    new FileImportFieldBo(data.getDataEntityType().getName(), "id");
                fileImportFieldBo.setValue(data.getString("id"));
                fieldBoDataMap.put(fileImportFieldBo.getFullFiledNumber(), fileImportFieldBo);
                allShowFiledDataList.add(fieldBoDataMap);
            }
        });
        return allShowFiledDataList;
    }

    // 构建树型数据关联关系，数据唯一标识，实体id+父字段的值，每个结果
    // 根据查询结果逐级
    private void buildDataInfoByDataKey(
        Map<String, DynamicObject[]> dataMap, FileImportConfigEntityRelTreeBo fileImportConfigEntityRelTreeBo,
        Map<String, List<DynamicObject>> dataInfo, String dataKey) {
        // Fills dataInfo with keys of the form entity number + "." + value. Rows of the starting
        // node are keyed by their id. Each ancestor's rows are keyed by the value of the field its
        // child links to, which is the child's related field. For example, if C links to B's code,
        // the B rows are stored under "B.<code>", the same key buildSingleTreeData builds from a C
        // row.
        DynamicObject[] dataArr = dataMap.get(fileImportConfigEntityRelTreeBo.getEntityNumber());
        if (HDTCArrayUtils.isEmpty(dataArr)) {
            return;
        }
        Arrays.stream(dataArr).forEach(data -> {
            StringBuilder buildKey = new StringBuilder();
            // 实体唯一性
            buildKey.append(fileImportConfigEntityRelTreeBo.getEntityNumber()).append(".");
            if (StringUtils.isEmpty(dataKey)) {
                buildKey.append(data.getString("id"));
            } else {
                buildKey.append(data.getString(dataKey));
            }
            // Rows sharing a key are collected in one list; buildSingleTreeData treats a list of
            // more than one row as ambiguous.
            List<DynamicObject> dataList = dataInfo.getOrDefault(buildKey.toString(), new ArrayList<>(10));
            dataList.add(data);
            dataInfo.put(buildKey.toString(), dataList);
        });
        FileImportConfigEntityRelTreeBo parentRel = fileImportConfigEntityRelTreeBo.getParent();
        if (parentRel != null) {
            buildDataInfoByDataKey(dataMap, parentRel, dataInfo, fileImportConfigEntityRelTreeBo.getRelFieldNumber());
        }
    }

    // 构建父子关系的展示数据结果集
    private void buildSingleTreeData(Map<String, FileImportFieldBo> fieldBoDataMap, FileImportFieldBo showField,
        FileImportConfigEntityRelTreeBo currentRel, String relField, DynamicObject data,
        Map<String, List<DynamicObject>> dataInfo) {
        // Finds one show field's value for a row by following the row's link value to the parent's
        // rows in dataInfo. If the parent is the show field's entity, it reads the value there;
        // otherwise it repeats one level up from that parent row.
        FileImportFieldBo fileImportFieldBo =
            new FileImportFieldBo(showField.getEntityNumber(), showField.getFiledNumber());
        fileImportFieldBo.setDataType(showField.getDataType());
        StringBuilder dataKey =
            new StringBuilder(currentRel.getEntityNumber()).append(".").append(data.getString(relField));
        List<DynamicObject> dataList = dataInfo.get(dataKey.toString());
        // 存在多个子关联,中断结果,不再继续
        if (CollectionUtils.isEmpty(dataList) || dataList.size() > 1) {
            return;
        }
        if (StringUtils.equals(currentRel.getEntityNumber(), showField.getEntityNumber())) {
            fileImportFieldBo.setValue(dataList.get(0).getString(showField.getFiledNumber()));
            fieldBoDataMap.put(fileImportFieldBo.getFullFiledNumber(), fileImportFieldBo);
        } else {
            if (currentRel.getParent() != null) {
                buildSingleTreeData(fieldBoDataMap, showField, currentRel.getParent(), currentRel.getFieldNumber(),
                    dataList.get(0), dataInfo);
            }
        }
    }

    /**
     * 单条比较
     *
     * @param fieldMap fieldMap
     * @param mapValue mapValue
     * @return boolean
     */
    private boolean validFieldDataByKeyList(
        Map<String, FileImportFieldBo> fieldMap, Map<String, String> mapValue) {
        // Compares a file's parsed key values with one candidate record. Entries without a field
        // in the record map are skipped, such as the SPACIAL_IDE value; entries where either side
        // is null are skipped too. Date fields are compared after parsing both sides, and other
        // fields as exact strings. A single mismatch or a date that cannot be parsed makes the
        // result false. For example, with key fields name and birthday, a matching name and a
        // different birthday gives false.
        AtomicInteger matchCount = new AtomicInteger();
        AtomicBoolean result = new AtomicBoolean(true);
        mapValue.forEach((fullNumber, value) -> {
            FileImportFieldBo fileImportFieldBo = fieldMap.get(fullNumber);
            if (fileImportFieldBo == null) {
                return;
            }
            String fieldValue = fileImportFieldBo.getValue();
            Class<?> datatype = fileImportFieldBo.getDataType();
            if (fieldValue == null || value == null) {
                return;
            }
            if (StringUtils.equals(datatype.getName(), "java.util.Date")) {
                try {
                    Date dateFieldValue = HRDateTimeUtils.parseDate(fieldValue);
                    Date dateValue = HRDateTimeUtils.parseDate(value);
                    if (dateFieldValue.getTime() == dateValue.getTime()) {
                        matchCount.getAndIncrement();
                    } else {
                        result.set(false);
                    }
                } catch (ParseException e) {
                    result.set(false);
                    return;
                }
            } else {
                if (!StringUtils.equals(fieldValue, value)) {
                    result.set(false);
                } else {
                    matchCount.getAndIncrement();
                }
            }
        });
        if (!result.get()) {
            return result.get();
        }
        // With no mismatch, the record still counts only if at least one value was actually
        // compared, so a record sharing no key field with the file never matches.
        return matchCount.get() != 0;
    }

}
