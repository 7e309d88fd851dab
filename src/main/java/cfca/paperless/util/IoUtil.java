/*
 * Collects a stream into one byte array in 4096-byte chunks until read returns -1; the caller
 * keeps the stream and must close it.
 */
package cfca.paperless.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IoUtil {

    /**
     * @description 读取输入流的全部字节，不关闭输入流
     */
    public static byte[] read(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        // read may fill only part of the buffer, so only count bytes are copied.
        while ((count = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, count);
        }
        return outputStream.toByteArray();
    }
}
