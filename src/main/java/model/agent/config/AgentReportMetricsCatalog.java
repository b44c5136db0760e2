/*
 * Loads the report metrics once, when the class is initialised, from a JSON array and exposes them
 * read-only through a single shared instance. The file is looked up first as a classpath resource
 * via the class, then via its class loader, then as a path relative to the working directory. All
 * lookups scan the list in file order. A missing file or a read error throws
 * IllegalStateException, and a malformed entry throws JSONException. Either one, thrown from the
 * static initialiser, surfaces as ExceptionInInitializerError on first use of the class.
 */
package model.agent.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lädt die verfügbaren Report-Metriken aus einer JSON-Definition.
 */
public final class AgentReportMetricsCatalog {

    /**
     * The leading slash makes Class.getResourceAsStream resolve from the classpath root; the
     * class-loader lookup below needs the path without it.
     */
    private static final String RESOURCE_PATH = "/resources/agent_reports/metrics.json";
    private static final String RESOURCE_PATH_CLASSPATH = "resources/agent_reports/metrics.json";
    private static final String RESOURCE_PATH_WORKSPACE = "src/resources/agent_reports/metrics.json";

    private static final AgentReportMetricsCatalog INSTANCE = new AgentReportMetricsCatalog();

    private final List<AgentReportMetric> metrics;

    private AgentReportMetricsCatalog() {
        this.metrics = Collections.unmodifiableList(loadMetrics());
    }

    public static AgentReportMetricsCatalog getInstance() {
        return INSTANCE;
    }

    public List<AgentReportMetric> getMetrics() {
        return metrics;
    }

    /**
     * First match wins, so a duplicate id in the file hides later entries; an unknown or null id
     * gives empty.
     */
    public Optional<AgentReportMetric> findById(String id) {
        return metrics.stream().filter(m -> m.getId().equals(id)).findFirst();
    }

    /**
     * Builds a new list on every call, in file order.
     */
    public List<String> getDefaultMetricIds() {
        return metrics.stream()
                .filter(AgentReportMetric::isDefaultSelected)
                .map(AgentReportMetric::getId)
                .collect(Collectors.toList());
    }

    private List<AgentReportMetric> loadMetrics() {
        List<AgentReportMetric> loaded = new ArrayList<>();
        // try-with-resources accepts a null resource, so the null check inside still runs and
        // reports the missing file.
        try (InputStream is = openMetricsStream()) {
            if (is == null) {
                throw new IllegalStateException("Resource nicht gefunden: " + RESOURCE_PATH);
            }
            String json = readAll(is);
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                // Only id is required. getString throws JSONException when it is absent, which the
                // IOException handler below does not catch. displayName falls back to the id.
                loaded.add(new AgentReportMetric(
                        obj.getString("id"),
                        obj.optString("displayName", obj.getString("id")),
                        obj.optString("category", "Allgemein"),
                        obj.optString("aggregation", "UNKNOWN"),
                        obj.optString("description", ""),
                        obj.optBoolean("defaultSelected", false)
                ));
            }
        } catch (IOException e) {
            throw new IllegalStateException("Konnte Metriken nicht laden", e);
        }
        return loaded;
    }

    private InputStream openMetricsStream() throws IOException {
        InputStream is = AgentReportMetricsCatalog.class.getResourceAsStream(RESOURCE_PATH);
        if (is != null) {
            return is;
        }

        ClassLoader loader = AgentReportMetricsCatalog.class.getClassLoader();
        if (loader != null) {
            InputStream fromLoader = loader.getResourceAsStream(RESOURCE_PATH_CLASSPATH);
            if (fromLoader != null) {
                return fromLoader;
            }
        }

        // Resolved against the process working directory, so the file is found only when that
        // relative path exists there.
        File fallback = new File(RESOURCE_PATH_WORKSPACE);
        if (fallback.exists()) {
            return new FileInputStream(fallback);
        }

        return null;
    }

    private String readAll(InputStream is) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line endings, so every line, including the last, ends with a
                // single '\n' in the result.
                sb.append(line).append('\n');
            }
            return sb.toString();
        }
    }
}
