// Stand-in for the platform's kd.bos.logging.LogFactory: a log named by its class.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log(type.getSimpleName());
    }
}
