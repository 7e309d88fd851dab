/* Stand-in for the security toolkit's JCrypto: the crypto device. Only software is offered, so it hands out plain sessions. */
package cfca.sadk.lib.crypto;

public class JCrypto {

    private static final JCrypto INSTANCE = new JCrypto();

    public static JCrypto getInstance() {
        return INSTANCE;
    }

    public boolean initialize(String deviceType, Object param) {
        return true;
    }

    public Session openSession(String deviceType) {
        return new Session();
    }
}
