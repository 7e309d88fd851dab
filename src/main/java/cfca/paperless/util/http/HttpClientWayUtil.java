package cfca.paperless.util.http;

import cfca.paperless.util.IoUtil;
import cfca.paperless.util.StringUtil;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;

public class HttpClientWayUtil {

    public static final String DEFAULT_CHARSET = "UTF-8";
    
    /**
     * @description HttpClient Way To Request
     * @param urlString
     * @param parameterData
     * @return
     */
    public static String reqAndResWithHttpClientWay(String urlString, String parameterData, int connectTimeout,
            int readTimeout) throws Exception {
        byte[] result = reqAndResUrlEncoded(urlString, parameterData, connectTimeout, readTimeout);
        // A response with no body (null from reqAndResUrlEncoded) reads as an empty string.
        return result == null ? "" : new String(result, DEFAULT_CHARSET);
    }
    
    /**
     * @description HttpClient Way To Request.Format Parameter As x-www-form-urlencoded
     * @param urlString
     * @param parameterData
     * @param connectTimeout
     * @param readTimeout
     * @return
     * @throws Exception
     */
    public static byte[] reqAndResUrlEncoded(String urlString, String parameterData, int connectTimeout,
            int readTimeout) throws Exception {
        byte[] result = null;
        // A new client is built on every call and closed before it returns, so no connection pool is
        // shared between calls.
        CloseableHttpClient httpClient = HttpClients.createDefault();
        
        // 设置请求和传输超时时间
        RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(connectTimeout)
                .setConnectionRequestTimeout(readTimeout).setSocketTimeout(readTimeout)
                .setExpectContinueEnabled(Boolean.FALSE).setRedirectsEnabled(true).build();
        HttpPost httpPost = new HttpPost(urlString);
        httpPost.setConfig(requestConfig);
        
        // When parameterData is null or empty the POST goes out with no body at all.
        if (StringUtil.isNotEmpty(parameterData)) {
            List<NameValuePair> argList = new ArrayList<NameValuePair>();
            String[] argArr = parameterData.split("&");
            for (String arg : argArr) {
                int index = arg.indexOf("=");
                // A piece with no "=" (a bare name, or the empty piece of a doubled "&") is sent as a
                // name with no value. Only the first "=" splits, so "a=b=c" sends name "a" and value "b=c".
                String name = index < 0 ? arg : arg.substring(0, index);
                String value = index < 0 ? null : arg.substring(index + 1);
                argList.add(new BasicNameValuePair(name, value));
            }
            // Values are re-encoded here, so parameterData must hold raw text; already
            // percent-encoded input would be encoded twice.
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(argList, DEFAULT_CHARSET);
            // HttpEntity of Content-Type as application/x-www-form-urlencoded
            httpPost.setEntity(entity);
        }
        
        try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
            if (response != null) {
                HttpEntity resEntity = response.getEntity();
                if (resEntity != null) {
                    result = IoUtil.read(resEntity.getContent());
                }
            }
        } finally {
            httpClient.close();
        }
        // Stays null when the response carries no entity; callers must check before use.
        return result;
    }

    /**
     * @param urlString
     * @param parameterData
     * @return
     * @throws Exception
     */
    public static byte[] reqAndRes(String urlString, String parameterData, int connectTimeout, int readTimeout)
            throws Exception {
        byte[] result = null;
        CloseableHttpClient httpClient = HttpClients.createDefault();
        
        // 设置请求和传输超时时间
        RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(connectTimeout)
                .setConnectionRequestTimeout(readTimeout).setSocketTimeout(readTimeout)
                .setExpectContinueEnabled(Boolean.FALSE).setRedirectsEnabled(true).build();
        HttpPost httpPost = new HttpPost(urlString);
        httpPost.setConfig(requestConfig);
        
        // Unlike the form variant, the whole string is sent as one body, and a null parameterData
        // fails here before any request is made.
        StringEntity entity = new StringEntity(parameterData, Charset.forName(DEFAULT_CHARSET));
        httpPost.setEntity(entity);
        try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
            if (response != null) {
                HttpEntity resEntity = response.getEntity();
                if (resEntity != null) {
                    result = IoUtil.read(resEntity.getContent());
                }
            }
        } finally {
            httpClient.close();
        }
        return result;
    }

}
