// Stand-in for the host platform (kd.bos): the database; here the id generator.
package kd.bos.db;

import kd.bos.id.ID;

public class DB {

    public static long[] genLongIds(String tableName, int count) {
        return ID.genLongIds(count);
    }
}
