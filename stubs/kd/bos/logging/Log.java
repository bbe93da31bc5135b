// Stand-in for the platform's kd.bos.logging.Log: the program's log.
package kd.bos.logging;

public interface Log {
    void info(String message);
}
