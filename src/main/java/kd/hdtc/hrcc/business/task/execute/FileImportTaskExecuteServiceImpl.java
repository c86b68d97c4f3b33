/*
 * Scheduled job that imports the files of one import task. It reads the task id, selects the
 * unexecuted sub-tasks, loads one import configuration from the first of them and runs them
 * through the inherited queue worker. Each sub-task goes to the domain service and then, if its
 * record names one, to a post-processing plugin loaded by class name. After the run, successful or
 * not, the local files of every loaded sub-task are deleted.
 */
package kd.hdtc.hrcc.business.task.execute;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportConfigDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubTaskResultBean;
import kd.hdtc.hrcc.business.domain.fileimport.service.IFileImportExecuteSubTaskEndSingleService;
import kd.hdtc.hrcc.business.domain.fileimport.utils.FileImportUtils;
import kd.hdtc.hrcc.common.MsgEnum.FileImportMsgEnum;
import kd.hdtc.hrcc.common.enums.FileImportTaskDealStatusEnum;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.util.ConvertUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.ThrowableUtils;

/**
 * 文件导入子任务执行定时器类
 *
 *
 */
public class FileImportTaskExecuteServiceImpl extends FileImportTaskAbstractTask {
    private static Log LOG = LogFactory.getLog(FileImportTaskExecuteServiceImpl.class);

    private final IFileImportConfigDomainService fileImportConfigDomainService = ServiceFactory.getService(IFileImportConfigDomainService.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        // The start time feeds the cost log at the end, which runs only when no exception is
        // thrown.
        long startTime=System.currentTimeMillis();
        Long taskId = ConvertUtils.toLong(paramMap.get("biz_task_id"));
        LOG.info("FileImportTaskExecuteServiceImpl execute start taskId:{}", taskId);

        DynamicObject[] subTaskArr = fileImportTaskDomainService.getSubTasksByTaskId(taskId);

        try {

            //获取可以执行的子任务（只取状态为待处理的子任务）
            List<DynamicObject> canExecuteDynList = getCanExecute(subTaskArr, FileImportTaskDealStatusEnum.UN_EXECUTE.getStatus());
            // All sub-tasks use the configuration of the first runnable one. With none runnable,
            // get throws NoSuchElementException, which the catch below turns into an
            // HDTCBizException.
            Long confId = canExecuteDynList.stream().map(dyn -> dyn.getLong("scene.config.id")).findFirst().get();
            Future<List<FileImportSubTaskResultBean>> future = executeTask(canExecuteDynList, fileImportConfigDomainService.getConfigBoById(confId));

            afterHandleTask(taskId, future);
        } catch (Exception exception) {

            LOG.error("executeTask is exception.", exception);
            throw new HDTCBizException(ThrowableUtils.toString(exception));
        }finally {

            // Runs after success and failure alike and covers all sub-tasks of the task, including
            // those not run in this job.
            deleteAllFileBySubTask(subTaskArr);
        }
        LOG.info("FileImportTaskExecuteServiceImpl end ,cost={}ms", System.currentTimeMillis()-startTime);
    }

    /**
     * 任务处理完成后删除子任务的所有本地文件
     * @param  subTaskArr 子任务
     * */
    private void deleteAllFileBySubTask(DynamicObject[] subTaskArr) {
        // Returns at once if the sub-task lookup gave null.
        if(subTaskArr==null){
            return;
        }
        // Each sub-task has its own try, so a failure does not stop deletion for the remaining
        // sub-tasks. The error is only logged, so it never replaces an exception from the import
        // itself.
        for (DynamicObject subTaskDyn:subTaskArr
        ) {
            try {
                // Files are found by the scene configuration number and the sub-task zip name.
                FileImportUtils.deleteLocalDirFile(subTaskDyn.getString("scene.config.number"), subTaskDyn.getString("zipname"));
            }catch (Exception exception){

                LOG.error("FileImportTaskExecuteServiceImpl.deleteAllFileBySubTask is exception.", exception);
            }
        }

    }


    /**
     * 执行子任务
     * @param  bizTaskDyn
     * @param  fileImportConfigBo 文件导入配置
     * */
    @Override
    public FileImportSubTaskResultBean executeBizSubTask(DynamicObject bizTaskDyn, FileImportConfigBo fileImportConfigBo) {

        // The plugin below receives this same bean, so it works on the import result before the
        // worker records it.
        FileImportSubTaskResultBean fileImportSubTaskResultBean = fileImportTaskDomainService.executeSubTask(bizTaskDyn, fileImportConfigBo);
        //子任务后置处理
        executeEndService(bizTaskDyn, fileImportSubTaskResultBean);
        return fileImportSubTaskResultBean;
    }


    /**
     * 执行子任务后处理
     * @param bizTaskDyn
     * @param fileImportSubTaskResultBean
     * */
    private void executeEndService(DynamicObject bizTaskDyn, FileImportSubTaskResultBean fileImportSubTaskResultBean) {
        String singlePlugin = bizTaskDyn.getString("singleplugin");

        // With no plugin named there is no post-processing, and the result stands as the domain
        // service returned it.
        if (StringUtils.isEmpty(singlePlugin)) {
            return;
        }
        executeServicePlugin(singlePlugin, bizTaskDyn, fileImportSubTaskResultBean);
    }


    /**
     * 单据后续处理
     * @param plugin plugin
     * @param bizTaskDyn bizTaskDyn
     * @param fileImportSubTaskResultBean fileImportSubTaskResultBean
     */
    private void executeServicePlugin(String plugin, DynamicObject bizTaskDyn, FileImportSubTaskResultBean fileImportSubTaskResultBean) {

        if (StringUtils.isEmpty(plugin)) {
            return;
        }
        Class<?> pluginClass = getClassByFullPath(plugin);
        Class<IFileImportExecuteSubTaskEndSingleService> serviceInterface = IFileImportExecuteSubTaskEndSingleService.class;
        //类为空或者不是子任务后置处理接口的实现则结束
        if (pluginClass == null || !serviceInterface.isAssignableFrom(pluginClass)) {
            return;
        }

        try {
            // 实例化对象，并调用执行方法
            Object instance = pluginClass.newInstance();
            Method method = pluginClass.getMethod("executeEndTask", DynamicObject.class, FileImportSubTaskResultBean.class);
            method.invoke(instance, bizTaskDyn, fileImportSubTaskResultBean);
        } catch (Exception e) {
            LOG.error("executeServicePlugin error plugin:{}", plugin);
            LOG.error("executeServicePlugin error", e);
            // Marks the bean before rethrowing, but this call never returns normally, so the
            // worker records the failure on a new bean.
            fileImportSubTaskResultBean.fail(FileImportMsgEnum.NO_SUCH_METHOD_EXCEPTION.get());
            throw new HDTCBizException(ThrowableUtils.toString(e));
        }
    }

    /**
     * Resolves the plugin class through TypesContainer by its full name.
     */
    private Class<?> getClassByFullPath(String plugin) {
        try {
            // Load errors are logged and rethrown, so a named plugin that cannot be loaded fails
            // the sub-task.
            return TypesContainer.getOrRegister(plugin);
        } catch (Exception e) {
            LOG.error("getClassByFullPath error,plugin:{}", plugin);
            LOG.error("getClassByFullPath error,", e);
            throw new HDTCBizException(ThrowableUtils.toString(e));
        }
    }

}
