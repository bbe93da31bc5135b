// Stand-in for Kingdee's invoice cloud (not the platform, an outside service): a small HTTP server on this machine,
// at the address the program calls (KingdeeInvoiceCloudConfig.getDomain(): the setting kingdee.invoicecloud.domain, else
// its default), that answers from the ar_invoice rows and the organisations' tax numbers in the store.
package kd.bos.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;

public final class InvoiceCloud {
    private static final String KEY = "kingdee.invoicecloud.domain";
    private static HttpServer server;

    private InvoiceCloud() {
    }

    /**
     * Starts the replacement at the program's address (127.0.0.1 or localhost), once; port 0, or a port another process
     * holds, takes a free port and the setting is given the address taken.
     */
    public static synchronized void start() {
        String domain = KingdeeInvoiceCloudConfig.getDomain();
        URI uri = URI.create(domain);
        if (!"127.0.0.1".equals(uri.getHost()) && !"localhost".equalsIgnoreCase(uri.getHost())) {
            return;
        }
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", uri.getPort()), 0);
            } catch (java.net.BindException e) {
                try {
                    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                } catch (IOException again) {
                    throw new IllegalStateException("cannot start the invoice cloud replacement at " + domain, again);
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot start the invoice cloud replacement at " + domain, e);
            }
            contexts();
        }
        System.setProperty(KEY, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static void contexts() {
        server.createContext("/api/invoices/uid", ex -> answer(ex, body -> {
            List<String> found = new ArrayList<>();
            for (DynamicObject inv : Store.find("ar_invoice", new QFilter[] {new QFilter("sellertin", "=", body.getString("taxNo")),
                new QFilter("serialno", "in", body.getJSONArray("serialNos"))})) {
                found.add(inv.getString("serialno"));
            }
            return found.isEmpty() ? new String[] {null, "no invoice of these serial numbers"} : new String[] {"uid", String.join("-", found)};
        }));
        server.createContext("/api/authcode", ex -> answer(ex, body -> {
            String taxNo = body.getString("taxNo");
            boolean known = taxNo != null && !taxNo.isEmpty() && (!Store.find("ar_invoice", new QFilter[] {new QFilter("sellertin", "=", taxNo)}).isEmpty()
                || !Store.find("bos_org", new QFilter[] {new QFilter("ftaxregnum", "=", taxNo)}).isEmpty());
            return known ? new String[] {"authCode", Integer.toHexString(taxNo.hashCode())} : new String[] {null, "unknown seller tax number"};
        }));
        server.createContext("/api/invoice/snapshot", ex -> answer(ex, body -> {
            String serialNo = body.getString("serialNo"); // an invoice not sent to the cloud has no serial number: the cloud knows none such
            List<DynamicObject> found = serialNo == null || serialNo.isEmpty() ? new ArrayList<>() : Store.find("ar_invoice", new QFilter[] {
                new QFilter("sellertin", "=", body.getString("taxNo")), new QFilter("serialno", "=", serialNo)});
            if (found.isEmpty() || found.get(0).getString("invoiceno").isEmpty()) {
                return new String[] {null, found.isEmpty() ? "no invoice of this serial number" : "invoice not issued yet"};
            }
            DynamicObject inv = found.get(0);
            return new String[] {"pdfUrl", System.getProperty(KEY) + "/file/" + inv.getString("invoicecode")
                + "_" + inv.getString("invoiceno") + ".pdf"};
        }));
        server.setExecutor(null);
        server.start();
    }

    /** Reads the JSON request, answers {"errcode": "0000", "data": {key: value}} or an error with its description. */
    private static void answer(HttpExchange exchange, java.util.function.Function<JSONObject, String[]> handler) throws IOException {
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try (InputStream body = exchange.getRequestBody()) {
            for (int n; (n = body.read(buffer)) > 0; ) {
                in.write(buffer, 0, n);
            }
        }
        String[] result = handler.apply(JSON.parseObject(new String(in.toByteArray(), StandardCharsets.UTF_8)));
        JSONObject response = new JSONObject();
        response.put("errcode", result[0] == null ? "1001" : "0000");
        if (result[0] == null) {
            response.put("description", result[1]);
        } else {
            JSONObject data = new JSONObject();
            data.put(result[0], result[1]);
            response.put("data", data);
        }
        byte[] bytes = response.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Stops the replacement when the start command has done its run. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }
}
