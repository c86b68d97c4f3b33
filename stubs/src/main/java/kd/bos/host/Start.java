// Stand-in for the host platform (kd.bos): the host's part of a run, and no more. It sets the
// request context, loads the seed rows of a JSON file, runs a schedule task class by name through
// the scheduler with key=value params, waits for it, and prints the task's status and failure
// reason and the rows of the seeded entities.
//   args: <seed.json> <task class> [key=value ...]
package kd.bos.host;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class Start {

    public static void main(String[] args) throws Exception {
        RequestContext.create(Long.getLong("hrcc.user", 1L), "administrator");
        String seed = Files.readString(Path.of(args[0]), StandardCharsets.UTF_8);
        DataStore.seed(seed);
        Map<String, Object> params = new HashMap<>();
        for (int i = 2; i < args.length; i++) {
            String[] kv = args[i].split("=", 2);
            params.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        JobInfo job = new JobInfo();
        job.setNumber("start");
        job.setRunByUserId(RequestContext.get().getCurrUserId());
        job.setTaskClassname(args[1]);
        job.setParams(params);
        TaskInfo task = ScheduleServiceHelper.waitFor(ScheduleServiceHelper.dispatch(job), 600);
        System.out.println("task " + args[1] + ": " + task.getStatus()
                + (task.getFailureReason() == null ? "" : "\nfailure reason: " + task.getFailureReason()));
        for (String entity : JSON.parseObject(seed).keySet()) {
            System.out.println("== " + entity);
            for (DynamicObject row : DataStore.query(entity, null, null, 0)) {
                System.out.println(row);
            }
        }
        System.exit(0);
    }
}
