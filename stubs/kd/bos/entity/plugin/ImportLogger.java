// Stand-in for the platform's kd.bos.entity.plugin.ImportLogger: the import's log of refused rows.
package kd.bos.entity.plugin;

public class ImportLogger {
    public static class ImportLog {
        private final String msg;

        public ImportLog(String msg) {
            this.msg = msg;
        }

        @Override
        public String toString() {
            return msg;
        }
    }
}
