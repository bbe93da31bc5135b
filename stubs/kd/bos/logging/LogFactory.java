// Stand-in for the platform's kd.bos.logging.LogFactory: logs go to standard error.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return message -> System.err.println(type.getSimpleName() + ": " + message);
    }
}
