/*
 * Decodes with the JDK's basic decoder, so line breaks are rejected.
 */
package cfca.paperless.util;

public class Base64 {

    /**
     * @description Base64解码，编码不合法时抛出IllegalArgumentException
     */
    public static byte[] decode(byte[] data) {
        return java.util.Base64.getDecoder().decode(data);
    }
}
