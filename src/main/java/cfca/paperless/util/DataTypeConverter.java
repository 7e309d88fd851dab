/*
 * Reads the first four bytes big-endian; masking stops sign extension, so {0,0,1,0xFF} gives 511.
 */
package cfca.paperless.util;

public class DataTypeConverter {

    /**
     * @description 4字节大端序（高位在前）转int
     */
    public static int byteArray2int(byte[] bytes) {
        return ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff);
    }
}
