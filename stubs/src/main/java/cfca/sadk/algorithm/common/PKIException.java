/* Stand-in for the security toolkit's PKIException: the one checked error of its calls. */
package cfca.sadk.algorithm.common;

public class PKIException extends Exception {

    private static final long serialVersionUID = 1L;

    public static final String NULL_ENCRYPT_CERTS_ERR = "NULL_ENCRYPT_CERTS_ERR";

    public static final String NULL_ENCRYPT_CERTS_ERR_DES = "no certificate was given";

    public PKIException(String message) {
        super(message);
    }

    public PKIException(String code, String description) {
        super(code + ": " + description);
    }

    public PKIException(String message, Throwable cause) {
        super(message, cause);
    }
}
