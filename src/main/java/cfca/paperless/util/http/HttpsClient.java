/*
 * Sends HTTPS POST requests through HttpsURLConnection and checks signed responses. initSSLContext
 * must run first: it builds the SSLContext that getConnection uses, and it chooses one-way or
 * mutual mode from whether a keystore path is given. In mutual mode createSignString appends a
 * SHA-256 hash and a PKCS#7 signature made with the keystore's key to the form body. Every
 * response, in either mode, must be framed as a 4-byte signature length, the signature, then the
 * body. verifySignResult checks that signature, keeps it in p7SignData and returns only the body.
 */
package cfca.paperless.util.http;

import cfca.paperless.util.Base64;
import cfca.paperless.util.DataTypeConverter;
import cfca.paperless.util.IoUtil;
import cfca.paperless.util.StringUtil;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.lib.crypto.JCrypto;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.org.bouncycastle.util.encoders.Hex;
import cfca.sadk.util.HashUtil;
import cfca.sadk.util.Signature;
import cfca.sadk.x509.certificate.X509Cert;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Enumeration;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * @description 单向或双向认证模式 用以发送https请求
 */
public class HttpsClient {

    public static final String DEFAULT_CHARSET = "UTF-8";

    // 连接超时时间，默认30秒
    private static int connectTimeout = 10 * 3000;

    // 传输超时时间，默认600秒
    private static int readTimeout = 20 * 30 * 1000;

    /**
     * Reset by each initSSLContext call; when false, createSignString adds nothing to the request.
     */
    private boolean mutualAuthenticationMode = true;

    /**
     * Kept with the password so createSignString can reload the keystore on every signed request.
     */
    private String keystorePath;

    private String keystorePassword;

    /**
     * Null until initSSLContext succeeds; getConnection dereferences it, so a request made before
     * initialization fails with a NullPointerException.
     */
    private SSLContext context = null;

    /**
     * Holds the signature from the last response that verified; a failed verification leaves the
     * earlier value in place.
     */
    private byte[] p7SignData;

    /**
     * Null until a response has passed verifySignResult.
     */
    public byte[] getP7SignData() {
        return p7SignData;
    }

    /**
     * Uses the static default timeouts of 30000 ms to connect and 600000 ms to read.
     */
    public String reqAndRes(String urlString, String parameterData) throws Exception {
        return reqAndRes(urlString, parameterData, connectTimeout, readTimeout);
    }

    public byte[] reqAndResWithByte(String urlString, String parameterData) throws Exception {
        return reqAndResWithByte(urlString, parameterData, connectTimeout, readTimeout);
    }

    /**
     * @param keystorePath
     * @param keystorePassword
     * @param truststorePath
     * @param truststorePassword
     * @throws Exception
     * @typeName HttpsClient.java
     * @desction 初始化 单向 or 双向 SSLContext
     */
    public void initSSLContext(String keystorePath, String keystorePassword, String truststorePath,
            String truststorePassword) throws Exception {

        // An empty keystore path selects one-way mode: no client key managers are built and
        // requests go unsigned.
        if (StringUtil.isEmpty(keystorePath)) {
            mutualAuthenticationMode = false;
        } else {
            mutualAuthenticationMode = true;
        }
        this.keystorePath = keystorePath;
        this.keystorePassword = keystorePassword;

        KeyManager[] keyManagerArray = null;
        TrustManager[] trustManagerArray = null;

        // IBM JVMs use their own algorithm names, so both names are swapped when the VM vendor
        // starts with "IBM".
        String kmfTypeName = "SunX509";
        String tmfTypeName = "SunX509";

        String vmVendor = System.getProperty("java.vm.vendor");
        if ((null != vmVendor) && vmVendor.startsWith("IBM")) {
            kmfTypeName = "IbmX509";
            tmfTypeName = "IbmPKIX";
        }

        InputStream keyStoreInputStream = null;
        InputStream trustStoreInputStream = null;
        try {
            if (mutualAuthenticationMode) {
                // 当是双向认证时初始化这部分账户
                String ksTypeName = keystorePath.toLowerCase().endsWith(".jks") ? "JKS" : "PKCS12";
                // The type is JKS only for paths ending in ".jks" in any letter case, so
                // "client.JKS" is JKS; any other path, e.g. "client.pfx", loads as PKCS12.
                KeyStore keyStore = KeyStore.getInstance(ksTypeName);
                keyStoreInputStream = new FileInputStream(keystorePath);
                keyStore.load(keyStoreInputStream, keystorePassword.toCharArray());
                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(kmfTypeName);
                // The same password opens the store and recovers its private key entries.
                keyManagerFactory.init(keyStore, keystorePassword.toCharArray());
                keyManagerArray = keyManagerFactory.getKeyManagers();
            }
            // 初始化信任库
            KeyStore trustKeyStore = KeyStore.getInstance("JKS");
            // The trust store loads as JKS in both modes, so truststorePath and truststorePassword
            // must always be given.
            trustStoreInputStream = new FileInputStream(truststorePath);
            trustKeyStore.load(trustStoreInputStream, truststorePassword.toCharArray());
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(tmfTypeName);
            trustManagerFactory.init(trustKeyStore);
            trustManagerArray = trustManagerFactory.getTrustManagers();
            context = SSLContext.getInstance("SSL");
            // In one-way mode keyManagerArray is still null, so the context offers no client
            // certificate; a null random source lets the provider pick its default.
            context.init(keyManagerArray, trustManagerArray, null);
        } catch (Exception ex) {
            throw ex;
        } finally {
            try {
                if (keyStoreInputStream != null) {
                    keyStoreInputStream.close();
                }
                if (trustStoreInputStream != null) {
                    trustStoreInputStream.close();
                }
            } catch (Exception ex) {
                throw ex;
            }
        }

    }

    /**
     * @param urlString
     * @param method
     * @param connectTimeout
     * @param readTimeout
     * @return
     * @throws IOException
     * @typeName HttpsClient.java
     * @desction 发送https请求时初始化HttpsURLConnection
     */
    private HttpsURLConnection getConnection(String urlString, String method, int connectTimeout, int readTimeout)
            throws IOException {

        HttpsURLConnection conn = null;
        URL url = new URL(urlString); // 创建URL
        conn = (HttpsURLConnection) url.openConnection();
        // Every connection takes its socket factory from the context built by initSSLContext.
        conn.setSSLSocketFactory(context.getSocketFactory());
        conn.setRequestMethod(method);
        conn.setDoInput(true);
        // Output must be enabled before the callers can call getOutputStream to write the form
        // body.
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        // 设置连接超时时间
        conn.setConnectTimeout(connectTimeout);
        // 设置读取超时时间
        conn.setReadTimeout(readTimeout);
        conn.setRequestProperty("Accept", "text/xml,text/javascript,text/html");
        conn.setRequestProperty("User-Agent", "stargate");
        // Matches the body, which is form data and, in mutual mode, gains extra "&hash=" and
        // "&clientSignData=" fields.
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // 设置此次连接完成的内容为关闭状态
        conn.setRequestProperty("Connection", "Close");
        return conn;

    }

    /**
     * @param urlString
     * @param parameterData
     * @param connectTimeout
     * @param readTimeout
     * @return
     * @throws Exception
     * @typeName HttpsClient.java
     * @desction 发送https请求
     */
    public String reqAndRes(String urlString, String parameterData, int connectTimeout, int readTimeout)
            throws Exception {
        OutputStream outputStream = null;
        OutputStreamWriter outputStreamWriter = null;
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;
        String resultStr = "";

        try {
            // 对提交的数据签名
            String signData = this.createSignString(parameterData);
            // In one-way mode signData is "", so the body goes out unchanged; in mutual mode "a=1"
            // becomes "a=1&hash=...&clientSignData=...".
            parameterData = parameterData + signData;
            
            HttpsURLConnection conn = getConnection(urlString, "POST", connectTimeout, readTimeout);
            conn.setRequestProperty("Content-Length", String.valueOf(parameterData.length()));
            outputStream = conn.getOutputStream();
            outputStreamWriter = new OutputStreamWriter(outputStream, DEFAULT_CHARSET);
            outputStreamWriter.write(parameterData);
            outputStreamWriter.flush();

            // The request is sent here; the JDK throws an IOException if the server answers with
            // an error status.
            inputStream = conn.getInputStream();
            byte[] result = IoUtil.read(inputStream);

            // Throws unless the response carries a valid signature frame, so resultStr holds only
            // the body after its length prefix and signature are removed.
            result = verifySignResult(result);
            resultStr = new String(result, DEFAULT_CHARSET);
        } catch (MalformedURLException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } finally {
            if (outputStreamWriter != null) {
                outputStreamWriter.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
            if (reader != null) {
                reader.close();
            }

            if (inputStreamReader != null) {
                inputStreamReader.close();
            }

            if (inputStream != null) {
                inputStream.close();
            }

        }
        return resultStr;

    }

    /**
     * @param urlString
     * @param parameterData
     * @param connectTimeout
     * @param readTimeout
     * @return
     * @throws Exception
     * @typeName HttpsClient.java
     * @desction 发送https请求,返回二进制流
     */
    public byte[] reqAndResWithByte(String urlString, String parameterData, int connectTimeout, int readTimeout)
            throws Exception {
        OutputStream outputStream = null;
        OutputStreamWriter outputStreamWriter = null;
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;

        try {
            // 对提交的数据签名
            String signData = this.createSignString(parameterData);
            // Signing happens before the connection opens, so a keystore or signing failure stops
            // the call before any network traffic.
            parameterData = parameterData + signData;
            
            HttpsURLConnection conn = getConnection(urlString, "POST", connectTimeout, readTimeout);
            conn.setRequestProperty("Content-Length", String.valueOf(parameterData.length()));
            outputStream = conn.getOutputStream();
            outputStreamWriter = new OutputStreamWriter(outputStream, DEFAULT_CHARSET);
            outputStreamWriter.write(parameterData);
            outputStreamWriter.flush();

            inputStream = conn.getInputStream();
            byte[] result = IoUtil.read(inputStream);

            // Returns the body bytes without decoding, for binary responses; the signature frame
            // is removed the same way as in reqAndRes.
            result = verifySignResult(result);
            return result;
        } catch (MalformedURLException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } finally {
            if (outputStreamWriter != null) {
                outputStreamWriter.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
            if (reader != null) {
                reader.close();
            }

            if (inputStreamReader != null) {
                inputStreamReader.close();
            }

            if (inputStream != null) {
                inputStream.close();
            }
        }

    }

    /**
     * Reads the whole stream as text in 4096-character chunks and closes the stream it was given.
     */
    private String getStreamAsString(InputStream stream, String charset) throws IOException {
        BufferedReader reader = null;
        StringWriter writer = new StringWriter();

        try {
            reader = new BufferedReader(new InputStreamReader(stream, charset));
            char[] chars = new char[4096];
            int count = 0;
            // read returns -1 at end of stream, which ends the loop.
            while ((count = reader.read(chars)) > 0) {
                writer.write(chars, 0, count);
            }

            return writer.toString();
        } finally {
            if (stream != null) {
                stream.close();
            }

            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * @param parameterData
     * @return
     * @throws Exception
     * @typeName HttpsClient.java
     * @desction 生成请求数据的数字签名并拼接到源数据后
     */
    public String createSignString(String parameterData) throws Exception {
        // One-way mode returns an empty string, so callers can append the result to the request
        // body unconditionally.
        if (!mutualAuthenticationMode) {
            // 单向认证时不需要加签
            return "";
        }
        byte[] sourceData = null;
        // An empty body is replaced by a millisecond timestamp as "t=<millis>", so a hash and
        // signature are still produced; that text itself is not added to the request.
        if (StringUtil.isEmpty(parameterData)) {
            sourceData = ("t=" + System.currentTimeMillis()).getBytes(DEFAULT_CHARSET);
        } else {
            sourceData = parameterData.getBytes(DEFAULT_CHARSET);
        }

        // The 32-byte SHA-256 digest is hex-encoded to 64 characters for the hash field and is
        // also the exact value that p7SignByHash signs below.
        byte[] hash = HashUtil.RSAHashMessageByBC(sourceData, new Mechanism("SHA-256"), false);
        String hashStr = new String(Hex.encode(hash), DEFAULT_CHARSET);
        String result = "&hash=" + hashStr;
        
        InputStream keyStoreInputStream = null;
        try {
            // The keystore is reopened from disk on every signed request; the type rule is the
            // same as in initSSLContext.
            String ksTypeName = keystorePath.toLowerCase().endsWith(".jks") ? "JKS" : "PKCS12";
            KeyStore keyStore = KeyStore.getInstance(ksTypeName);
            keyStoreInputStream = new FileInputStream(keystorePath);
            keyStore.load(keyStoreInputStream, keystorePassword.toCharArray());
            // The loop stops at the first alias that holds a key entry; if there is none, alias is
            // left as the last alias examined, or "" when the store is empty.
            String alias = "";
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                alias = aliases.nextElement();
                if (!keyStore.isKeyEntry(alias)) {
                    continue;
                }
                break;
            }

            // The key and certificate come from the KeyStore loaded above, JKS or PKCS12.
            PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, keystorePassword.toCharArray());
            X509Cert x509Cert = new X509Cert(keyStore.getCertificate(alias).getEncoded());

            // The JSOFT_LIB library is initialized and a session opened on each call before
            // signing.
            JCrypto.getInstance().initialize("JSOFT_LIB", null);
            Session session = JCrypto.getInstance().openSession("JSOFT_LIB");
            Signature signature = new Signature();
            byte[] p7DetachBase64 = signature.p7SignByHash("sha256WithRSAEncryption", hash, privateKey, x509Cert,
                    session);

            // The base64 signature is URL-encoded, so its "+", "/" and "=" reach the server intact
            // in the form body.
            result += "&clientSignData="
                    + URLEncoder.encode(new String(p7DetachBase64, DEFAULT_CHARSET), DEFAULT_CHARSET);

        } catch (Exception ex) {
            throw ex;
        } finally {
            try {
                if (keyStoreInputStream != null) {
                    keyStoreInputStream.close();
                }
            } catch (Exception ex) {
                throw ex;
            }
        }
        return result;
    }

    /**
     * @param result
     * @return
     * @throws Exception
     * @typeName HttpsClient.java
     * @desction 对响应的签名进行验证，验证成功之后返回数据体结果，否则抛异常
     */
    public byte[] verifySignResult(byte[] result) throws Exception {
        // 取得签名长度值
        byte[] signDataLenData = new byte[4];
        // The first 4 bytes give the signature length; a null result or one shorter than 4 bytes
        // fails here with a runtime exception.
        System.arraycopy(result, 0, signDataLenData, 0, 4);
        // signDataLen is the number of signature bytes that follow the 4-byte prefix.
        int signDataLen = DataTypeConverter.byteArray2int(signDataLenData);

        // For a 110-byte response, the length may be 1 to 106: 100 leaves a 6-byte body and 106
        // leaves an empty body, while 0 or 107 is rejected.
        if (signDataLen <= 0 || signDataLen > (result.length - 4)) {
            throw new Exception("签名值长度不对");
        } else {
            // 获取数字签名，并检查其Base64编码
            byte[] signData = new byte[signDataLen];
            System.arraycopy(result, 4, signData, 0, signDataLen);
            try {
                // The decoded value is discarded: this only checks that the bytes are valid
                // Base64, and the encoded bytes are what get verified.
                Base64.decode(signData);
            } catch (Exception ex) {
                throw new Exception("签名编码错误");
            }

            // 获取源数据
            int sourceDataLen = result.length - 4 - signDataLen;
            byte[] sourceData = new byte[sourceDataLen];
            System.arraycopy(result, 4 + signDataLen, sourceData, 0, sourceDataLen);

            JCrypto.getInstance().initialize("JSOFT_LIB", null);
            Session session = JCrypto.getInstance().openSession("JSOFT_LIB");
            Signature signature = new Signature();
            // Detached verification: the signature must cover sourceData, which is not contained
            // inside the signature.
            boolean isOk = signature.p7VerifyMessageDetach(sourceData, signData, session);
            if (isOk) {
                // The signature is stored only after it verifies, and only the body is returned to
                // the caller.
                this.p7SignData = signData;
                return sourceData;
            } else {
                throw new Exception(" 签名验证不过: " + isOk);
            }
        }
    }
}
