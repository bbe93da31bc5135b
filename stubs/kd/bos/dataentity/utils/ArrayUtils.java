// Stand-in for the platform's kd.bos.dataentity.utils.ArrayUtils.
package kd.bos.dataentity.utils;

import java.util.Arrays;

public class ArrayUtils {
    public static <T> T[] addAll(T[] first, T[] second) {
        T[] all = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }
}
