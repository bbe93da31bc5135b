package kd.fi.arapcommon.helper;

import java.util.Arrays;
import java.util.List;

/**
 * 物料过滤：标准应收单可选的物料类型（物资、资产、费用、服务之外的实物类）
 */
public class MaterialFilterHelper {

    public static List<String> getMaterialTypes() {
        return Arrays.asList("1", "2", "3", "4", "5", "6", "8");
    }
}
