/*
 * Runs after an attachment-import sub-task finishes and copies a person's head picture onto that
 * person's current non-time-series property records. It reads the person id from the sub-task's
 * datapkid field and loads headsculpture from hrpi_person. It then queries the current-version
 * hrpi_pernontsprop rows for that person, sets the same headsculpture value on each, and saves
 * them in one call. The result bean is only checked for null; its contents are not used.
 */
package kd.hdtc.hrcc.business.domain.fileimport.service.impl;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubTaskResultBean;
import kd.hdtc.hrcc.business.domain.fileimport.service.IFileImportExecuteSubTaskEndSingleService;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hdtc.hrdbs.common.util.HDTCArrayUtils;

/**
 * @description: 附件导入-同步人员头像照片
 */
public class PersonHeadPictureExecuteSubTaskEndSingleService implements IFileImportExecuteSubTaskEndSingleService {

    private static Log LOG = LogFactory.getLog(PersonHeadPictureExecuteSubTaskEndSingleService.class);

    /**
     * hrpi_person字段
     */
    private static final String HRPI_PERSON = "hrpi_person";
    private static final String PERSON_SELECT_FIELD = "id,headsculpture";

    /**
     * hrpi_pernontsprop字段
     */
    private static final String HRPI_PER_NON_TS_PROP = "hrpi_pernontsprop";
    private static final String HRPI_PER_NON_TS_PROP_SELECT_FIELD = "id,person,headsculpture";
    private static final String PERSON_FIELD = "person";
    private static final String HEAD_SCULPTURE = "headsculpture";

    @Override
    public void executeEndTask(DynamicObject subTask, FileImportSubTaskResultBean fileImportSubTaskResultBean) {
        LOG.info("PersonHeadPictureExecuteSubTaskEndSingleService executeEndTask start");
        if (subTask == null || fileImportSubTaskResultBean == null) {
            LOG.info("executeEndTask:subTask or fileImportSubTaskResultBean is null");
            return;
        }
        // The person id comes from the sub-task record, not from the result bean; a value of 0 is
        // treated as no id and ends the callback before any query.
        long dataPkId = subTask.getLong("datapkid");
        //通过子任务dataPkId找到人员数据
        if (dataPkId == 0L) {
            LOG.info("executeEndTask: dataPkId is null");
            return;
        }
        //根据person的id，查询hrpi_person数据
        IBaseEntityService personEntityService = CommonEntityServiceFactory.getEntityService(HRPI_PERSON);
        // Only id and headsculpture are loaded; if no person has this id, the callback returns
        // without touching any property record.
        DynamicObject person = personEntityService.queryOne(PERSON_SELECT_FIELD, dataPkId);
        if (person == null) {
            LOG.info("executeEndTask: query hrpi_person is null dataPkId:{}", dataPkId);
            return;
        }
        //根据person的id，查询hrpi_pernontsprop当前版本数据
        IBaseEntityService perNonTsPropEntityService = CommonEntityServiceFactory.getEntityService(HRPI_PER_NON_TS_PROP);
        // The two conditions are joined with and, so only this person's rows whose
        // iscurrentversion is "1" are updated, and older versions keep their previous picture.
        QFilter qFilter = new QFilter(PERSON_FIELD, "=", dataPkId);
        qFilter.and(new QFilter("iscurrentversion", "=", "1"));
        DynamicObject[] perNonTsPropArr = perNonTsPropEntityService.query(
                HRPI_PER_NON_TS_PROP_SELECT_FIELD,
                new QFilter[]{qFilter});
        // An empty result is only logged; execution goes on to the copy and save steps.
        if (HDTCArrayUtils.isEmpty(perNonTsPropArr)) {
            LOG.info("executeEndTask: query hrpi_pernontsprop is null person:{}", dataPkId);
        }
        //复制人员头像到hrpi_pernontsprop
        String headSculpture = person.getString(HEAD_SCULPTURE);
        LOG.info("PersonHeadPictureExecuteSubTaskEndSingleService executeEndTask headSculpture\uff1a{}", headSculpture);
        // Every matched row gets the same value read from the person, overwriting whatever head
        // picture it held before.
        Arrays.stream(perNonTsPropArr).forEach(data -> {
            data.set(HEAD_SCULPTURE, headSculpture);
        });
        // All modified rows are written back together in a single save call after the loop.
        perNonTsPropEntityService.save(perNonTsPropArr);
        LOG.info("PersonHeadPictureExecuteSubTaskEndSingleService executeEndTask end");
    }
}
