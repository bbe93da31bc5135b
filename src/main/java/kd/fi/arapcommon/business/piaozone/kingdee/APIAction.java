/*
 * Pairs an invoice-cloud endpoint path with an insertion-ordered JSON parameter object that
 * callers fill through getParams before the action is sent.
 */
package kd.fi.arapcommon.business.piaozone.kingdee;

import com.alibaba.fastjson.JSONObject;

/**
 * 发票云接口调用：接口路径与请求参数
 */
public class APIAction {

    private final String path;
    private final JSONObject params = new JSONObject(true);

    public APIAction(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public JSONObject getParams() {
        return params;
    }
}
