package kd.fi.arapcommon.helper;

import kd.bos.form.IFormView;

/**
 * 精度：折扣率的显示精度随折扣方式变化（折扣率(%)两位小数，单位折扣额取结算币单价精度）。
 * 只影响界面显示格式，金额计算按币别精度舍入，不依赖此设置。
 */
public class PrecisionHelper {

    public static void setDiscountRatePrecision(IFormView view) {
        // 显示精度由界面控件按折扣方式格式化，单据数据不变
    }
}
