/*
 * Sends one APIAction as a JSON POST to the configured invoice-cloud domain plus the action's
 * path, then parses the reply into a Map. The parameters are copied into a fresh ordered body and
 * written as UTF-8. The reply is read in full from either the normal stream or the error stream,
 * depending on the status code. Any I/O failure is rethrown as a KDBizException carrying a
 * localized message.
 */
package kd.fi.arapcommon.business.piaozone.kingdee;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 发票云接口客户端：以 JSON 向 getDomain() + 接口路径发 POST 请求，返回应答（errcode 为 "0000" 表示成功）
 */
public class APIHelper {

    public static Object invokeAction(APIAction action) {
        JSONObject body = new JSONObject(true);
        body.putAll(action.getParams());
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(KingdeeInvoiceCloudConfig.getDomain() + action.getPath()).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Connecting fails after 5 seconds and a stalled read after 10 seconds; both timeouts
            // raise IOException and end in the catch below.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
            }
            // A status of 400 or above switches to the error stream, so a JSON error body is still
            // parsed; that stream can be null, which the loop guards.
            try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                    text.write(buffer, 0, n);
                }
                return JSON.parseObject(new String(text.toByteArray(), StandardCharsets.UTF_8), Map.class);
            }
        } catch (IOException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("连接发票云失败：%s", "APIHelper_0", "fi-arapcommon"), e.getMessage()));
        }
    }
}
