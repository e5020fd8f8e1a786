package unnamed;

/**
 * Handed in by the library's caller through FeatureFlags: receives each request that
 * SignalReporter builds.
 */
public interface Reporter {

    /**
     * response holds JSON with a "wo" object that carries the encrypted data.
     */
    void send(String requestId, String pixelId, String payload, String reportVersion, String signalType, String response, String deltas);
}
