/*
 * Provides the domain operations behind file-attachment import tasks: reading task and sub-task
 * records, building progress views, running a sub-task's upload or delete through a handler chosen
 * by field type, and restarting a task by scheduling a new job. Task and sub-task records are
 * reached through two entity services taken from ServiceFactory when an instance is created, and
 * scheduler state comes from ScheduleServiceHelper. The list and single-task views both merge
 * three sources: the stored task record, counts of its sub-tasks by deal status, and the
 * scheduler's TaskInfo, which supplies the failure reason and can override the status to aborted.
 * Sub-task execution turns the sub-task record into a FileImportFileFieldInfoBo and passes it to
 * the chosen handler.
 */
package kd.hdtc.hrcc.business.domain.fileimport.impl;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.url.UrlService;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.utils.fileimport.FileImportTaskHandleUtils;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportTaskDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportSubTaskEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportTaskEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.file.FileImportFieldDealServiceFactory;
import kd.hdtc.hrcc.business.domain.fileimport.file.IFileFieldDealService;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFileFieldInfoBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubTaskResultBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportTaskBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportTaskData;
import kd.hdtc.hrcc.business.domain.fileimport.utils.FileImportUtils;
import kd.hdtc.hrcc.common.enums.FileFieldTypeEnum;
import kd.hdtc.hrcc.common.enums.FileImportSubTaskDealStatusEnum;
import kd.hdtc.hrcc.common.enums.FileImportTaskDealStatusEnum;
import kd.hdtc.hrcc.common.enums.FileImportTaskTypeEnum;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.HDTCArrayUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.ThrowableUtils;

public class FileImportTaskDomainServiceImpl implements IFileImportTaskDomainService {

    private static Log LOG = LogFactory.getLog(FileImportTaskDomainServiceImpl.class);

    /**
     * Entity service for sub-task records; sub-tasks are found by matching their "task" field to
     * the parent task's long id.
     */
    private IFileImportSubTaskEntityService fileImportSubTaskEntityService = ServiceFactory
        .getService(IFileImportSubTaskEntityService.class);

    /**
     * Entity service for task records, used for counting, paged listing, single lookup and saving
     * the new scheduler id.
     */
    private IFileImportTaskEntityService fileImportTaskEntityService = ServiceFactory
        .getService(IFileImportTaskEntityService.class);

    /**
     * Properties loaded by every sub-task query: dealstatus drives the progress counts, while
     * fieldtype, zipurl, zipname, tmpurl, filename, entitynumber, datapkid and filednumber feed
     * the info object built for execution.
     */
    private static final String SUB_SELECT_PROPS =
        "id,dealstatus,tmpurl,fieldtype,datapkid,filednumber,zipname,zipurl,filename,scene,"
            + "entitynumber,task,executetime,singleplugin,msg";

    /**
     * Properties loaded for task records in the list view, the single-task view and continueTask.
     */
    private static final String SELECT_PROPS =
        "id,number,name,creator.name,modifier.name,createtime,modifytime,config,taskstatus,taskid,tasktype";

    private static final String TASK = "task";

    private static final String TASK_STATUS = "taskstatus";

    @Override
    public DynamicObject[] getSubTasksByTaskId(long bizTaskId) {

        // Returns every sub-task of the given task with SUB_SELECT_PROPS loaded, whatever its deal
        // status.
        return fileImportSubTaskEntityService.query(SUB_SELECT_PROPS,
            new QFilter[] {new QFilter(TASK, "=", bizTaskId)});
    }

    /**
     * Builds one page of tasks whose status is executing, complete or failed, plus the total and a
     * count per status. The counts run over the whole filtered set, so they do not change with
     * pageIndex or pageSize.
     */
    @Override
    public FileImportTaskData getAllValidTaskInfoList(QFilter initFilter, int pageIndex, int pageSize) {

        List<String> validStatusList = ImmutableList.of(FileImportTaskDealStatusEnum.EXECUTING.getStatus(),
            FileImportTaskDealStatusEnum.COMPLETE.getStatus(), FileImportTaskDealStatusEnum.FAIL.getStatus());
        // Tasks in any other status are left out of both the counts and the list; the caller's
        // filter, when given, narrows this further.
        QFilter statusFilter = new QFilter(TASK_STATUS, "in", validStatusList);
        // 增加过滤条件
        if (initFilter != null) {
            statusFilter.and(initFilter);
        }
        int count = fileImportTaskEntityService
            .count(new QFilter[] {statusFilter});

        FileImportTaskData fileImportTaskData = new FileImportTaskData();
        fileImportTaskData.setPageSize(pageSize);
        fileImportTaskData.setPageIndex(pageIndex);
        fileImportTaskData.setTotal(0);
        // 总数
        if (count <= 0) {
            return fileImportTaskData;
        }
        fileImportTaskData.setTotal(count);
        // 执行中的数量
        QFilter ingFilter = new QFilter(TASK_STATUS, "=", FileImportTaskDealStatusEnum.EXECUTING.getStatus());
        if (initFilter != null) {
            ingFilter.and(initFilter);
        }
        int ingCount = fileImportTaskEntityService
            .count(new QFilter[] {ingFilter});
        fileImportTaskData.setIngCount(ingCount);

        // 完成的数量
        QFilter completeFilter = new QFilter(TASK_STATUS, "=", FileImportTaskDealStatusEnum.COMPLETE.getStatus());
        if (initFilter != null) {
            completeFilter.and(initFilter);
        }
        int completeCount = fileImportTaskEntityService
            .count(new QFilter[] {completeFilter});
        fileImportTaskData.setCompleteCount(completeCount);

        // 失败的数量
        QFilter failFilter = new QFilter(TASK_STATUS, "=", FileImportTaskDealStatusEnum.FAIL.getStatus());
        if (initFilter != null) {
            failFilter.and(initFilter);
        }
        int failCount = fileImportTaskEntityService
            .count(new QFilter[] {failFilter});
        fileImportTaskData.setFailCount(failCount);

        // 获取列表
        if (initFilter != null) {
            statusFilter.and(initFilter);
        }
        // Only this page is loaded, newest createtime first; pageIndex and pageSize are passed
        // through unchanged.
        DynamicObject[] taskArr = fileImportTaskEntityService.queryPageCollection(SELECT_PROPS,
            new QFilter[] {statusFilter}, "createtime desc", pageIndex, pageSize);
        List<FileImportTaskBean> resultList = Lists.newArrayListWithExpectedSize(taskArr.length);
        Arrays.stream(taskArr).forEach(data -> {
            FileImportTaskBean fileImportTaskBean = new FileImportTaskBean();
            fileImportTaskBean.setId(data.getLong("id"));
            fileImportTaskBean.setIdStr(data.getString("id"));
            fileImportTaskBean.setTaskName(data.getString("name"));
            fileImportTaskBean.setTaskNumber(data.getString("number"));
            fileImportTaskBean.setConfigName(data.getString("config.name"));
            fileImportTaskBean.setTaskId(data.getString("taskid"));
            fileImportTaskBean.setTaskStatus(data.getString(TASK_STATUS));
            fileImportTaskBean.setCreateTime(data.getDate("createtime"));
            fileImportTaskBean.setCreatorName(data.getString("creator.name"));
            // An unknown tasktype value leaves the bean's task type unset instead of failing.
            FileImportTaskTypeEnum taskType = FileImportTaskTypeEnum.getByType(data.getString("tasktype"));
            if (taskType != null) {
                fileImportTaskBean.setTaskType(taskType.getName());
            }

            resultList.add(fileImportTaskBean);
        });
        // Ids of the tasks on this page only, so the sub-task query is bounded by the page size
        // rather than by all tasks.
        List<Long> idList = resultList.stream().map(FileImportTaskBean::getId).collect(Collectors.toList());
        // 附件子任务列表
        DynamicObject[] subTaskArr = fileImportSubTaskEntityService.query(SUB_SELECT_PROPS,
            new QFilter[] {new QFilter(TASK, "in", idList)});
        // 附件导入任务进度
        if (HDTCArrayUtils.isNotEmpty(subTaskArr)) {
            // Sub-tasks are grouped by their "task_id" string, and each bean looks itself up with
            // String.valueOf of its long id, so both sides must use the same decimal form.
            Map<String, List<DynamicObject>> subTaskMap = Arrays.stream(subTaskArr)
                .collect(Collectors.groupingBy(data -> data.getString("task_id")));
            resultList.stream().forEach(fileImportTaskBean -> {
                List<DynamicObject> subTaskList = subTaskMap.get(String.valueOf(fileImportTaskBean.getId()));
                if (CollectionUtils.isNotEmpty(subTaskList)) {
                    // 成功条数
                    long successNum = subTaskList.stream()
                        .filter(data -> StringUtils.equals(data.getString("dealstatus"),
                            FileImportSubTaskDealStatusEnum.SUCCESS.getStatus()))
                        .count();
                    long failNum = subTaskList.stream()
                        .filter(data -> StringUtils.equals(data.getString("dealstatus"),
                            FileImportSubTaskDealStatusEnum.FAIL.getStatus()))
                        .count();
                    // Progress is the share of finished sub-tasks, success plus fail, over all
                    // sub-tasks, rounded down: 3 succeeded and 1 failed out of 7 gives 400 / 7 =
                    // 57.14, so 57. Sub-tasks in other states count only in the divisor; tasks
                    // without sub-tasks keep the bean's default progress.
                    fileImportTaskBean.setTaskProcess((int)Math.floor((successNum + failNum) * 100.0 / subTaskList.size()));
                    fileImportTaskBean.setSuccessNum(successNum);
                    fileImportTaskBean.setFailNum(failNum);
                }
            });
        }
        List<String> taskIdList = resultList.stream().map(FileImportTaskBean::getTaskId)
            .collect(Collectors.toList());
        // 通过上面的任务id列表，批量查询bos的任务状态
        LOG.info("getAllValidTaskInfoList select bos task start taskIdList:{}", taskIdList);
        // One batch scheduler query for all task ids on the page instead of one call per task.
        List<TaskInfo> taskInfoList = ScheduleServiceHelper.queryTask(taskIdList);
        if (CollectionUtils.isNotEmpty(taskInfoList)) {
            // Null entries and entries without an id are dropped, and a repeated id keeps the
            // later TaskInfo instead of throwing on the duplicate key.
            Map<String, TaskInfo> bosTaskMap =
                taskInfoList.stream().filter(data -> data != null && data.getId() != null)
                    .collect(Collectors.toMap(TaskInfo::getId, data -> data, (v1, v2) -> v2));
            // 赋值最新的任务状态
            resultList.stream().forEach(fileImportTaskBean -> {
                TaskInfo bosTask = bosTaskMap.get(fileImportTaskBean.getTaskId());
                // 根据bos任务状态 以及 业务数据状态 来判断最终的状态
                if (bosTask != null) {
                    // 赋值失败原因
                    if (StringUtils.equals(FileImportTaskDealStatusEnum.FAIL.getStatus(),
                        fileImportTaskBean.getTaskStatus())) {
                        // The scheduler's failure reason is copied only when the stored business
                        // status is failed.
                        fileImportTaskBean.setFailureReason(bosTask.getFailureReason());
                    }
                    // bos任务已取消
                    if (StringUtils.equals("ABORTED", bosTask.getStatus())) {
                        fileImportTaskBean.setTaskStatus(FileImportTaskDealStatusEnum.ABORTED.getStatus());
                    }
                }
                FileImportTaskDealStatusEnum taskStatusEnum =
                    FileImportTaskDealStatusEnum.getByStatus(fileImportTaskBean.getTaskStatus());
                // The display name falls back to the raw status code when no enum matches. When
                // the scheduler returns no tasks at all, this block is skipped and no bean gets a
                // status name or failure reason.
                fileImportTaskBean.setTaskStatusName(
                    taskStatusEnum == null ? fileImportTaskBean.getTaskStatus() : taskStatusEnum.getName());
            });
            LOG.info("getAllValidTaskInfoList select bos task end taskIdList.size:{}", taskIdList.size());
        }
        fileImportTaskData.setTaskList(resultList);
        return fileImportTaskData;
    }

    /**
     * Returns one task by id with the same progress and scheduler enrichment as the list, or null
     * when no record exists. Unlike the list, no status restriction is applied.
     */
    @Override
    public FileImportTaskBean getValidTaskInfoById(long bizTaskId) {
        // 查询业务任务信息
        DynamicObject task =
            fileImportTaskEntityService.queryOne(SELECT_PROPS, new QFilter[] {new QFilter("id", "=", bizTaskId)});
        if (task == null) {
            return null;
        }
        FileImportTaskBean fileImportTaskBean = new FileImportTaskBean();
        // 赋值基本属性
        fileImportTaskBean.setId(task.getLong("id"));
        fileImportTaskBean.setIdStr(task.getString("id"));
        fileImportTaskBean.setConfigName(task.getString("config.name"));
        fileImportTaskBean.setTaskId(task.getString("taskid"));
        fileImportTaskBean.setTaskStatus(task.getString(TASK_STATUS));
        fileImportTaskBean.setCreateTime(task.getDate("createtime"));
        fileImportTaskBean.setCreatorName(task.getString("creator.name"));
        FileImportTaskTypeEnum taskType = FileImportTaskTypeEnum.getByType(task.getString("tasktype"));
        if (taskType != null) {
            fileImportTaskBean.setTaskType(taskType.getName());
        }

        // 附件子任务列表
        DynamicObject[] subTaskArr = fileImportSubTaskEntityService.query(SUB_SELECT_PROPS,
            new QFilter[] {new QFilter(TASK, "=", bizTaskId)});
        // 附件导入任务进度
        if (HDTCArrayUtils.isNotEmpty(subTaskArr)) {
            // 成功条数
            long successNum = Arrays.stream(subTaskArr)
                .filter(data -> StringUtils.equals(data.getString("dealstatus"),
                    FileImportSubTaskDealStatusEnum.SUCCESS.getStatus()))
                .count();
            long failNum = Arrays.stream(subTaskArr)
                .filter(data -> StringUtils.equals(data.getString("dealstatus"),
                    FileImportSubTaskDealStatusEnum.FAIL.getStatus()))
                .count();
            // Same rounded-down formula as the list view: 2 succeeded and 2 failed out of 4 gives
            // 100, while 1 succeeded out of 3 gives 33.
            fileImportTaskBean.setTaskProcess((int)Math.floor((successNum + failNum) * 100.0 / subTaskArr.length));
            fileImportTaskBean.setSuccessNum(successNum);
            fileImportTaskBean.setFailNum(failNum);
        }

        // 通过上面的任务id，查询bos的任务状态
        LOG.info("getValidTaskInfoById select bos task start taskId:{}", fileImportTaskBean.getTaskId());
        // The lookup uses the scheduler id stored on the task record; the status name is set only
        // when the scheduler returns a task.
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(fileImportTaskBean.getTaskId());
        if (taskInfo != null) {
            LOG.info("getAllValidTaskInfoList select bos task end taskId:{},taskStatus:{},failureReason",
                fileImportTaskBean.getTaskId(), taskInfo.getStatus(), taskInfo.getFailureReason());
            // 赋值失败原因
            if (StringUtils.equals(FileImportTaskDealStatusEnum.FAIL.getStatus(),
                fileImportTaskBean.getTaskStatus())) {
                fileImportTaskBean.setFailureReason(taskInfo.getFailureReason());
            }
            // As in the list view, an aborted scheduler job overrides the status shown, not the
            // stored one.
            if (StringUtils.equals("ABORTED", taskInfo.getStatus())) {
                fileImportTaskBean.setTaskStatus(FileImportTaskDealStatusEnum.ABORTED.getStatus());
            }

            FileImportTaskDealStatusEnum taskStatusEnum =
                FileImportTaskDealStatusEnum.getByStatus(fileImportTaskBean.getTaskStatus());
            fileImportTaskBean.setTaskStatusName(
                taskStatusEnum == null ? fileImportTaskBean.getTaskStatus() : taskStatusEnum.getName());
        } else {
            LOG.info("getAllValidTaskInfoList select bos task end task is null taskId:{}",
                fileImportTaskBean.getTaskId());
        }

        return fileImportTaskBean;
    }

    /**
     * Runs the upload of one sub-task through the handler for its field type. Any exception thrown
     * by the handler is turned into a failed result that carries the exception text and names
     * every file of the sub-task as failed, so callers get a result instead of an exception; null
     * is returned only for a null sub-task. Failures while building the info object, before the
     * try block, still propagate.
     */
    @Override
    public FileImportSubTaskResultBean executeSubTask(DynamicObject subTask, FileImportConfigBo fileImportConfigBo) {
        LOG.info("executeSubTask start  subtaskId:{}", subTask == null ? "null" : subTask.getLong("id"));
        if (subTask == null) {
            return null;
        }
        String fieldType = subTask.getString("fieldtype");
        FileFieldTypeEnum fileFieldTypeEnum = FileFieldTypeEnum.getByType(fieldType);
        // The field type stored on the sub-task picks the handler that does the real upload or
        // delete work.
        IFileFieldDealService fileFieldDealService = FileImportFieldDealServiceFactory.getServiceByType(fileFieldTypeEnum);
        FileImportFileFieldInfoBo fileImportFileFieldInfoBo = getFileImportFileFieldInfoBo(subTask);
        // 下面开始执行业务
        FileImportSubTaskResultBean fileImportSubTaskResultBean = null;
        try {
            fileImportSubTaskResultBean =
                fileFieldDealService.uploadFileList(fileImportFileFieldInfoBo, subTask, fileImportConfigBo);
        } catch (Exception exception) {
            LOG.error(exception);
            // The failed result is keyed by the sub-task's entity number so it can be matched to
            // the same target as a successful one.
            fileImportSubTaskResultBean = new FileImportSubTaskResultBean(fileImportFileFieldInfoBo.getEntityNumber());
            fileImportSubTaskResultBean.fail(ThrowableUtils.toString(exception));
            // Every file in the info object is reported as failed, since the handler gave no
            // per-file outcome before it threw.
            List<String> failFileNameList = fileImportSubTaskResultBean.getFailFileNameList();
            fileImportFileFieldInfoBo.getFileInfoList()
                .forEach(fileInfo -> failFileNameList.add(fileInfo.getFileName()));
        }
        return fileImportSubTaskResultBean;
    }

    /**
     * Extends the base info with one temporary file entry made from the zip url and name, the file
     * name, the scene number and a full temp url built as the domain context url, a slash and the
     * stored tmpurl, such as "<context>/<tmpurl>".
     */
    private FileImportFileFieldInfoBo getFileImportFileFieldInfoBo(DynamicObject subTaskDyn) {
        FileImportFileFieldInfoBo fileImportFileFieldInfoBo = getFileImportFieldInfoBo(subTaskDyn);
        String zipUrl = subTaskDyn.getString("zipurl");
        String domainContextUrl = UrlService.getDomainContextUrl();
        FileImportFileFieldInfoBo.FileInfo tempFileFieldInfo =
            FileImportUtils.getTempFileFieldInfo(zipUrl, subTaskDyn.getString("zipname"),
                domainContextUrl + "/" + subTaskDyn.getString("tmpurl"),
                fileImportFileFieldInfoBo.getSceneNumber(), subTaskDyn.getString("filename"));
        // 设置文件路径
        fileImportFileFieldInfoBo.getFileInfoList().add(tempFileFieldInfo);
        return fileImportFileFieldInfoBo;
    }

    @Override
    public FileImportSubTaskResultBean executeFileImportTask(DynamicObject subTaskDyn) {
        return null;
    }

    /**
     * Deletes the files of one sub-task through the same field-type handler. The file entry
     * carries only the file name, with no zip or temp url, and handler exceptions are not caught
     * here, unlike in executeSubTask.
     */
    @Override
    public FileImportSubTaskResultBean executeFileDeleteTask(DynamicObject subTaskDyn) {
        LOG.info("executeFileDeleteTask start  subtaskId:{}", subTaskDyn == null ? "null" : subTaskDyn.getLong("id"));
        if (subTaskDyn == null) {
            return null;
        }
        String fieldType = subTaskDyn.getString("fieldtype");
        FileFieldTypeEnum fileFieldTypeEnum = FileFieldTypeEnum.getByType(fieldType);
        IFileFieldDealService fileFieldDealService = FileImportFieldDealServiceFactory.getServiceByType(fileFieldTypeEnum);
        FileImportFileFieldInfoBo fileImportFileFieldInfoBo = getFileImportFieldInfoBo(subTaskDyn);
        // 下面是附件文件的文件信息
        FileImportFileFieldInfoBo.FileInfo tempFileFieldInfo = new FileImportFileFieldInfoBo.FileInfo();
        tempFileFieldInfo.setFileName(subTaskDyn.getString("filename"));
        fileImportFileFieldInfoBo.getFileInfoList().add(tempFileFieldInfo);
        return fileFieldDealService.deleteFileList(fileImportFileFieldInfoBo);
    }

    /**
     * Schedules a new import job for an existing task and stores the new scheduler id on it, so
     * later status lookups follow the new job. Nothing happens when the task does not exist, and
     * the task's business status is not changed here.
     */
    @Override
    public void continueTask(long taskId) {
        LOG.info("continueTask start  taskId:{}", taskId);
        DynamicObject task =
            fileImportTaskEntityService.queryOne(SELECT_PROPS, new QFilter[] {new QFilter("id", "=", taskId)});
        if (task == null) {
            return;
        }
        String bosTaskId = FileImportTaskHandleUtils.generateFileImportJob(taskId);

        task.set("taskid", bosTaskId);
        fileImportTaskEntityService.save(task);
    }

    /**
     * Builds the fields shared by upload and delete. The cast requires the sub-task's entity type
     * to be a BasedataEntityType, otherwise a ClassCastException is thrown; the scene number comes
     * from the scene's config number and the app id from the entity type metadata.
     */
    private FileImportFileFieldInfoBo getFileImportFieldInfoBo(DynamicObject subTaskDyn) {
        BasedataEntityType dataEntityType = (BasedataEntityType)subTaskDyn.getDataEntityType();
        String mainConfigNumber = subTaskDyn.getString("scene.config.number");
        FileImportFileFieldInfoBo fileImportFileFieldInfoBo = new FileImportFileFieldInfoBo();
        fileImportFileFieldInfoBo.setSceneNumber(mainConfigNumber);
        fileImportFileFieldInfoBo.setAppId(dataEntityType.getAppId());
        fileImportFileFieldInfoBo.setEntityNumber(subTaskDyn.getString("entitynumber"));
        fileImportFileFieldInfoBo.setDataPkId(subTaskDyn.getLong("datapkid"));
        fileImportFileFieldInfoBo.setFiledNumber(subTaskDyn.getString("filednumber"));
        return fileImportFileFieldInfoBo;
    }
}
