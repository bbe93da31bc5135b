/*
 * Loads scenario JSON from inline text or from the scenarios folder and runs it through Host. Both
 * parsers keep field order (Feature.OrderedField), so arrays and fields come back in the order
 * written.
 */
package kd.fi.ar.formplugin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.host.Host;

/** Runs a scenario through the stand-in host, as the start command does. */
final class HostScenario {
    private HostScenario() {
    }

    static JSONObject parse(String json) {
        // Single quotes become double quotes so test JSON needs no escapes, but any apostrophe
        // inside a value is turned too.
        return JSON.parseObject(json.replace('\'', '"'), Feature.OrderedField);
    }

    static JSONObject file(String name) throws IOException {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get("scenarios", name)), StandardCharsets.UTF_8), Feature.OrderedField);
    }

    static JSONObject run(JSONObject scenario) {
        return Host.run(scenario);
    }
}
