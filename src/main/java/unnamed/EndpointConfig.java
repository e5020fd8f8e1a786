package unnamed;

/**
 * Where the request goes and the key that its data is encrypted with.
 */
public class EndpointConfig {

    private final String endpointPath;
    private final String decryptionKey;

    /**
     * Both values pass through unchanged; SignalJobsTest reads them back from the request as
     * endpoint_path and decryption_key.
     */
    public EndpointConfig(String endpointPath, String decryptionKey) {
        this.endpointPath = endpointPath;
        this.decryptionKey = decryptionKey;
    }

    public String getEndpointPath() {
        return endpointPath;
    }

    public String getDecryptionKey() {
        return decryptionKey;
    }
}
