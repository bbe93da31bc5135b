// Part of the stand-in host: replacement of the invoice cloud (the e-invoice service) on this machine. It listens at
// the address of the setting invoicecloud.domain (else invoicecloud.properties; port 0 takes a free port, then
// published in the setting) and answers the program's client from the invoices in the store (ar_invoice):
//   /api/auth/code {taxNo}                 -> auth_code for a tax number that a stored invoice's seller has
//   /api/invoice/uid {taxNo, serialNos}    -> an id for a set of stored invoices of that seller
//   /api/invoice/snapshot {taxNo, serialNo} -> {"pdfUrl": ...} of an issued invoice (one with an invoiceno)
// Answers: {"errcode": "0000", "data": ...} or an errcode with a description.
package kd.bos.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class InvoiceCloud {
    private static final String SETTING = "invoicecloud.domain";
    private static String domain;
    private static HttpServer server;

    private InvoiceCloud() {
    }

    /** Starts the replacement once, at the configured address on this machine. */
    public static synchronized void start() {
        if (server != null) {
            System.setProperty(SETTING, domain);
            return;
        }
        try {
            String configured = System.getProperty(SETTING);
            if (configured == null) {
                Properties file = new Properties();
                try (InputStream in = InvoiceCloud.class.getClassLoader().getResourceAsStream("invoicecloud.properties")) {
                    if (in != null) {
                        file.load(in);
                    }
                }
                configured = file.getProperty("domain", "http://127.0.0.1:0");
            }
            URI uri = URI.create(configured);
            server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
            server.createContext("/", InvoiceCloud::handle);
            server.start();
            domain = uri.getScheme() + "://" + uri.getHost() + ":" + server.getAddress().getPort();
            System.setProperty(SETTING, domain);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the invoice cloud replacement", e);
        }
    }

    /** Stops the replacement when the start command has done its run. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                text.write(buffer, 0, n);
            }
        }
        JSONObject request = JSON.parseObject(new String(text.toByteArray(), StandardCharsets.UTF_8));
        JSONObject answer = answer(exchange.getRequestURI().getPath(), request == null ? new JSONObject() : request);
        byte[] body = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONObject answer(String path, JSONObject request) {
        String taxNo = request.getString("taxNo");
        List<DynamicObject> sellers = Store.find("ar_invoice", new QFilter[] {new QFilter("sellertin", "=", taxNo)});
        if (taxNo == null || sellers.isEmpty()) {
            return error("1002", "税号未在发票云注册：" + taxNo);
        }
        switch (path) {
            case "/api/auth/code": {
                JSONObject data = new JSONObject();
                data.put("auth_code", UUID.nameUUIDFromBytes(("auth:" + taxNo).getBytes(StandardCharsets.UTF_8)).toString());
                return ok(data);
            }
            case "/api/invoice/uid": {
                List<String> serialNos = request.getJSONArray("serialNos").toJavaList(String.class);
                for (String serialNo : serialNos) {
                    if (Store.find("ar_invoice", new QFilter[] {new QFilter("sellertin", "=", taxNo), new QFilter("serialno", "=", serialNo)}).isEmpty()) {
                        return error("1004", "开票流水号不存在：" + serialNo);
                    }
                }
                return ok(UUID.nameUUIDFromBytes(String.join(",", serialNos).getBytes(StandardCharsets.UTF_8)).toString());
            }
            case "/api/invoice/snapshot": {
                List<DynamicObject> found = Store.find("ar_invoice", new QFilter[] {new QFilter("sellertin", "=", taxNo),
                    new QFilter("serialno", "=", request.getString("serialNo"))});
                if (found.isEmpty()) {
                    return error("1004", "开票流水号不存在：" + request.getString("serialNo"));
                }
                DynamicObject invoice = found.get(0);
                if (invoice.getString("invoiceno").isEmpty()) {
                    return error("1001", "发票尚未开具");
                }
                JSONObject data = new JSONObject(true);
                data.put("invoiceNo", invoice.getString("invoiceno"));
                data.put("pdfUrl", domain + "/file/" + invoice.getString("invoicecode") + "_" + invoice.getString("invoiceno") + ".pdf");
                return ok(data.toJSONString());
            }
            default:
                return error("404", "no such api: " + path);
        }
    }

    private static JSONObject ok(Object data) {
        JSONObject answer = new JSONObject(true);
        answer.put("errcode", "0000");
        answer.put("data", data);
        return answer;
    }

    private static JSONObject error(String code, String description) {
        JSONObject answer = new JSONObject(true);
        answer.put("errcode", code);
        answer.put("description", description);
        return answer;
    }
}
