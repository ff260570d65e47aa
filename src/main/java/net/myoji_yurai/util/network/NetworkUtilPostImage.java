/*
 * Uploads one image file with four profile text fields as a multipart POST, then keeps the
 * response body on the instance. Calls must go doPostHttp, then getData, on the same object; the
 * body is set only after a 200 status.
 */
package net.myoji_yurai.util.network;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.File;

public class NetworkUtilPostImage {

    /**
     * Null until a call succeeds. A failing call throws before the assignment and leaves the
     * previous body in place.
     */
    private String data;

    /**
     * POSTs the image file and the profile fields as multipart form data. Throws on a network
     * error or a status other than 200; the body is then read with getData().
     */
    public void doPostHttp(String url, File file, String noImageFile, String birthday, String userId, String page) throws Exception {
        // Text parts are labelled UTF-8 so non-ASCII field values keep their characters.
        ContentType text = ContentType.create("text/plain", "UTF-8");
        HttpPost httpPost = new HttpPost(url);
        httpPost.setHeader("ClientName", "myojiAndroid");
        // The file part is always sent as image/jpeg under its own file name, whatever its real
        // format.
        httpPost.setEntity(MultipartEntityBuilder.create()
                .addBinaryBody("file", file, ContentType.create("image/jpeg"), file.getName())
                .addTextBody("noImageFile", noImageFile, text)
                .addTextBody("birthday", birthday, text)
                .addTextBody("userId", userId, text)
                .addTextBody("page", page, text)
                .build());
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpResponse response = client.execute(httpPost);
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new Exception("status " + response.getStatusLine().getStatusCode());
            }
            data = EntityUtils.toString(response.getEntity(), "UTF-8");
        }
    }

    public String getData() {
        return data;
    }
}
