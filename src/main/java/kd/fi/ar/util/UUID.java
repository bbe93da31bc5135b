/*
 * Builds batch numbers from a millisecond timestamp plus a four-digit sequence shared within the
 * JVM.
 */
package kd.fi.ar.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 批次号：时间戳加进程内序号，同一批下推的单据共用一个批次号
 */
public class UUID {
    private static final AtomicInteger SEQ = new AtomicInteger();

    public static String getBatchNumber() {
        // e.g. sequence 12 appends "0012".
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + String.format("%04d", SEQ.incrementAndGet() % 10000);
    }
}
