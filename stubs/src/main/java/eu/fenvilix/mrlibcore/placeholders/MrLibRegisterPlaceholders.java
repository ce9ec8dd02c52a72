// Working replacement for the maker's MrLibCore class MrLibRegisterPlaceholders, written from the plug-in's
// calls: a registry of placeholders resolving %namespace_id% and %namespace_id_params%. Bodies are our own.
package eu.fenvilix.mrlibcore.placeholders;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.OfflinePlayer;

public final class MrLibRegisterPlaceholders {

    /** Computes a placeholder's value; params is the text after "id_" (empty when there is none). */
    @FunctionalInterface
    public interface PlaceholderResolver {
        String resolve(OfflinePlayer player, String params);
    }

    private static final Pattern PLACEHOLDER = Pattern.compile("%([A-Za-z0-9]+)_([^%\\s]+)%");
    /** Lower-case namespace -> (lower-case id -> resolver). */
    private static final Map<String, Map<String, PlaceholderResolver>> REGISTRY = new ConcurrentHashMap<>();

    private MrLibRegisterPlaceholders() {
    }

    /** Registers %namespace_id% (and %namespace_id_params%), replacing an earlier one of the same name. */
    public static void register(String namespace, String id, PlaceholderResolver resolver) {
        REGISTRY.computeIfAbsent(namespace.toLowerCase(), k -> new ConcurrentHashMap<>()).put(id.toLowerCase(), resolver);
    }

    /**
     * Replaces every registered placeholder in the text; the longest registered id that the text after the
     * namespace starts with wins. Unknown placeholders, and those whose resolver gives null, stay as they are.
     */
    public static String resolve(OfflinePlayer player, String text) {
        if (text == null || text.indexOf('%') < 0) {
            return text;
        }
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String value = resolveOne(player, m.group(1), m.group(2));
            m.appendReplacement(out, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static String resolveOne(OfflinePlayer player, String namespace, String rest) {
        Map<String, PlaceholderResolver> ids = REGISTRY.get(namespace.toLowerCase());
        if (ids == null) {
            return null;
        }
        String lower = rest.toLowerCase();
        String best = null;
        for (String id : ids.keySet()) {
            if ((lower.equals(id) || lower.startsWith(id + "_")) && (best == null || id.length() > best.length())) {
                best = id;
            }
        }
        if (best == null) {
            return null;
        }
        String params = rest.length() > best.length() ? rest.substring(best.length() + 1) : "";
        return ids.get(best).resolve(player, params);
    }

    /** Forgets every registration; the stand-in plug-in MrLibCore calls this when it is enabled. */
    public static void clear() {
        REGISTRY.clear();
    }
}
