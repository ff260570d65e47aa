/*
 * Provides shared behaviour for the app's screens: action bar setup, an options menu that opens
 * other screens, a login check, click logging and ad banner sizing. Login state is read from
 * private shared preferences on each menu build and each selection. Members-only items show a
 * dialog whose buttons are routed through NoLoginListener. buttonLinkClick sends a click record to
 * the server from a background thread through buttonLinkAccessUpdate, and stores the click in
 * SqliteData on the UI thread when the server does not answer exactly "success".
 */
package net.bralenex.namaeLabor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdSize;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.StatusLine;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.HttpClientUtils;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TemplateActivity extends AppCompatActivity {

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The title is blanked and the launcher icon replaces the up arrow, so tapping the icon
        // reaches onOptionsItemSelected as android.R.id.home.
        super.onCreate(savedInstanceState);
        ActionBar actionbar = getSupportActionBar();
        actionbar.setTitle("");
        actionbar.setHomeButtonEnabled(true);
        actionbar.setHomeAsUpIndicator(R.drawable.ic_launcher);
        actionbar.setDisplayHomeAsUpEnabled(true);
    }

    // オプションメニュー作成時の処理(未ログイン時はマイページを無効化)
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // Missing keys read as "", so a user counts as logged out only when both the email and the
        // hashed password are empty or absent.
        SharedPreferences sharedPref = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
        String email = sharedPref.getString(getText(R.string.email).toString(), "") ;
        String hashedPassword = sharedPref.getString(getText(R.string.hashedPassword).toString(), "") ;
        // If either value is set, for example an email with an empty password, My Page stays
        // enabled.
        if (email.length() == 0 && hashedPassword.length() == 0) {
            menu.findItem(R.id.menu_mypage).setEnabled(false);
        } else {
            menu.findItem(R.id.menu_mypage).setEnabled(true);
        }
        return true;
    }

    // オプションメニューが選択されたときの処理
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Preferences are read again on every selection, so a login made on another screen takes
        // effect without rebuilding the activity.
        SharedPreferences sharedPref = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
        String email = sharedPref.getString(getText(R.string.email).toString(), "") ;
        String hashedPassword = sharedPref.getString(getText(R.string.hashedPassword).toString(), "") ;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.menu_info_labor:      //陣痛判断メニュー
                intent = new Intent(this, InfoLaborActivity.class);
                startActivity(intent);
                break;
            case R.id.menu_info_baby_counter: //出産あと何日メニュー
                // With no stored login, a dialog is shown instead of the screen; Cancel has a null
                // listener and only closes the dialog.
                if (email.length() == 0 && hashedPassword.length() == 0) {
                    new AlertDialog.Builder(this)
                            .setTitle("出産あと何日?")
                            .setMessage("「出産あと何日?」機能を使用するには、赤ちゃん名づけ・陣痛ナビ無料会員登録が必要です。\n登録済みの方は「ログイン画面へ」からログインをお願いします。未登録の方は「新規登録」から登録をお願いします。")
                            .setPositiveButton("ログイン画面へ", new NoLoginListener())
                            .setNeutralButton("新規登録", new NoLoginListener())
                            .setNegativeButton("キャンセル", null)
                            .show();
                } else {
                    intent = new Intent(this, InfoBabyCounterActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.menu_namae_memo:      //赤ちゃんメモメニュー
                // Same login gate and dialog layout as the baby-counter item, differing only in
                // the text and the target screen.
                if (email.length() == 0 && hashedPassword.length() == 0) {
                    new AlertDialog.Builder(this)
                            .setTitle("赤ちゃんメモ")
                            .setMessage("「赤ちゃんメモ」機能を使用するには、赤ちゃん名づけ・陣痛ナビ会員登録が必要です。\n登録済みの方は「ログイン画面へ」からログインをお願いします。未登録の方は「新規登録」から登録をお願いします。")
                            .setPositiveButton("ログイン画面へ", new NoLoginListener())
                            .setNeutralButton("新規登録", new NoLoginListener())
                            .setNegativeButton("キャンセル", null)
                            .show();
                } else {
                    intent = new Intent(this, NamaeMemoActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.menu_howtouse:        //使い方メニュー
                intent = new Intent(this, HowToUseActivity.class);
                startActivity(intent);
                break;
            case R.id.menu_photo:
                intent = new Intent(this, HowToUseOmamoriActivity.class);
                startActivity(intent);
                break;
            case R.id.menu_info:            //情報メニュー
                intent = new Intent(this, AboutActivity.class);
                startActivity(intent);
                break;

            case R.id.menu_user_regist:     // 新規登録メニュー
                intent = new Intent(this, UserRegistSelectActivity.class);
                startActivity(intent);
                break;
            case R.id.menu_preferences:     // アプリ設定メニュー
                intent = new Intent(this, PreferenceActivity.class);
                startActivity(intent);
                break;
            case R.id.menu_mypage:        //マイページメニュー
                intent = new Intent(this, UserMyPageActivity.class);
                startActivity(intent);
                break;

            // The up icon always opens InfoLaborActivity rather than returning to the previous
            // screen; true is returned for every id, including unmatched ones.
            case android.R.id.home:         //戻るアイコン選択時
                intent = new Intent(this, InfoLaborActivity.class);
                startActivity(intent);
        }
        return true;
    }

    /**
     * One listener class serves both dialog buttons and tells them apart by the which value: the
     * positive button goes to PreferenceActivity, the neutral button to UserRegistSelectActivity.
     */
    public class NoLoginListener implements DialogInterface.OnClickListener
    {
        // ダイアログ内のボタンが押されたときの処理
        public void onClick(DialogInterface dialog, int which)
        {
            Intent intent;
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    intent = new Intent(TemplateActivity.this, PreferenceActivity.class);
                    startActivity(intent);
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    intent = new Intent(TemplateActivity.this, UserRegistSelectActivity.class);
                    startActivity(intent);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    // This branch opens InfoLaborActivity only when the listener is set on a
                    // negative button.
                    intent = new Intent(TemplateActivity.this, InfoLaborActivity.class);
                    startActivity(intent);
                    break;
            }
        }
    }

    /**
     * The network work runs in the background and the method returns false at once, before any
     * result is known.
     */
    public boolean buttonLinkClick(final String buttonName) {
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            String result = "";
            // The calendar is captured when the task is created, so the server request and the
            // local fallback record the same date even if the task runs past midnight.
            Calendar cal = Calendar.getInstance();

            protected void onPreExecute() {
            }

            // バックグランド処理(重たい処理 or UIスレッド以外で実行する処理はここに)
            protected Void doInBackground(Void... params) {
                ConnectivityManager manager = (ConnectivityManager) getApplicationContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = manager.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    // The month is Calendar's zero-based value plus one, with no zero padding, so
                    // the fifth day of the third month ends in "-3-5".
                    this.result = buttonLinkAccessUpdate(buttonName, cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DATE));
                }
                // With no active connection nothing is sent, and onPostExecute stores the click
                // locally.
                return null;
            }

            // バックグランド処理終了後、UIスレッドで実行される処理
            protected void onPostExecute(Void v) {
                // result stays "" when there was no connection and becomes null when the request
                // failed, so both cases, and any body other than exactly "success", save the click
                // locally.
                if (this.result == null || !this.result.equals("success")) {
                    SqliteData.getInstance(TemplateActivity.this, getResources().getAssets()).insertButtonLinkAccessTemp(buttonName, cal.get(Calendar.YEAR), (cal.get(Calendar.MONTH) + 1), cal.get(Calendar.DATE));
                }
            }
        };
        // The thread-pool executor lets several click tasks run at once instead of queuing on
        // AsyncTask's default serial executor.
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return false;
    }
    // 広告バナーサイズ計算
    public AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        // widthPixels divided by density gives the width in density-independent pixels; for
        // example, 1080 px at density 3.0 gives 360, and the int cast drops any fraction.
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Makes a blocking HTTP call, so it must run off the UI thread; it returns the response body,
     * or null when the status is not 200 or any exception is thrown.
     */
    public String buttonLinkAccessUpdate(String buttonName, String accessDate) {
        String msg = null;

        // The URL already ends in "?", so the encoded query string is appended directly with no
        // separator.
        String url = "https://" + getText(R.string.serverUrl) + "/mapp/buttonLinkAccessUpdate.htm?";

        HttpGet httpGet;
        HttpClient client = null;
        try {
            List<NameValuePair> list = new ArrayList<NameValuePair>();
            list.add(new BasicNameValuePair("appName", "namaeLabor"));
            list.add(new BasicNameValuePair("buttonName", buttonName));
            list.add(new BasicNameValuePair("accessDate", accessDate));

            // 項目をエンコードする
            String param = URLEncodedUtils.format(list, "UTF-8");

            // GETメソッドを生成
            httpGet = new HttpGet(url + param);
            httpGet.setHeader("ClientName", "myojiAndroid");
            // HttpClientを生成
            client = HttpClients.createDefault();
            // GETメソッドを実行
            HttpResponse response;
            response = client.execute(httpGet);

            // 実行結果を取得
            StatusLine statusLine = response.getStatusLine();
            if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
                // Throwing here sends any non-200 status to the catch block, so the caller sees
                // null just as for a network error.
                throw new Exception("");
            }
            HttpEntity responseEntity = response.getEntity();
            msg = EntityUtils.toString(responseEntity, "UTF-8");
        } catch (Exception e) {
            msg = null;
        } finally {
            // The client is closed in finally so it is released on success, on a bad status and on
            // an exception alike.
            HttpClientUtils.closeQuietly(client);
        }
        return msg;
    }

}
