/*
 * End-to-end tests for the file-import job. Each test builds a zip in the temp folder and seeds,
 * through FileImportFixture, a task header TASK with one detail row per file. It starts the job
 * through the application service, waits for it, then checks both the scheduler status and the
 * rows the job wrote. A detail row names a scene, a handler kind, the target field, the target
 * record and the file's entry in the zip. The tests expect status "C" on a finished task or
 * detail, "D" on a failed one and "A" on one still waiting.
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
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.orm.DataStore;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hdtc.hrcc.business.application.fileimport.IFileImportFileOpApplicationService;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.utils.fileimport.FileImportTaskHandleUtils;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportTaskDomainService;
import kd.hdtc.hrdbs.common.util.FileUtils;

class FileImportJobTest {

    /**
     * JUnit gives each test method a fresh folder, so the zips built by one test never reach
     * another.
     */
    @TempDir
    Path dir;

    private final IFileImportFileOpApplicationService opService = ServiceFactory.getService(IFileImportFileOpApplicationService.class);

    /**
     * Loads the row again on each call, so assertions read what the job saved rather than a copy
     * held by the test.
     */
    private static DynamicObject row(String entity, long id) {
        return DataStore.load(entity, id);
    }

    /**
     * Blocks until the scheduled job ends or the limit of 30 passes, and returns its TaskInfo for
     * the status and failure-reason checks.
     */
    private static TaskInfo await(String jobId) throws Exception {
        return ScheduleServiceHelper.waitFor(jobId, 30);
    }

    @Test
    void importPutsEachFileOnItsOwnRecord() throws Exception {
        // The letter before "___" picks the scene (P picture, C attachment field, A attachment
        // panel, matching the scene each subTask is given) and the part after it is the employee
        // number.
        Path zip = FileImportFixture.zip(dir, Map.of("P___E001.jpg", "one", "P___E002.jpg", "two",
                "C___E001.pdf", "cert", "A___E002.pdf", "panel"));
        // Four detail rows, one per file: E1 gets a photo and a certificate, E2 a photo and a
        // panel attachment.
        FileImportFixture.seed(dir, FileImportFixture.subTask(3100000051L, PICTURE_SCENE, "picture", "photo", E1, "P___E001.jpg", zip),
                FileImportFixture.subTask(3100000052L, PICTURE_SCENE, "picture", "photo", E2, "P___E002.jpg", zip),
                FileImportFixture.subTask(3100000053L, FIELD_SCENE, "attachmentfield", "certs", E1, "C___E001.pdf", zip),
                FileImportFixture.subTask(3100000054L, PANEL_SCENE, "attachmentpanel", "attachmentpanel", E2, "A___E002.pdf", zip));

        // The job runs for the task header row TASK and the detail rows seeded under it.
        TaskInfo job = await(opService.generateFileImportJob(row("hrcc_fileimporttaskbase", TASK)));

        // Passing the failure reason as the message shows why a run did not complete.
        assertEquals("COMPLETED", job.getStatus(), job.getFailureReason());
        // A picture field stores a whole path, so only its last segment is compared.
        assertTrue(row("test_employee", E1).getString("photo").endsWith("/P___E001.jpg"));
        assertTrue(row("test_employee", E2).getString("photo").endsWith("/P___E002.jpg"));
        // An attachment field is a collection whose entries reach the attachment through
        // fbasedataid.
        assertEquals("C___E001.pdf", row("test_employee", E1).getDynamicObjectCollection("certs").get(0)
                .getDynamicObject("fbasedataid").getString("name"));
        // Panel attachments are not a column of the row, so they are read by entity, id and panel
        // key.
        List<Map<String, Object>> panel = AttachmentServiceHelper.getAttachments("test_employee", E2, "attachmentpanel");
        assertEquals("A___E002.pdf", panel.get(0).get("name"));
        // With every detail handled, both the task and its details end at "C".
        assertEquals("C", row("hrcc_fileimporttaskbase", TASK).getString("taskstatus"));
        assertEquals("C", row("hrcc_fileimporttaskdetail", 3100000052L).getString("dealstatus"));
        // No extracted .jpg may remain under the local path: either the folder is gone or nothing
        // matching is left in it.
        Path local = Path.of(FileUtils.generateLocalPath());
        assertFalse(Files.exists(local) && Files.walk(local).anyMatch(p -> p.toString().endsWith(".jpg")), "unzip folder removed");
    }

    @Test
    void missingFileFailsItsSubTaskAndTheTask() throws Exception {
        // The zip lacks P___E009.jpg, which the second detail asks for.
        Path zip = FileImportFixture.zip(dir, Map.of("P___E001.jpg", "one"));
        FileImportFixture.seed(dir, FileImportFixture.subTask(3100000051L, PICTURE_SCENE, "picture", "photo", E1, "P___E001.jpg", zip),
                FileImportFixture.subTask(3100000052L, PICTURE_SCENE, "picture", "photo", E2, "P___E009.jpg", zip));

        TaskInfo job = await(opService.generateFileImportJob(row("hrcc_fileimporttaskbase", TASK)));

        // One bad file fails the job and marks the task "D", yet the good detail still ends "C"
        // and its photo stays written, so one failure does not undo the others.
        assertEquals("FAILED", job.getStatus());
        assertEquals("D", row("hrcc_fileimporttaskbase", TASK).getString("taskstatus"));
        assertEquals("C", row("hrcc_fileimporttaskdetail", 3100000051L).getString("dealstatus"));
        DynamicObject failed = row("hrcc_fileimporttaskdetail", 3100000052L);
        assertEquals("D", failed.getString("dealstatus"));
        // The message carries the name of the entry that was not found.
        assertTrue(failed.getString("msg").contains("not find fileName:P___E009.jpg"), failed.getString("msg"));
        assertTrue(row("test_employee", E1).getString("photo").endsWith("/P___E001.jpg"));
        // Asking for a job for task id 0 throws a RuntimeException.
        assertThrows(RuntimeException.class, () -> FileImportTaskHandleUtils.generateFileImportJob(0L));
    }

    @Test
    void attachmentsGoOnABillAndUnderASceneNoLongerConfigured() throws Exception {
        // One detail points at scene 3100000014, which is not among the fixture's scenes, and the
        // other targets a contract record instead of an employee.
        Path zip = FileImportFixture.zip(dir, Map.of("C___E002.pdf", "cert", "C___K001.pdf", "contract"));
        FileImportFixture.seed(dir, FileImportFixture.subTask(3100000056L, 3100000014L, "attachmentfield", "certs", E2, "C___E002.pdf", zip),
                FileImportFixture.subTask(3100000057L, FIELD_SCENE, "attachmentfield", "certs", 3100000061L, "C___K001.pdf", zip)
                        .replace("test_employee", "test_contract"));
        // Adds a bare scene row 3100000014 that only links to CONFIG, plus contract K001, the key
        // that C___K001.pdf names.
        DataStore.seed("{\"hrcc_fileimportscene\": [{\"id\": 3100000014, \"config\": " + CONFIG + "}],"
                + "\"test_contract\": [{\"id\": 3100000061, \"number\": \"K001\"}]}");

        TaskInfo job = await(opService.generateFileImportJob(row("hrcc_fileimporttaskbase", TASK)));

        assertEquals("COMPLETED", job.getStatus(), job.getFailureReason());
        // Both records end with their certificate, so the target entity is taken per detail row
        // and the bare scene row is enough.
        assertEquals(List.of("C___E002.pdf", "C___K001.pdf"), List.of(row("test_employee", E2), row("test_contract", 3100000061L)).stream()
                .map(r -> r.getDynamicObjectCollection("certs").get(0).getDynamicObject("fbasedataid").getString("name")).collect(Collectors.toList()));
    }

    @Test
    void aSubTaskWaitsForTheLockThatAnotherRunHolds() throws Exception {
        Path zip = FileImportFixture.zip(dir, Map.of("P___E001.jpg", "one"));
        FileImportFixture.seed(dir, FileImportFixture.subTask(3100000051L, PICTURE_SCENE, "picture", "photo", E1, "P___E001.jpg", zip));
        // The lock name is this prefix plus the detail id; holding it here keeps the job from
        // handling detail 3100000051.
        DLock held = DLock.createReentrant("FileImportTaskExecuteServiceImpl_DLOCK3100000051");
        held.lock();

        String jobId = opService.generateFileImportJob(row("hrcc_fileimporttaskbase", TASK));
        // Gives the job time to reach the lock; the detail still at "A" shows it has not been
        // handled.
        Thread.sleep(500);
        assertEquals("A", row("hrcc_fileimporttaskdetail", 3100000051L).getString("dealstatus"));
        // Releasing the lock lets the waiting job go on and finish.
        held.close();

        assertEquals("COMPLETED", await(jobId).getStatus());
        assertEquals("C", row("hrcc_fileimporttaskdetail", 3100000051L).getString("dealstatus"));
    }

    @Test
    void reimportReplacesOnlyTheSameNamedAttachment() throws Exception {
        // Both files target E1's certs; the extra "___b" segment makes the second one a separate
        // attachment of the same record.
        Path zip = FileImportFixture.zip(dir, Map.of("C___E001.pdf", "v1", "C___E001___b.pdf", "b"));
        FileImportFixture.seed(dir, FileImportFixture.subTask(3100000053L, FIELD_SCENE, "attachmentfield", "certs", E1, "C___E001.pdf", zip),
                FileImportFixture.subTask(3100000055L, FIELD_SCENE, "attachmentfield", "certs", E1, "C___E001___b.pdf", zip));
        // First run: E1 ends with both certificates.
        await(opService.generateFileImportJob(row("hrcc_fileimporttaskbase", TASK)));
        // Sets the first detail back to "A" with a fresh temp-cache url under the same file name,
        // so a second run has something to read.
        DynamicObject again = row("hrcc_fileimporttaskdetail", 3100000053L);
        again.set("dealstatus", "A");
        // the temp url is still live, but the first run removed its unzip folder
        again.set("tmpurl", CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("C___E001.pdf",
                new ByteArrayInputStream("v1".getBytes(StandardCharsets.UTF_8)), 600));
        DataStore.save(new DynamicObject[]{again});

        // continueTask starts a new job and keeps its id on the task
        ServiceFactory.getService(IFileImportTaskDomainService.class).continueTask(TASK);
        // Waits on the job id that continueTask stored on the task row.
        await(row("hrcc_fileimporttaskbase", TASK).getString("taskid"));

        // The reprocessed detail ends "C" again.
        assertEquals("C", row("hrcc_fileimporttaskdetail", 3100000053L).getString("dealstatus"));

        // Still two names, not three: the rerun replaced C___E001.pdf in place and kept
        // C___E001___b.pdf.
        assertEquals(Set.of("C___E001.pdf", "C___E001___b.pdf"), row("test_employee", E1).getDynamicObjectCollection("certs").stream()
                .map(r -> r.getDynamicObject("fbasedataid").getString("name")).collect(Collectors.toSet()));
    }
}
