/*
 * Tests for the services the import job builds on: reading a config and its scenes, checking file
 * names in a preview, matching on a date key, running the delete job, summing up tasks for the
 * monitor, the zip helpers and the field pickers. Most tests seed the fixture first. The preview
 * tests then pass FileInfo lists through validateFileNameByConfig and read the success list and
 * the per-file tips. A preview file name is a scene letter, "___", the key values and an optional
 * extra segment, with the scene letters P, C and A from the fixture config.
 */
package kd.hdtc.hrcc.business;

import static kd.hdtc.hrcc.business.FileImportFixture.CONFIG;
import static kd.hdtc.hrcc.business.FileImportFixture.E1;
import static kd.hdtc.hrcc.business.FileImportFixture.E2;
import static kd.hdtc.hrcc.business.FileImportFixture.FIELD_SCENE;
import static kd.hdtc.hrcc.business.FileImportFixture.PANEL_SCENE;
import static kd.hdtc.hrcc.business.FileImportFixture.PICTURE_SCENE;
import static kd.hdtc.hrcc.business.FileImportFixture.TASK;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hdtc.hrcc.business.application.fileimport.IFileImportFileOpApplicationService;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportConfigDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportTaskDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.file.impl.AttachmentFieldDealServiceImpl;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFileFieldInfoBo.FileInfo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportPreviewResultBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubSceneBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportTaskBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportTaskData;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportValidateFailDataBean;
import kd.hdtc.hrcc.business.domain.fileimport.utils.EntityFieldDealUtils;
import kd.hdtc.hrcc.business.domain.fileimport.utils.FileImportUtils;
import kd.hdtc.hrcc.business.task.handler.BizJobHandler;

class FileImportServicesTest {

    /**
     * A fresh folder per test method, used by the fixture and for zips.
     */
    @TempDir
    Path dir;

    private final IFileImportConfigDomainService configService = ServiceFactory.getService(IFileImportConfigDomainService.class);
    private final IFileImportTaskDomainService taskService = ServiceFactory.getService(IFileImportTaskDomainService.class);

    @Test
    void configWithKeyAndShowFieldsAndSceneLimits() {
        FileImportFixture.seed(dir);
        // Reads the fixture config, whose main entity test_employee is keyed on the string field
        // number.
        FileImportConfigBo config = configService.getConfigBoById(CONFIG);
        assertEquals("test_employee", config.getMainEntityNumber());
        assertEquals(String.class, config.getKeyFieldSet().iterator().next().getDataType());
        assertEquals("test_employee.number", config.getShowFieldSet().iterator().next().getFullFiledNumber());
        // Keys each sub-scene by its letter so the limits below can be read per scene.
        Map<String, FileImportSubSceneBo> scenes = FileImportSubSceneBo.buildSubMapBySpecialIde(config.getFileImportSubSceneList());
        // Scene P allows one file per record and has a size limit of 1.
        assertEquals(List.of(1, 1), List.of(scenes.get("P").getNum(), scenes.get("P").getSize()));
        // Scene C accepts pdf and jpg and two files per record, which is why a .txt and a third
        // C___E003 file fail in the preview test.
        assertEquals(Set.of("pdf", "jpg"), scenes.get("C").getFormatSet());
        assertEquals(2, scenes.get("C").getNum());
        // Scene A allows three files per record.
        assertEquals(3, scenes.get("A").getNum());
        assertTrue(scenes.get("A").getRelTreeBo().isRoot());
        // An unknown config id gives null rather than an exception.
        assertNull(configService.getConfigBoById(404L));
    }

    @Test
    void previewGivesEachFileItsTip() {
        FileImportFixture.seed(dir);
        // E003 exists once and E005 twice, so E005 can get the many-matches tip.
        DataStore.seed("{\"test_employee\": [{\"id\": 3100000023, \"number\": \"E003\"},"
                + "{\"id\": 3100000024, \"number\": \"E005\"}, {\"id\": 3100000025, \"number\": \"E005\"}]}");
        // Giving E1 a photo makes P___E001.jpg hit both the existing-file rule and scene P's count
        // of one.
        DynamicObject withPhoto = DataStore.load("test_employee", E1);
        withPhoto.set("photo", "/t/a/hrcc/test_employee/1/old.jpg");
        DataStore.save(new DynamicObject[]{withPhoto});
        // Insertion order fixes the order of the success list checked below.
        Map<String, Long> files = new LinkedHashMap<>();
        files.put("P___E002.jpg", 10L);
        // A single underscore does not split into scene and key, which gives the name-format tip.
        files.put("P_E002.jpg", 10L);
        // X is not a scene of the config.
        files.put("X___E002.jpg", 10L);
        // C___E001.pdf passes, so scene C's rows are queried; the files that failed already get no more tips
        files.put("C___E001.pdf", 10L);
        files.put("C___E002.txt", 10L);
        // 2 × 1024 × 1024 = 2097152, above scene C's size limit.
        files.put("C___E002.pdf", 2L * 1024 * 1024);
        // Three files for E003 in scene C, which allows two.
        files.put("C___E003___a.pdf", 10L);
        files.put("C___E003___b.pdf", 10L);
        files.put("C___E003___c.pdf", 10L);
        // No employee has the number E404.
        files.put("P___E404.jpg", 10L);
        // E005 matches two employees.
        files.put("P___E005.jpg", 10L);
        files.put("P___E001.jpg", 10L);
        // one more segment names another file of the same record: two pictures where one is allowed
        files.put("P___E003.jpg", 10L);
        files.put("P___E003___2.jpg", 10L);
        List<FileInfo> infos = new ArrayList<>();
        files.forEach((name, size) -> {
            FileInfo info = new FileInfo("files.zip", name);
            info.setSize(size);
            infos.add(info);
        });
        // After validation, the two analysis calls build the success list and then the fail list
        // with its tips; the asserts read only those lists.
        FileImportPreviewResultBo result = configService.validateFileNameByConfig(
                new FileImportPreviewResultBo(infos, configService.getConfigBoById(CONFIG)));
        result.analysisSuccessDataBeanList(result, result.getFileImportConfigBo());
        result.analysisFailDataBeanList(result);

        // Only two of the fourteen names pass, in insertion order.
        assertEquals(List.of("P___E002.jpg", "C___E001.pdf"), result.getSuccessDataList().stream().map(b -> b.getFileName()).collect(Collectors.toList()));
        Map<String, String> tips = result.getFailDataList().stream()
                .collect(Collectors.toMap(FileImportValidateFailDataBean::getFileName, FileImportValidateFailDataBean::getFailMsg));
        // Each tip ends in "\r\n", and a file that breaks two rules gets both tips joined, as
        // P___E001.jpg does below.
        assertEquals("文件名称格式错误\r\n", tips.get("P_E002.jpg"));
        assertEquals("没有此配置\r\n", tips.get("X___E002.jpg"));
        assertEquals("文件格式不支持\r\n", tips.get("C___E002.txt"));
        assertEquals("文件超过允许的大小\r\n", tips.get("C___E002.pdf"));
        assertEquals("超过允许的个数\r\n", tips.get("C___E003___a.pdf"));
        assertEquals("无法匹配到数据\r\n", tips.get("P___E404.jpg"));
        assertEquals("匹配到多条数据，请确认\r\n", tips.get("P___E005.jpg"));
        // First the existing-photo-with-no-update tip, then the count limit of one.
        assertEquals("已经存在文件且不允许更新，请确认\r\n文件数量超过上限，请确认\r\n", tips.get("P___E001.jpg"));
        // The extra segment counts as a second picture for E003, so both files fail against P's
        // limit of one.
        assertEquals(List.of("超过允许的个数\r\n", "超过允许的个数\r\n"), List.of(tips.get("P___E003.jpg"), tips.get("P___E003___2.jpg")));
    }

    @Test
    void previewMatchesADateKeyFieldInEitherLayoutAndANumberWithADot() {
        FileImportFixture.seed(dir);
        // Four employees with birthdays: E007 and E008 share one, and E1.0 has a dot in its
        // number.
        DataStore.seed("{\"test_employee\": [{\"id\": 3100000026, \"number\": \"E006\", \"birthday\": \"2021-03-01\"},"
                + "{\"id\": 3100000027, \"number\": \"E007\", \"birthday\": \"2022-07-15\"},"
                + "{\"id\": 3100000028, \"number\": \"E008\", \"birthday\": \"2022-07-15\"},"
                + "{\"id\": 3100000029, \"number\": \"E1.0\", \"birthday\": \"2021-03-01\"}]}");
        DynamicObject config = DataStore.load("hrcc_fileimportconfig", CONFIG);
        // Adds birthday as a second key field; the empty item between the commas stays in the
        // input, and matching still uses number and birthday.
        config.set("keyfields", "test_employee.number,,test_employee.birthday");
        // Adds birthday as a shown column too.
        config.getDynamicObjectCollection("showfieldentryentity").addNew().set("showcolnumber", "test_employee.birthday");
        DataStore.save(new DynamicObject[]{config});
        List<FileInfo> infos = new ArrayList<>();
        // E006 writes the date with dashes and E007 without them; E008 gives a date that is not
        // its own, and E1.0 has a dot before the real extension.
        for (String name : List.of("P___E006___2021-03-01.jpg", "P___E007___20220715.jpg", "P___E008___2021-03-01.jpg", "P___E1.0___2021-03-01.jpg")) {
            FileInfo info = new FileInfo("files.zip", name);
            info.setSize(10L);
            infos.add(info);
        }
        FileImportPreviewResultBo result = configService.validateFileNameByConfig(
                new FileImportPreviewResultBo(infos, configService.getConfigBoById(CONFIG)));
        result.analysisSuccessDataBeanList(result, result.getFileImportConfigBo());
        result.analysisFailDataBeanList(result);

        // Both date layouts match, and the dot in E1.0 is not taken as the start of the extension.
        assertEquals(List.of("P___E006___2021-03-01.jpg", "P___E007___20220715.jpg", "P___E1.0___2021-03-01.jpg"),
                result.getSuccessDataList().stream().map(b -> b.getFileName()).collect(Collectors.toList()));
        // E008's number matches but its birthday does not, so both keys must match and it gets the
        // no-match tip.
        assertEquals(List.of("无法匹配到数据\r\n"), result.getFailDataList().stream()
                .filter(b -> "P___E008___2021-03-01.jpg".equals(b.getFileName()))
                .map(FileImportValidateFailDataBean::getFailMsg).collect(Collectors.toList()));
    }

    @Test
    void deleteJobRemovesImportedFilesAndStopMarksAborted() throws Exception {
        // Imports three files first so the delete job has something to remove.
        Path zip = FileImportFixture.zip(dir, Map.of("P___E001.jpg", "one", "C___E001.pdf", "cert", "A___E002.pdf", "panel"));
        FileImportFixture.seed(dir, FileImportFixture.subTask(3100000051L, PICTURE_SCENE, "picture", "photo", E1, "P___E001.jpg", zip),
                FileImportFixture.subTask(3100000053L, FIELD_SCENE, "attachmentfield", "certs", E1, "C___E001.pdf", zip),
                FileImportFixture.subTask(3100000054L, PANEL_SCENE, "attachmentpanel", "attachmentpanel", E2, "A___E002.pdf", zip));
        IFileImportFileOpApplicationService op = ServiceFactory.getService(IFileImportFileOpApplicationService.class);
        // Waits for the import job to finish before touching its rows.
        ScheduleServiceHelper.waitFor(op.generateFileImportJob(DataStore.load("hrcc_fileimporttaskbase", TASK)), 30);
        // The import left the details at "C"; each detail the query returns is put back to "A"
        // before the delete job reads them.
        for (DynamicObject sub : DataStore.query("hrcc_fileimporttaskdetail", null, null, 0)) {
            sub.set("dealstatus", "A");
            DataStore.save(new DynamicObject[]{sub});
        }

        String jobId = op.generateFileDeleteJob(DataStore.load("hrcc_fileimporttaskbase", TASK));
        assertEquals("COMPLETED", ScheduleServiceHelper.waitFor(jobId, 30).getStatus());

        // The photo is cleared to an empty string, and both the cert collection and the panel end
        // empty.
        assertEquals("", DataStore.load("test_employee", E1).getString("photo"));
        assertTrue(DataStore.load("test_employee", E1).getDynamicObjectCollection("certs").isEmpty());
        assertTrue(AttachmentServiceHelper.getAttachments("test_employee", E2, "attachmentpanel").isEmpty());
        // Stopping the job after it completed still reports ABORTED from then on.
        BizJobHandler.stopJob(jobId);
        assertEquals("ABORTED", ScheduleServiceHelper.queryTask(jobId).getStatus());
    }

    @Test
    void taskMonitor() throws Exception {
        FileImportFixture.seed(dir);
        // Starts a job that runs the delete executor for task id 1, then stops it, to get a job id
        // with the aborted status.
        String aborted = BizJobHandler.startJob(1L, "n", "n", "kd.hdtc.hrcc.business.task.execute.FileDeleteTaskExecuteServiceImpl");
        ScheduleServiceHelper.waitFor(aborted, 30);
        BizJobHandler.stopJob(aborted);
        // T2 is failed ("D") but points at the aborted job, T3 is completed, and T4 is waiting
        // with no createtime. The three details on TASK are one completed, one failed and one
        // waiting.
        DataStore.seed("{\"hrcc_fileimporttaskbase\": ["
                + "{\"id\": 3100000032, \"number\": \"T2\", \"taskstatus\": \"D\", \"tasktype\": \"delete\", \"createtime\": \"2026-12-02 10:00:00\", \"taskid\": \"" + aborted + "\"},"
                + "{\"id\": 3100000033, \"number\": \"T3\", \"taskstatus\": \"C\", \"createtime\": \"2026-12-03 10:00:00\"},"
                + "{\"id\": 3100000034, \"number\": \"T4\", \"taskstatus\": \"A\"}],"
                + "\"hrcc_fileimporttaskdetail\": [{\"task\": " + TASK + ", \"dealstatus\": \"C\"}, {\"task\": " + TASK + ", \"dealstatus\": \"D\"},"
                + "{\"task\": " + TASK + ", \"dealstatus\": \"A\"}]}");

        // Page 1 of size 2. Four task rows exist but the total is 3, and T4 shows on neither page;
        // the counts split one running, one completed and one failed.
        FileImportTaskData page = taskService.getAllValidTaskInfoList(null, 1, 2);
        assertEquals(List.of(3, 1, 1, 1), List.of(page.getTotal(), page.getIngCount(), page.getCompleteCount(), page.getFailCount()));
        // The later createtime comes first: T3 before T2, and T1 opens page 2.
        assertEquals(List.of("T3", "T2"), page.getTaskList().stream().map(FileImportTaskBean::getTaskNumber).collect(Collectors.toList()));
        FileImportTaskBean t2 = page.getTaskList().get(1);
        // T2's stored "D" is shown as "E" because its job was aborted.
        assertEquals("E", t2.getTaskStatus());
        // The "delete" task type maps to the attachment-delete label, and T1 gets the
        // attachment-import label.
        assertEquals("附件删除", t2.getTaskType());
        assertEquals("T1", taskService.getAllValidTaskInfoList(null, 2, 2).getTaskList().get(0).getTaskNumber());

        FileImportTaskBean t1 = taskService.getValidTaskInfoById(TASK);
        // Progress is handled details over all details, truncated: (1 + 1) / 3 = 66.67 gives 66.
        // The success and fail counts come from the "C" and "D" details.
        assertEquals(List.of(66, 1L, 1L), List.of(t1.getTaskProcess(), t1.getSuccessNum(), t1.getFailNum()));
        assertEquals("附件导入", t1.getTaskType());
        // An unknown task id gives null.
        assertNull(taskService.getValidTaskInfoById(404L));
    }

    @Test
    void zipHelpersStayInsideTheirFolder() throws Exception {
        FileImportFixture.seed(dir);
        Path zip = FileImportFixture.zip(dir, Map.of("a.jpg", "a", "b.jpg", "b"));
        // Unzips into a folder chosen by the scene and zip names and returns the extracted files
        // keyed by zip name.
        Map<String, List<File>> unzipped = FileImportUtils.unzipFileToLocal(zip.toString(), "scene", "files.zip");
        assertEquals(2, unzipped.get("files.zip").size());
        assertEquals(Set.of("a.jpg", "b.jpg"), Set.copyOf(FileImportUtils.getChildFileNameList("scene", "files.zip")));
        // Puts each file into the temp-file cache and returns its url; a.jpg's url is read back to
        // check the content.
        List<FileInfo> cached = FileImportUtils.uploadTempFile(unzipped.get("files.zip"));
        assertEquals("a", new String(kd.hdtc.hrdbs.common.util.FileUtils.getCacheContentFromTempUrl(cached.stream()
                .filter(f -> f.getFileName().equals("a.jpg")).findFirst().get().getTemUrl()).getInputStream().readAllBytes()));
        // Deletes only the named files; deleteLocalDirFile then clears the rest.
        FileImportUtils.deleteLocalTempFile("scene", "files.zip", Set.of("a.jpg"));
        assertEquals(List.of("b.jpg"), FileImportUtils.getChildFileNameList("scene", "files.zip"));
        FileImportUtils.deleteLocalDirFile("scene", "files.zip");
        assertTrue(FileImportUtils.getChildFileNameList("scene", "files.zip").isEmpty());
        // A file name or folder containing ".." that points outside the unzip folder is rejected
        // with a RuntimeException.
        assertThrows(RuntimeException.class, () -> FileImportUtils.getFileInfo("files.zip", "scene", "../../evil.jpg"));
        assertThrows(RuntimeException.class, () -> FileImportUtils.getUnzipFilePath("x.zip", "../.."));
    }

    @Test
    void attachmentFieldSourceIsFoundPastAnEntry() {
        // certs is found as a head field and school as an entry field.
        AttachmentFieldDealServiceImpl service = new AttachmentFieldDealServiceImpl();
        assertEquals("head", service.getFieldSourceType("test_employee", "certs"));
        assertEquals("entry", service.getFieldSourceType("test_employee", "school"));
    }

    @Test
    void fieldPickers() {
        // Header fields list the base-data field dept as its id, number and name, and leave out
        // the attachment field certs.
        List<String> header = EntityFieldDealUtils.initComboFieldVal("test_employee", null).stream()
                .map(ComboItem::getValue).collect(Collectors.toList());
        assertEquals(List.of("id", "number", "name", "birthday", "dept.id", "dept.number", "dept.name", "photo"), header);
        // Captions join the entity, field and sub-field names with dots.
        assertEquals("员工档案.部门.id", EntityFieldDealUtils.initComboFullFieldVal("test_employee", null).get(4).getCaption().getLocaleValue());
        // The picture, attachment-field and attachment-panel pickers each offer their field as
        // entity.field.
        assertEquals("test_employee.photo", EntityFieldDealUtils.getComboPictureVal("test_employee", null).get(0).getValue());
        assertEquals("test_employee.certs", EntityFieldDealUtils.getComboAttachmentVal("test_employee", null).get(0).getValue());
        assertEquals("test_employee.attachmentpanel", EntityFieldDealUtils.getComboAttachmentApVal("test_employee", null).get(0).getValue());
        assertFalse(header.contains("certs"));
    }
}
