// Stand-in for the platform's kd.bos.logging.Log: writes the message to standard error.
package kd.bos.logging;

public class Log {
    private final String name;

    public Log(String name) {
        this.name = name;
    }

    public void info(String message) {
        System.err.println("INFO " + name + ": " + message);
    }

    public void error(String message) {
        System.err.println("ERROR " + name + ": " + message);
    }

    public void error(String message, Throwable e) {
        System.err.println("ERROR " + name + ": " + message + " " + e);
    }
}
