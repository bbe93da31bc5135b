// Stand-in for the platform's kd.bos.dataentity.resource.ResManager: returns the source-language text, with its arguments put in.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
