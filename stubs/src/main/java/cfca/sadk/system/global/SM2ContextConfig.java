/* Stand-in for the security toolkit's SM2ContextConfig: which SM2 signature format is in use. */
package cfca.sadk.system.global;

public class SM2ContextConfig {

    private static final int SIGN_FORMAT = 2;

    public static int getSignFormat() {
        return SIGN_FORMAT;
    }
}
