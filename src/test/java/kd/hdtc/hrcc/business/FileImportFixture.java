/*
 * Prepares file-import tests in two parts. zip writes the files to import into an archive on disk.
 * seed points the hrcc.file.base property at a base folder and replaces the DataStore contents
 * with the config, scenes, employees, task and any sub-task rows built by subTask. Sub-task rows
 * refer to the archive by path and by the fixed name files.zip, so a test zips first, builds rows
 * from the returned path, then seeds.
 */
package kd.hdtc.hrcc.business;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.context.RequestContext;
import kd.bos.orm.DataStore;

/** Seeds an import config with a picture, an attachment-field and an attachment-panel scene, two employees and a task. */
final class FileImportFixture {

    static final long CONFIG = 3100000001L;
    /**
     * Each scene id serves both as a config entry id and as an hrcc_fileimportscene id, and every
     * scene row points back to CONFIG.
     */
    static final long PICTURE_SCENE = 3100000011L;
    static final long FIELD_SCENE = 3100000012L;
    static final long PANEL_SCENE = 3100000013L;
    /**
     * Employee record ids, which sub-task rows use as datapkid.
     */
    static final long E1 = 3100000021L;
    static final long E2 = 3100000022L;
    /**
     * The single task that every sub-task row points to.
     */
    static final long TASK = 3100000031L;

    private FileImportFixture() {
    }

    /**
     * The archive is always named files.zip in dir, matching the zipname in subTask rows, so a
     * second call for the same dir overwrites it. Entries follow the map's iteration order, and
     * their contents are written as UTF-8.
     */
    static Path zip(Path dir, Map<String, String> files) throws IOException {
        Path zip = dir.resolve("files.zip");
        // try-with-resources closes the zip stream, which finishes the archive before its path is
        // returned.
        try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream zos = new ZipOutputStream(out)) {
            for (Map.Entry<String, String> f : files.entrySet()) {
                zos.putNextEntry(new ZipEntry(f.getKey()));
                zos.write(f.getValue().getBytes(StandardCharsets.UTF_8));
                zos.closeEntry();
            }
        }
        return zip;
    }

    /** A sub-task row: [id, scene, fieldtype, field, record, file name]. */
    static String subTask(long id, long scene, String fieldType, String field, long record, String fileName, Path zip) {
        // Backslashes in the path become slashes so the path is not read as JSON escapes. Every
        // row belongs to TASK and has dealstatus A.
        return String.format("{\"id\": %d, \"task\": %d, \"scene\": %d, \"dealstatus\": \"A\", \"fieldtype\": \"%s\","
                + " \"entitynumber\": \"test_employee\", \"filednumber\": \"%s\", \"datapkid\": %d, \"zipname\": \"files.zip\","
                + " \"zipurl\": \"%s\", \"filename\": \"%s\", \"tmpurl\": \"none\"}",
                id, TASK, scene, fieldType, field, record, zip.toString().replace("\\", "/"), fileName);
    }

    static void seed(Path base, String... subTasks) {
        // This is a process-wide system property, so it stays set for later tests until another
        // seed replaces it.
        System.setProperty("hrcc.file.base", base.toString());
        RequestContext.create(3000000099L, "tester");
        // Clearing first makes each seed replace, rather than add to, earlier rows.
        DataStore.clear();
        // With no sub-tasks the join yields an empty detail array. The config's keyfields and
        // display columns refer to test_employee fields.
        DataStore.seed("{\"bos_entityobject\": [{\"id\": 3100000041, \"number\": \"test_employee\", \"name\": \"员工档案\"}],"
                + "\"hrcc_fileimportconfig\": [{\"id\": " + CONFIG + ", \"number\": \"emp_files\", \"name\": \"员工附件\","
                + " \"mainentity\": 3100000041, \"keyfields\": \"test_employee.number\","
                + " \"showfieldentryentity\": [{\"showcolnumber\": \"test_employee.number\"}, {\"showcolnumber\": \"test_employee.name\"}],"
                + " \"cfgentryentity\": ["
                + "{\"id\": " + PICTURE_SCENE + ", \"scenenumber\": \"photo\", \"fieldtype\": \"picture\", \"fieldnumber\": \"test_employee.photo\", \"specialide\": \"P\"},"
                + "{\"id\": " + FIELD_SCENE + ", \"scenenumber\": \"certs\", \"fieldtype\": \"attachmentfield\", \"fieldnumber\": \"test_employee.certs\", \"specialide\": \"C\"},"
                + "{\"id\": " + PANEL_SCENE + ", \"scenenumber\": \"panel\", \"fieldtype\": \"attachmentpanel\", \"fieldnumber\": \"test_employee.attachmentpanel\", \"specialide\": \"A\"}]}],"
                + "\"hrcc_fileimportscene\": [{\"id\": " + PICTURE_SCENE + ", \"config\": " + CONFIG + "},"
                + "{\"id\": " + FIELD_SCENE + ", \"config\": " + CONFIG + "}, {\"id\": " + PANEL_SCENE + ", \"config\": " + CONFIG + "}],"
                + "\"test_employee\": [{\"id\": " + E1 + ", \"number\": \"E001\", \"name\": \"张三\"},"
                + "{\"id\": " + E2 + ", \"number\": \"E002\", \"name\": \"李四\"}],"
                + "\"hrcc_fileimporttaskbase\": [{\"id\": " + TASK + ", \"number\": \"T1\", \"name\": \"导入\", \"config\": " + CONFIG
                + ", \"taskstatus\": \"B\", \"tasktype\": \"import\", \"createtime\": \"2026-12-01 10:00:00\"}],"
                + "\"hrcc_fileimporttaskdetail\": [" + String.join(",", subTasks) + "]}");
    }
}
