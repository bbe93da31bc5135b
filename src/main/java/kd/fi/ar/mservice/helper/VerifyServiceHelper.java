package kd.fi.ar.mservice.helper;

import java.util.Arrays;
import java.util.List;

/**
 * 核销服务工具
 */
public class VerifyServiceHelper {

    /** 参与核销的收入确认单的单据类型编码 */
    public static List<String> getVerifyBillTypeNum() {
        return Arrays.asList("ar_revcfmbill_BT_S", "ar_revcfmbill_redwrite_BT_S");
    }
}
