/*
 * Base for scheduled jobs that run the sub-tasks of a file-import task. A subclass picks runnable
 * sub-tasks with getCanExecute and passes them to executeTask, which queues them and submits one
 * FileImportSubTask to a shared executor. The subclass then calls afterHandleTask, which blocks on
 * the future and writes the main task status. The worker processes sub-tasks one after another,
 * calling the subclass's executeBizSubTask under a per-sub-task distributed lock and saving each
 * sub-task with its deal status and message. A failure inside one sub-task is recorded on that
 * sub-task and the loop goes on.
 */
package kd.hdtc.hrcc.business.task.execute;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportTaskDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportSubTaskEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportTaskEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubTaskResultBean;
import kd.hdtc.hrcc.common.enums.FileImportSubTaskDealStatusEnum;
import kd.hdtc.hrcc.common.enums.FileImportTaskDealStatusEnum;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.factory.ExecutorFactory;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.DateTimeUtils;
import kd.hdtc.hrdbs.common.util.HDTCArrayUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.ThrowableUtils;

/**
 * 文件导入子任务执行定时器抽象类
 */

public abstract class FileImportTaskAbstractTask extends AbstractTask {
    private static Log LOG = LogFactory.getLog(FileImportTaskAbstractTask.class);
    /**
     * Subclasses share this prefix, so the delete and import jobs take the same lock name for a
     * given sub-task id.
     */
    protected static final String D_LOCK_PREFIX = "FileImportTaskExecuteServiceImpl_DLOCK";

    /**
     * The services are looked up once when the job object is built, and the worker thread uses
     * them too.
     */
    protected IFileImportTaskDomainService fileImportTaskDomainService = ServiceFactory.getService(IFileImportTaskDomainService.class);

    protected IFileImportSubTaskEntityService fileImportSubTaskEntityService = ServiceFactory.getService(IFileImportSubTaskEntityService.class);

    protected IFileImportTaskEntityService fileImportTaskEntityService = ServiceFactory.getService(IFileImportTaskEntityService.class);

    /**
     * 执行子任务
     *
     * @param subTaskDynList subTaskDynList
     * @return java.util.concurrent.Future<java.util.List < kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubTaskResultBean>>
     */
    protected Future<List<FileImportSubTaskResultBean>> executeTask(List<DynamicObject> subTaskDynList, FileImportConfigBo fileImportConfigBo) {

        // A null return tells afterHandleTask there is nothing to wait for.
        if (CollectionUtils.isEmpty(subTaskDynList)) {
            return null;
        }
        //初始需要执行的任务队列
        Queue<DynamicObject> taskQueue = toBlockQueueFromList(subTaskDynList);
        ExecutorService executorService = ExecutorFactory.getCommonExecutor();
        // Only one callable is submitted, so the sub-tasks run one at a time in list order on a
        // single pool thread.
        return executorService.submit(new FileImportSubTask(taskQueue, fileImportConfigBo));
    }

    /**
     * 文件导入后台子线程
     * <p>
     * 功能：逐一获取子任务
     */
    public class FileImportSubTask implements Callable<List<FileImportSubTaskResultBean>> {
        private final Queue<DynamicObject> taskQueue;
        private final FileImportConfigBo fileImportConfigBo;

        public FileImportSubTask(Queue<DynamicObject> taskQueue, FileImportConfigBo fileImportConfigBo) {
            this.taskQueue = taskQueue;
            this.fileImportConfigBo = fileImportConfigBo;
        }

        @Override
        public List<FileImportSubTaskResultBean> call() {
            // 初始化返回结果
            List<FileImportSubTaskResultBean> resultBeanList = Lists.newArrayListWithExpectedSize(taskQueue.size());
            while (!taskQueue.isEmpty()) {
                // 获取执行子任务
                DynamicObject taskDyn = taskQueue.poll();

                DLock dLock = null;
                FileImportSubTaskResultBean fileImportSubTaskResultBean = null;
                try {
                    long taskId = taskDyn.getLong("id");
                    // The lock name joins the prefix and the sub-task id, giving each sub-task its
                    // own lock. It is held while the sub-task runs and closed in finally on both
                    // paths.
                    dLock = DLock.createReentrant(D_LOCK_PREFIX + taskId);
                    dLock.lock();
                    // 执行行为
                    fileImportSubTaskResultBean = executeBizSubTask(taskDyn,fileImportConfigBo);

                    // 设置子任务结果
                    setSubTaskResult(taskDyn, fileImportSubTaskResultBean.getSuccess(),
                            fileImportSubTaskResultBean.getMsg(), fileImportSubTaskResultBean);
                    // 记录子任务执行时间
                    taskDyn.set("executetime", DateTimeUtils.getNowDateTime());
                } catch (Exception ex) {
                    LOG.error(ex);
                    if (fileImportSubTaskResultBean == null) {
                        fileImportSubTaskResultBean = new FileImportSubTaskResultBean();
                    }
                    // The stack trace text becomes the sub-task message and is also passed to the
                    // bean, so afterHandleTask later rethrows it.
                    setSubTaskResult(taskDyn, false, ThrowableUtils.toString(ex), fileImportSubTaskResultBean);
                } finally {
                    if (dLock != null) {
                        dLock.close();
                    }
                }
                // Saving happens after the lock is released and outside the try, so an error here
                // ends the loop and surfaces through future.get as an execution exception.
                fileImportSubTaskEntityService.save(taskDyn);
                resultBeanList.add(fileImportSubTaskResultBean);
            }
            return resultBeanList;
        }
    }

    /**
     * 设置子任务结果
     *
     * @param taskDyn taskDyn
     */
    private void setSubTaskResult(DynamicObject taskDyn, boolean success, String msg, FileImportSubTaskResultBean fileImportSubTaskResultBean) {
        // 设置任务结果
        taskDyn.set("dealstatus", success ? FileImportSubTaskDealStatusEnum.SUCCESS.getStatus() : FileImportSubTaskDealStatusEnum.FAIL.getStatus());
        // 设置错误消息
        if (StringUtils.isNotEmpty(msg)) {
            fileImportSubTaskResultBean.fail(msg);
            taskDyn.set("msg", msg);
        }
    }

    /**
     * 执行导入业务
     * @param  taskDyn 子任务
     * @param fileImportConfigBo
     * */
    abstract FileImportSubTaskResultBean executeBizSubTask(DynamicObject taskDyn, FileImportConfigBo fileImportConfigBo);

    /**
     * 任务执行后处理
     *
     * @param future future
     */
    protected void afterHandleTask(Long taskId, Future<List<FileImportSubTaskResultBean>> future) throws Exception {
        if (future == null) {
            return;
        }

        // Blocks the calling scheduler thread until the worker has finished every queued sub-task.
        List<FileImportSubTaskResultBean> resultBeanList = future.get();

        boolean allSuccess = true;
        StringBuilder failSb = new StringBuilder();
        // allSuccess stays false from the first failed sub-task on. For example, results true,
        // false, true give FAIL for the main task.
        for (FileImportSubTaskResultBean fileImportSubTaskResultBean : resultBeanList) {
            if (allSuccess) {
                allSuccess = fileImportSubTaskResultBean.getSuccess();
            }

            // Every non-empty message is kept, not only those of failures; messages "a" and "b"
            // give "a\r\nb\r\n".
            if (StringUtils.isNotEmpty(fileImportSubTaskResultBean.getMsg())) {
                failSb.append(fileImportSubTaskResultBean.getMsg()).append("\r\n");
            }
        }

        // 根据子任务处理结果更新主任务状态
        DynamicObject[] taskDynArr = fileImportTaskEntityService.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "=", taskId)});
        if (taskDynArr == null || taskDynArr.length == 0) {
            // If the main task record is not found, the collected messages are dropped and nothing
            // is thrown.
            return;
        }
        taskDynArr[0].set("taskstatus", allSuccess ? FileImportTaskDealStatusEnum.COMPLETE.getStatus() : FileImportTaskDealStatusEnum.FAIL.getStatus());
        // The status is saved before the exception below, so COMPLETE or FAIL is stored even
        // though the job then reports an error.
        fileImportTaskEntityService.save(taskDynArr);
        if (StringUtils.isNotEmpty(failSb.toString())) {
            throw new HDTCBizException(failSb.toString());
        }
    }

    /**
     * 获取可以执行的分任务
     *
     * @param subTaskDynArr 子任务信息
     * @return 分任务队列
     */
    public List<DynamicObject> getCanExecute(DynamicObject[] subTaskDynArr, String dealStatus) {

        if (HDTCArrayUtils.isEmpty(subTaskDynArr)) {
            // A null or empty array gives a new empty list, which executeTask turns into a null
            // future.
            return new ArrayList<>();
        }
        // Keeps only records whose dealstatus string matches the given status, in array order.
        return Arrays.stream(subTaskDynArr)
                .filter(subDyn -> StringUtils.equals(subDyn.getString("dealstatus"), dealStatus))
                .collect(Collectors.toList());
    }

    /**
     * 将任务队列转换为阻塞队列
     *
     * @param subTaskDynList subTaskDynList
     * @return 阻塞队列
     */
    private Queue<DynamicObject> toBlockQueueFromList(List<DynamicObject> subTaskDynList) {

        // The deque keeps list order, and with its default capacity the offers here do not fail.
        Queue<DynamicObject> dataQueue = new LinkedBlockingDeque<>();
        subTaskDynList.forEach(dataQueue::offer);
        return dataQueue;
    }
}
