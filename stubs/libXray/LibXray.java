/*
 * Stand-in for the Xray core binding (a gomobile AAR that no reachable registry serves). It speaks
 * the binding's JSON requests and keeps whether a core runs, but routes no traffic: runXray checks
 * the configuration and marks the core running, stopXray marks it stopped.
 */
package libXray;

import org.json.JSONObject;

public final class LibXray {
    private static String runningConfig;
    private static DialerController dialerController;
    private static DialerController listenerController;

    /** Answers {"success":true} or {"success":false,"error":"…"}. */
    public static synchronized String invoke(String request) {
        try {
            JSONObject call = new JSONObject(request);
            int apiVersion = call.getInt("apiVersion");
            String method = call.getString("method");
            JSONObject payload = call.getJSONObject("payload");
            if (method.equals("runXray")) {
                JSONObject config = new JSONObject(payload.getString("xrayJson"));
                if (config.optJSONArray("outbounds") == null) {
                    throw new IllegalArgumentException("no outbounds in the configuration");
                }
                if (runningConfig != null) {
                    throw new IllegalStateException("the core already runs");
                }
                runningConfig = config.toString();
            } else if (method.equals("stopXray")) {
                if (runningConfig == null) {
                    throw new IllegalStateException("the core does not run");
                }
                runningConfig = null;
            } else {
                throw new IllegalArgumentException("unknown method " + method + " for API " + apiVersion);
            }
            return "{\"success\":true}";
        } catch (Exception e) {
            return "{\"success\":false,\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
    }

    public static void resetDNS() {
    }

    public static void registerDialerController(DialerController controller) {
        dialerController = controller;
    }

    public static void registerListenerController(DialerController controller) {
        listenerController = controller;
    }
}
