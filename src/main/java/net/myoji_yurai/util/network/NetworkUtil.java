/*
 * Sends one GET with form-encoded query parameters and returns the body as a string. It fails by
 * exception, so callers can treat a bad status like a lost connection.
 */
package net.myoji_yurai.util.network;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.util.List;

public class NetworkUtil {

    /**
     * GETs url followed by the encoded params and returns the response body. Throws on a network
     * error or a status other than 200.
     */
    public String doGetHttp(String url, List<NameValuePair> params) throws Exception {
        // The params are joined straight onto url, so url must already end in ? or &; a value "a
        // b" encodes as "a+b".
        HttpGet httpGet = new HttpGet(url + URLEncodedUtils.format(params, "UTF-8"));
        httpGet.setHeader("ClientName", "myojiAndroid");
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpResponse response = client.execute(httpGet);
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new Exception("status " + response.getStatusLine().getStatusCode());
            }
            // Read inside the try so the body is taken before the client closes.
            return EntityUtils.toString(response.getEntity(), "UTF-8");
        }
    }
}
