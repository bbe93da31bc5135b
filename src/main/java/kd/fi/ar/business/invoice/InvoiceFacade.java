package kd.fi.ar.business.invoice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;

/**
 * 金蝶发票云接口：按销方税号与开票流水号取发票查看标识（uid）及授权码
 */
public class InvoiceFacade {

    /** 发票查看标识：POST /api/invoices/uid {"taxNo", "serialNos"} */
    public String getUid(String taxNo, List<String> serialNos) {
        JSONObject request = new JSONObject();
        request.put("taxNo", taxNo);
        request.put("serialNos", serialNos);
        return call("/api/invoices/uid", request).getString("uid");
    }

    /** 销方授权码：POST /api/authcode {"taxNo"} */
    public String getAuthCode(String taxNo) {
        JSONObject request = new JSONObject();
        request.put("taxNo", taxNo);
        return call("/api/authcode", request).getString("authCode");
    }

    private JSONObject call(String path, JSONObject request) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(KingdeeInvoiceCloudConfig.getDomain() + path).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(request.toJSONString().getBytes(StandardCharsets.UTF_8));
            }
            boolean ok = conn.getResponseCode() == HttpURLConnection.HTTP_OK;
            JSONObject response = JSON.parseObject(read(ok ? conn.getInputStream() : conn.getErrorStream()));
            if (!ok || !"0000".equals(response.getString("errcode"))) {
                throw new KDBizException(response == null ? "invoice cloud error" : response.getString("description"));
            }
            return response.getJSONObject("data");
        } catch (IOException e) {
            throw new KDBizException("invoice cloud unreachable: " + e.getMessage());
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; in != null && (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
