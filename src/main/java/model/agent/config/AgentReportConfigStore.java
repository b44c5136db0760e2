/*
 * Stores the most recent AgentReportConfig as one JSON string under the lastConfig key of a
 * per-user Preferences node, and lists preset names kept as keys in that node. saveLastConfig
 * writes players, the timeframe mode (with dates only for CUSTOM), metric ids and the preset name.
 * loadLastConfig rebuilds a config from that text through AgentReportConfig.Builder, checking
 * metric ids against the catalog it is given. Loading turns any failure into an empty Optional,
 * and the write methods ignore flush failures.
 */
package model.agent.config;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Persistiert zuletzt verwendete Einstellungen und bietet einfache Preset-Verwaltung.
 */
public final class AgentReportConfigStore {

    private static final String PREF_NODE = "gamestats/agentReports";
    private static final String KEY_LAST_CONFIG = "lastConfig";

    private final Preferences preferences;

    public AgentReportConfigStore() {
        // The path is relative to the user root, and node() creates the node if it does not exist
        // yet.
        this.preferences = Preferences.userRoot().node(PREF_NODE);
    }

    /**
     * Returns empty when nothing is stored or when any step throws. Examples are malformed JSON,
     * an unknown mode name, a CUSTOM timeframe missing its dates, or a config left without
     * metrics.
     */
    public Optional<AgentReportConfig> loadLastConfig(AgentReportMetricsCatalog catalog) {
        String payload = preferences.get(KEY_LAST_CONFIG, null);
        if (payload == null || payload.trim().isEmpty()) {
            return Optional.empty();
        }
        try {
            JSONObject json = new JSONObject(payload);
            AgentReportConfig.Builder builder = new AgentReportConfig.Builder();

            JSONArray nicknamesArray = json.optJSONArray("playerNicknames");
            JSONArray displayNamesArray = json.optJSONArray("playerDisplayNames");
            // The array form wins; the single playerNickname fields are read only when the array
            // is missing or empty. Blank nicknames are skipped, and a display name missing from a
            // shorter array falls back to the nickname.
            if (nicknamesArray != null && nicknamesArray.length() > 0) {
                for (int i = 0; i < nicknamesArray.length(); i++) {
                    String nickname = nicknamesArray.optString(i, null);
                    if (nickname == null || nickname.trim().isEmpty()) {
                        continue;
                    }
                    String displayName = null;
                    if (displayNamesArray != null && i < displayNamesArray.length()) {
                        displayName = displayNamesArray.optString(i, nickname);
                    }
                    builder.addPlayer(nickname, displayName != null ? displayName : nickname);
                }
            } else {
                String nickname = json.optString("playerNickname", null);
                if (nickname != null && !nickname.trim().isEmpty()) {
                    String displayName = json.optString("playerDisplayName", nickname);
                    builder.withPlayer(nickname, displayName);
                }
            }

            // Without a timeframe object, the builder keeps its default of the last 30 days.
            JSONObject timeframeJson = json.optJSONObject("timeframe");
            if (timeframeJson != null) {
                // A missing mode name means LAST_30_DAYS; an unrecognised name throws and is
                // caught below.
                AgentReportTimeframe.Mode mode = AgentReportTimeframe.Mode.valueOf(
                        timeframeJson.optString("mode", AgentReportTimeframe.Mode.LAST_30_DAYS.name()));
                switch (mode) {
                    case LAST_7_DAYS:
                        builder.withTimeframe(AgentReportTimeframe.last7Days());
                        break;
                    case LAST_30_DAYS:
                        builder.withTimeframe(AgentReportTimeframe.last30Days());
                        break;
                    case LAST_365_DAYS:
                        builder.withTimeframe(AgentReportTimeframe.last365Days());
                        break;
                    case LAST_GAME:
                        builder.withTimeframe(AgentReportTimeframe.lastGame());
                        break;
                    case CURRENT_YEAR:
                        builder.withTimeframe(AgentReportTimeframe.currentYear());
                        break;
                    // Only CUSTOM reads explicit dates from the payload; every other mode is
                    // rebuilt from its factory method.
                    case CUSTOM:
                        LocalDate start = LocalDate.parse(timeframeJson.getString("start"));
                        LocalDate end = LocalDate.parse(timeframeJson.getString("end"));
                        builder.withCustomTimeframe(start, end);
                        break;
                    // Reached for any Mode constant not listed above, which falls back to the last
                    // 30 days.
                    default:
                        builder.withTimeframe(AgentReportTimeframe.last30Days());
                }
            }

            JSONArray metricsArray = json.optJSONArray("metrics");
            List<String> metricIds = new ArrayList<>();
            if (metricsArray != null) {
                for (int i = 0; i < metricsArray.length(); i++) {
                    String metricId = metricsArray.optString(i, null);
                    // Ids the catalog does not know are dropped; stored [a, x] with only a in the
                    // catalog loads [a].
                    if (metricId != null && catalog.findById(metricId).isPresent()) {
                        metricIds.add(metricId);
                    }
                }
            }
            // If filtering leaves nothing, the catalog defaults stand in. If those are empty as
            // well, build throws and the load returns empty.
            if (metricIds.isEmpty()) {
                metricIds.addAll(catalog.getDefaultMetricIds());
            }
            builder.withMetricIds(metricIds);

            builder.withPresetName(json.optString("presetName", null));

            return Optional.of(builder.build());
        } catch (Exception ex) {
            return Optional.empty();
        }
    }

    /**
     * Writes the full player arrays, plus the first player under the single-value keys that
     * loadLastConfig falls back to. With no players, neither is written, so the loaded config
     * again covers all players.
     */
    public void saveLastConfig(AgentReportConfig config) {
        JSONObject json = new JSONObject();
        if (!config.getPlayerNicknames().isEmpty()) {
            JSONArray nicknamesArray = new JSONArray(config.getPlayerNicknames());
            JSONArray displaysArray = new JSONArray(config.getPlayerDisplayNames());
            json.put("playerNicknames", nicknamesArray);
            json.put("playerDisplayNames", displaysArray);
            config.getPlayerNickname().ifPresent(nickname -> {
                json.put("playerNickname", nickname);
                json.put("playerDisplayName", config.getPlayerDisplayName().orElse(nickname));
            });
        }

        JSONObject timeframeJson = new JSONObject();
        timeframeJson.put("mode", config.getTimeframe().getMode().name());
        // Custom dates are taken by resolving against today; every other mode stores only its
        // name.
        if (config.getTimeframe().getMode() == AgentReportTimeframe.Mode.CUSTOM) {
            AgentReportTimeframe.Range range = config.resolveRange(LocalDate.now());
            timeframeJson.put("start", range.getStart().toString());
            timeframeJson.put("end", range.getEnd().toString());
        }
        json.put("timeframe", timeframeJson);

        json.put("metrics", new JSONArray(config.getMetricIds()));
        config.getPresetName().ifPresent(name -> json.put("presetName", name));
        // Overwrites the previous value. flush pushes it to the backing store, and a failure there
        // is swallowed, so saving never throws for that reason.
        preferences.put(KEY_LAST_CONFIG, json.toString());
        try {
            preferences.flush();
        } catch (BackingStoreException ignored) {
            // Best effort persistence
        }
    }

    /**
     * Removes only the last-config entry; any preset keys stay.
     */
    public void clear() {
        preferences.remove(KEY_LAST_CONFIG);
        try {
            preferences.flush();
        } catch (BackingStoreException ignored) {
        }
    }

    /**
     * Returns the names of keys starting with "preset:" with the prefix cut off, so
     * "preset:Weekly" becomes "Weekly". The order follows Preferences.keys(), and a backing-store
     * error gives an empty list.
     */
    public List<String> listPresetNames() {
        try {
            String[] keys = preferences.keys();
            if (keys.length == 0) {
                return Collections.emptyList();
            }
            List<String> names = new ArrayList<>();
            for (String key : keys) {
                if (key != null && key.startsWith("preset:")) {
                    names.add(key.substring("preset:".length()));
                }
            }
            return names;
        } catch (BackingStoreException ignored) {
            return Collections.emptyList();
        }
    }
}
