/*
 * At process start, checks whether the login saved in shared preferences is still accepted by the
 * server. The check runs on a background thread, so onCreate returns at once. Only a literal
 * "fail" reply sets showLoginFailDialog; any other reply, and any exception, leaves it false. The
 * flag is therefore raised for a refused login and never for an unreachable server.
 */
package net.bralenex.namaeLabor;

import android.app.Application;
import android.content.SharedPreferences;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

import net.myoji_yurai.util.network.NetworkUtil;

public class NamaeLaborApplication extends Application {

    /**
     * Set when the stored login is refused by the server at start, that is when it was changed on
     * another device. InfoLaborActivity reads it 3 seconds after it opens.
     */
    public boolean showLoginFailDialog = false;

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
        final String email = prefs.getString(getText(R.string.email).toString(), "");
        final String hashedPassword = prefs.getString(getText(R.string.hashedPassword).toString(), "");
        // Both values are needed to log in, so an empty one means there is no login to check.
        if (email.length() == 0 || hashedPassword.length() == 0) {
            return;
        }
        // The URL ends in ? because doGetHttp appends the encoded params directly, giving
        // ...?email=x&hashedPassword=y.
        final String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/userMyPageJSON.htm?";
        new Thread(new Runnable() {
            public void run() {
                try {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("email", email));
                    params.add(new BasicNameValuePair("hashedPassword", hashedPassword));
                    if ("fail".equals(new NetworkUtil().doGetHttp(url, params))) {
                        showLoginFailDialog = true;
                    }
                } catch (Exception e) {
                    // 通信できない場合はログイン情報を確認できないため、お知らせしない
                }
            }
        }).start();
    }
}
