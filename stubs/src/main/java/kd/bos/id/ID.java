// Stand-in for the host platform (kd.bos): unique long ids, above 2^31 as the host's are.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {

    private static final AtomicLong NEXT = new AtomicLong((1L << 31) + System.currentTimeMillis() % 1_000_000L * 1000L);

    public static long genLongId() {
        return NEXT.incrementAndGet();
    }

    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId();
        }
        return ids;
    }

    /** The id as decimal text. */
    public static String toStringId(long id) {
        return Long.toString(id);
    }

    /** The id as decimal text; null for null. */
    public static String toStringId(Long id) {
        return id == null ? null : id.toString();
    }
}
