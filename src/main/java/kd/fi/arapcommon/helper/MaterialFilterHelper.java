/*
 * Returns a fixed list of six material type codes for material filters; Arrays.asList gives a
 * fixed-size list.
 */
package kd.fi.arapcommon.helper;

import java.util.Arrays;
import java.util.List;

/**
 * 物料过滤：标准应收可选的物料类型（物资类 1-6，不含服务 9 与费用 7）
 */
public class MaterialFilterHelper {

    public static List<String> getMaterialTypes() {
        return Arrays.asList("1", "2", "3", "4", "5", "6");
    }
}
