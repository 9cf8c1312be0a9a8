// Stand-in for the platform's SessionManager: keeps the values of each session.
package kd.bos.session;

import java.util.HashMap;
import java.util.Map;

public class SessionManager {
    private static final Map<String, Map<String, String>> SESSIONS = new HashMap<>();

    public static void editSessionValue(String sessionId, String key, String value) {
        SESSIONS.computeIfAbsent(sessionId, id -> new HashMap<>()).put(key, value);
    }

    public static String getSessionValue(String sessionId, String key) {
        return SESSIONS.getOrDefault(sessionId, Map.of()).get(key);
    }
}
