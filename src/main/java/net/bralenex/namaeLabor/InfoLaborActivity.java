/*
 * Main screen of a contraction timer. A single start/stop button times each contraction, records
 * it through SqliteData, refreshes the elapsed time every 100 ms, and warns when the
 * start-to-start interval drops below the configured minutes. onCreate also wires up an apps
 * WebView, an ad banner, and two scrolling text banners filled from a remote HTML page. It also
 * sets up the notification permission and channel, and Firebase topic subscription and token
 * registration. Every onStart fetches a popup page and overlays an image popup when its id differs
 * from the last one stored in preferences. Network work runs in AsyncTasks: doInBackground writes
 * shared fields, and onPostExecute reads them on the main thread.
 */
package net.bralenex.namaeLabor;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.utils.HttpClientUtils;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import net.myoji_yurai.util.network.NetworkUtil;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Contraction timing state (isStarted, lastStartTime, previousStartTime, lastEndTime) lives only
 * in instance fields and is never restored here, so each newly created instance starts with all of
 * it at zero or false.
 */
public class InfoLaborActivity extends TemplateActivity {

    /**
     * Text of the first scrolling banner, filled by the background fetch in onCreate; an empty
     * value keeps that banner hidden.
     */
    String message = "";
    /**
     * Link opened when the first banner is tapped; an empty value makes the tap do nothing.
     */
    String url = "";
    String message2 = "";
    String url2 = "";
    String oldregId = "";
    String unRegCheck = "";
    String appName = "namaeLabor";

    SqliteData sqliteData;
    /**
     * Alert threshold in minutes, one of 5, 10 or 15, read from preferences with a default of 10
     * and rewritten by the settings dialog.
     */
    int interval;
    /**
     * Epoch milliseconds of the current or most recent contraction start; the timer display and
     * both interval calculations measure from it.
     */
    long lastStartTime;
    /**
     * Start time of the contraction before the current one; 0 means there was no earlier start in
     * this instance, and the stop handler then records an interval of 0.
     */
    long previousStartTime;
    /**
     * Set on each stop; 0 means no contraction has ended yet, which makes the next start skip the
     * interval check and record 0.
     */
    long lastEndTime;
    TextView timerTextView;

    /**
     * Y position of the last ACTION_DOWN on the apps WebView, reused for later events of the same
     * gesture so that no vertical movement reaches the view.
     */
    float m_downY;

    private AdView adView;

    // センダーID
    private static final String SENDER_ID = "YOUR_SENDER_ID";


    /**
     * Spinner labels whose position i corresponds to (i + 1) * 5 minutes, matching the conversion
     * used in settingListener.
     */
    private String[] laborIntervalStrings = { "5分", "10分", "15分" };
    /**
     * True between a start press and the following stop press; counterListener branches on it.
     */
    boolean isStarted = false;

    /**
     * The running Timer and its task exist only while a contraction is timed; both stop handling
     * and onDestroy cancel mTimer.
     */
    MyTimerTask timerTask = null;
    Timer mTimer = null;
    /**
     * Created during field initialization on the main thread, so runnables posted to it from the
     * timer thread update views on the main thread.
     */
    Handler mHandler = new Handler();
    float mLaptime = 0.0f;

    /**
     * Builds the screen and starts every one-time setup step; network and Firebase work finish
     * later through callbacks.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Is AsyncTask available?
        // Class#forName is used in order to verify that class is available on device
        try {
            // Only checks that the class loads; the result is discarded and a failure is ignored,
            // so onCreate continues either way.
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
            // AsyncTask is not available on device
        }

        // Content Viewを画面に設定する
        setContentView(R.layout.info_labor);

        // Shows a bundled HTML page from the app assets.
        WebView appsWebView = (WebView) findViewById(R.id.appsWebView);
        appsWebView.loadUrl("file:///android_asset/apps.html");
        // Every link the page tries to open is handed to an external app through ACTION_VIEW;
        // returning true stops the WebView from loading it itself.
        appsWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);
                return true;
            }
        });
        //バーを表示しない
        appsWebView.setVerticalScrollBarEnabled(false);

        // イベントを取得して、縦スクロールを無効にする
        appsWebView.setOnTouchListener(new View.OnTouchListener() {
            // Pins the Y coordinate of later events to the Y of the down event, so the WebView
            // never sees vertical drag and cannot scroll vertically.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        m_downY = event.getY();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_MOVE:
                        // Horizontal position is kept, so only vertical motion is removed.
                        event.setLocation(event.getX(), m_downY);
                        break;
                }
                // Returning false lets the WebView still handle the adjusted event, so taps and
                // horizontal movement keep working.
                return false;
            }
        });

        // Field-initialized listeners are already assigned when onCreate runs, because field
        // initializers run before it.
        findViewById(R.id.howtouseButton).setOnClickListener(howtouseListener);
        findViewById(R.id.settingButton).setOnClickListener(settingListener);
        findViewById(R.id.historyButton).setOnClickListener(historyListener);
        findViewById(R.id.counterButton).setOnClickListener(counterListener);

        // Tapping either banner opens its link only when the fetch has supplied one.
        findViewById(R.id.infoTextView).setOnClickListener(messageTextViewListener);
        findViewById(R.id.info2TextView).setOnClickListener(message2TextViewListener);

        // This preferences file also stores the FCM token, popup id and interval elsewhere in this
        // class.
        SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
        interval = prefs.getInt("laborInterval", 10);


        // データベースを開く
        sqliteData = SqliteData.getInstance(this, getResources().getAssets());

        // Kept in a field because MyTimerTask writes the elapsed time into it on every tick.
        timerTextView = (TextView) findViewById(R.id.timerTextView);



        // Look up the AdView as a resource and load a request.
        adView = (AdView) this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The AdView from the layout is removed and a new one is added to the same parent; addView
        // appends it as the parent's last child.
        ViewGroup myParentView = (ViewGroup) adView.getParent();
        myParentView.removeView(adView);

        // The ad unit id and size are set on this new view before loadAd, since an AdView needs
        // both before it can load.
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);

        myParentView.addView(adView);
        adView.loadAd(adRequest);

        // AsyncTaskの継承クラスのインスタンスを作成し、実行する
        new AsyncTask<Void, Void, Void>() {

            // 非同期処理 非同期処理開始前に呼ばれる
            @Override
            protected void onPreExecute() {
            }

            // 非同期処理 非同期処理開始
            @Override
            protected Void doInBackground(Void... args) {
                // Downloads the info page and pulls the two banner texts and their links out of
                // divs by id; unknown ids are ignored.
                HttpClient client = null;
                try {
                    client = HttpClients.createDefault();
                    // Any network or parse failure lands in the empty catch, leaving the four
                    // fields at their previous values, which start as empty strings.
                    HttpPost httppost = new HttpPost("https://www.info-server.example/android/namaeLabor.html");
                    HttpResponse response = client.execute(httppost);
                    String raw = EntityUtils.toString(response.getEntity(), "UTF-8");


                    // Every div is scanned, so the matching ids may appear anywhere in the page
                    // and in any order; if an id repeats, the last one wins.
                    Document doc = Jsoup.parse(raw);
                    Elements elements = doc.select("div");
                    if (elements.size() != 0) {
                        for (Element element : elements) {
                            if (element.id().equals("message")) {
                                // Windows line breaks become plain newlines before display.
                                message = element.text().replace("\r\n","\n");
                            } else if (element.id().equals("url")) {
                                url = element.text();
                            } else if (element.id().equals("message2")) {
                                message2 = element.text().replace("\r\n","\n");
                            } else if (element.id().equals("url2")) {
                                url2 = element.text();
                            }
                        }
                    }
                } catch (Exception e) {
                } finally {
                    // Closes the client whether or not the request succeeded.
                    HttpClientUtils.closeQuietly(client);
                }

                return null;
            }

            // 非同期処理 非同期処理完了
            @Override
            protected void onPostExecute(Void propeties) {
                // スレッドを抜けた後、ここに来てUI作成などができる
                try {

                    // Runs on the main thread after the fetch; each banner and its frame are
                    // hidden when its text is empty and shown as a single-line marquee otherwise.
                    FrameLayout messageFrameLayout = (FrameLayout) findViewById(R.id.messageFrameLayout);
                    TextViewMarquee infoTextView = (TextViewMarquee) findViewById(R.id.infoTextView);
                    if (message == null || message.length() == 0) {
                        messageFrameLayout.setVisibility(View.GONE);
                        infoTextView.setVisibility(View.GONE);
                    } else {
                        // Marquee scrolling needs single-line text with MARQUEE ellipsizing;
                        // focusable-in-touch-mode is set along with them.
                        infoTextView.setFocusableInTouchMode(true);
                        infoTextView.setSingleLine(true);
                        infoTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                        messageFrameLayout.setVisibility(View.VISIBLE);
                        infoTextView.setVisibility(View.VISIBLE);
                        // White background at alpha 170 of 255, about two-thirds opaque.
                        infoTextView.setBackgroundColor(Color.argb(170, 255, 255, 255));
                        infoTextView.setText(message);
                    }
                    // Same show-or-hide rule as above, applied to the second banner.
                    FrameLayout messageFrameLayout2 = (FrameLayout) findViewById(R.id.message2FrameLayout);
                    TextViewMarquee infoTextView2 = (TextViewMarquee) findViewById(R.id.info2TextView);
                    if (message2 == null || message2.length() == 0) {
                        messageFrameLayout2.setVisibility(View.GONE);
                        infoTextView2.setVisibility(View.GONE);
                    } else {
                        infoTextView2.setFocusableInTouchMode(true);
                        infoTextView2.setSingleLine(true);
                        infoTextView2.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                        messageFrameLayout2.setVisibility(View.VISIBLE);
                        infoTextView2.setVisibility(View.VISIBLE);
                        infoTextView2.setBackgroundColor(Color.argb(170, 255, 255, 255));
                        infoTextView2.setText(message2);
                    }
                } catch (Exception e) {
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // On Android 13 and later, the notification permission is requested only if it is not
        // granted and no rationale is due; the callback ignores the result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                    && !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                // The launcher is registered inside onCreate, before the activity is started,
                // which the activity result API requires.
                registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                    return;
                }).launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }

        // 通知チャンネルの生成
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 通知マネージャを取得する
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // 通知マネージャに渡す通知チャンネルを作る
            NotificationChannel channel = new NotificationChannel("channelId", "お知らせ", NotificationManager.IMPORTANCE_DEFAULT);
            // Notifications on this channel are shown in full on the lock screen and play no
            // sound.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setSound(null, null);
            // マネージャに作った通知チャンネルを渡す
            manager.createNotificationChannel(channel);
        }



        // 自動プッシュ通知をサブスクライブ
        FirebaseMessaging.getInstance().subscribeToTopic("mytopic");
        // FirebaseMessagingInstance 設定
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    // Runs when token retrieval completes; on failure nothing is sent or stored.
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();

                        // The endpoint is built from the scheme in a string resource plus a fixed
                        // host and path.
                        String getRegIdUrl = getText(R.string.https).toString() + "push-server.example/mapp/userPushRegist.htm?";

                        try {
                            // Sends the token and app name as parameters through NetworkUtil.
                            final ArrayList<NameValuePair> regIdParams = new ArrayList<NameValuePair>();
                            regIdParams.add(new BasicNameValuePair("regId", token));
                            regIdParams.add(new BasicNameValuePair("appName", appName));

                            Log.v("regId", "regId POST!");
                            NetworkUtil networkUtil = new NetworkUtil();
                            networkUtil.doGetHttp(getRegIdUrl, regIdParams);

                            // 登録したregIdをPreferencesに保存
                            SharedPreferences sharedPrefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
                            // The token is stored as oldregId and unRegCheck is cleared only if
                            // the send call returned without throwing; otherwise the catch skips
                            // the save.
                            SharedPreferences.Editor editor = sharedPrefs.edit();
                            editor.putString("oldregId", token);
                            editor.putString("unRegCheck", "");
                            // commit writes the preferences synchronously before returning.
                            editor.commit();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

        // After a 3000 ms delay, shows a notice if the application object's showLoginFailDialog
        // flag is set at that moment.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // 遅らせたい処理をここに記述します

                if (((NamaeLaborApplication)getApplication()).showLoginFailDialog) {
                    // The dialog can only be closed with its OK button, because touches outside it
                    // are ignored.
                    new AlertDialog.Builder(InfoLaborActivity.this)
                            .setTitle("お知らせ")
                            .setMessage("他端末やアプリでログイン情報が変更されています。アプリ内「設定」よりログアウトし、再度最新の情報でログインしてください。")
                            .setNeutralButton("OK", null)
                            .show()
                            .setCanceledOnTouchOutside(false);

                }
            }
        }, 3000);

    }

    /**
     * Checks for a new popup each time the activity becomes visible, not only on first creation.
     */
    public void onStart() {
        super.onStart();

        try {
            // Any exception thrown while starting the task is printed and ignored.
            getPopup();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Popup id, image URL and link URL parsed from the most recent popup page; the click handler
     * reads popupLinkUrl at tap time.
     */
    String popupId = "";
    String popupImageUrl = "";
    String popupLinkUrl = "";
    /**
     * Fetches the popup page in the background; on the main thread, parses it and overlays the
     * popup only when its id differs from the stored lastPopupId.
     */
    void getPopup() {
        // AsyncTaskの継承クラスのインスタンスを作成し、実行する
        new AsyncTask<Void, Void, Void>() {

            String result;

            // 非同期処理 非同期処理開始前に呼ばれる
            @Override
            protected void onPreExecute() {
            }

            // 非同期処理 非同期処理開始
            @Override
            protected Void doInBackground(Void... arg0) {

                // result is set only for an HTTP 200 response; any other status or error leaves it
                // unset.
                HttpClient hc = null;
                try {
                    HttpGet request = new HttpGet("https://www.info-server.example/popup/namaeLaborAndroid.html");
                    hc = HttpClients.createDefault();
                    HttpResponse response = hc.execute(request);

                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        HttpEntity entity = response.getEntity();
                        result = EntityUtils.toString(entity, "UTF-8");
                    } else {
                        // A non-200 status is routed into the same silent catch as network errors.
                        throw new Exception("");
                    }

                } catch (Exception e) {
                } finally {
                    HttpClientUtils.closeQuietly(hc);
                }
                return null;
            }

            // 非同期処理 非同期処理完了
            @Override
            protected void onPostExecute(Void propeties) {
                // スレッドを抜けた後、ここに来てUI作成などができる

                boolean popupChanged = false;
                // If the download failed, popupChanged stays false whether parsing throws or finds
                // no divs, so nothing is shown.
                SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
                try {

                    // Parsing runs here on the main thread, unlike the banner fetch, which parses
                    // in doInBackground.
                    Document doc = Jsoup.parse(result);
                    Elements elements = doc
                            .select("div");
                    if (elements.size() != 0) {
                        for (Element element : elements) {
                            // The id is saved as lastPopupId as soon as it differs, so each popup
                            // id triggers a display at most once per install, whether or not the
                            // image later loads. For example, stored "a" and fetched "b" shows the
                            // popup and stores "b", and the next start sees no change.
                            if (element.id().equals("popupId")) {
                                popupId = element.text();
                                // 前回表示したpopupと異なる場合だけ表示
                                if (!prefs.getString("lastPopupId", "").equals(popupId)) {
                                    popupChanged = true;
                                    // 最終表示ポップアップIDを保持
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("lastPopupId", popupId);
                                    editor.commit();
                                }
                            } else if (element.id().equals("popupImageUrl")) {
                                popupImageUrl = element.text();
                            } else if (element.id().equals("popupLinkUrl")) {
                                popupLinkUrl = element.text();
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (popupChanged) {
                    try {
                        // Inflates the popup layout without a parent and adds it as the top child
                        // of topFrameLayout, so it covers the existing content.
                        final FrameLayout frameLayout = (FrameLayout) findViewById(R.id.topFrameLayout);
                        LayoutInflater layoutInflater =
                                (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
                        final FrameLayout newview = (FrameLayout)layoutInflater.inflate(R.layout.popup, null);
                        frameLayout.addView(newview);

                        final ImageButton popupImageButton = (ImageButton) newview.findViewById(R.id.popupImageButton);
                        // The image loads asynchronously; the button becomes visible only once the
                        // download finishes.
                        getImageAsync(popupImageUrl, popupImageButton);

                        // Fades the popup from fully transparent to fully opaque over 300 ms.
                        AlphaAnimation anime = new AlphaAnimation(0.0f, 1.0f);
                        anime.setDuration(300); // アニメーション時間300msec
                        newview.startAnimation(anime);

                        frameLayout.invalidate();
                        ImageButton popupCloseImageButton = (ImageButton) newview.findViewById(R.id.popupCloseImageButton);
                        // Closing removes the inflated view; nothing else needs undoing, because
                        // the id was already stored.
                        popupCloseImageButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                frameLayout.removeView(newview);
                            }
                        });

                        // A tap opens the link only if one was parsed; otherwise the tap does
                        // nothing.
                        popupImageButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (popupLinkUrl != null && popupLinkUrl.length() != 0) {
                                    Uri uri = Uri.parse(popupLinkUrl);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(intent);
                                }
                            }

                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Downloads an image in the background and puts it on the given button; a failed download
     * yields a null bitmap.
     */
    public void getImageAsync(final String imageUrl, final ImageButton imageButton) {

        // AsyncTaskの継承クラスのインスタンスを作成し、実行する
        new AsyncTask<String, Integer, Bitmap>() {

            String result;

            // 非同期処理 非同期処理開始前に呼ばれる
            @Override
            protected void onPreExecute() {

            }

            // 非同期処理 非同期処理開始
            @Override
            protected Bitmap doInBackground(String... args) {
                // Stays null if opening, reading or decoding fails, because the exception is
                // swallowed.
                Bitmap bitmap = null;

                try {
                    InputStream in = new URL(imageUrl).openStream();
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (Exception e) {
                }
                // A null result still reaches onPostExecute, which then sets an empty image and
                // makes the button visible anyway.
                return bitmap;
            }

            // 非同期処理 非同期処理完了
            @Override
            protected void onPostExecute(Bitmap bmp) {
                // スレッドを抜けた後、ここに来てUI作成などができる
                try {
                    // Runs on the main thread, so the view can be changed here.
                    imageButton.setImageBitmap(bmp);
                    imageButton.setVisibility(View.VISIBLE);

                } catch (Exception e) {

                    e.printStackTrace();
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    public void onStop() {
        super.onStop();

    }

    /**
     * The ad is paused before super.onPause, and resumed in onResume after super.onResume.
     */
    public void onPause() {

        adView.pause();
        super.onPause();

    }

    public void onResume() {
        super.onResume();
        adView.resume();
    }

    /**
     * Releases the ad and stops any running contraction timer, so its daemon thread does not keep
     * posting updates to a destroyed activity.
     */
    @Override
    public void onDestroy() {
        // adViewについての下記処理を追記します。
        adView.destroy();
        // 計測中に閉じられた場合はタイマーを止める
        if (mTimer != null) {
            mTimer.cancel();
        }
        super.onDestroy();

        // Registration | ブロードキャストレシーバーを解除する
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; the catch lets destruction finish in that case.
            this.unregisterReceiver(mHandleMessageReceiver);
        } catch (IllegalArgumentException e) {
            // 未登録のレシーバー
        }
    }

    /**
     * Shows a static usage explanation.
     */
    View.OnClickListener howtouseListener = new View.OnClickListener() {
        public void onClick(View v) {

            new AlertDialog.Builder(InfoLaborActivity.this)
                    .setTitle("使い方")
                    .setMessage("設定ボタンで病院に行く目安となる陣痛間隔を設定してください。\n陣痛が来たら「スタート」を押し、収まったら「ストップ」を押します。\n設定の間隔より短くなったら、病院へ行くお知らせが表示されます。")
                    .setPositiveButton("OK", null)
                    .show();

        }
    };

    /**
     * Opens a dialog with a spinner for the alert threshold; OK saves it to the field and to
     * preferences, and Cancel discards the choice.
     */
    View.OnClickListener settingListener = new View.OnClickListener() {
        public void onClick(View v) {

            final Dialog laborIntervalDialog = new Dialog(InfoLaborActivity.this);

            laborIntervalDialog.setContentView(R.layout.labor_interval_dialog);
            laborIntervalDialog.setTitle("陣痛間隔");
            Spinner intervalSpinner = (Spinner) laborIntervalDialog.findViewById(R.id.intervalSpinner);

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(InfoLaborActivity.this, android.R.layout.simple_spinner_item, laborIntervalStrings);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            intervalSpinner.setAdapter(adapter);
            // Maps minutes to spinner position with interval / 5 - 1, so 5 gives 0, 10 gives 1 and
            // 15 gives 2.
            intervalSpinner.setSelection(interval / 5 - 1);

            // OKボタンのクリックリスナー
            laborIntervalDialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    Spinner intervalSpinner = (Spinner) laborIntervalDialog.findViewById(R.id.intervalSpinner);
                    // Inverse mapping: position 2 gives (2 + 1) * 5 = 15 minutes.
                    interval = (intervalSpinner.getSelectedItemPosition() + 1) * 5;

                    SharedPreferences sharedPrefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putInt("laborInterval" , interval);
                    // The new value takes effect at once for the next start check and persists for
                    // later launches.
                    editor.commit();

                    laborIntervalDialog.dismiss();
                }
            });

            // キャンセルボタンのクリックリスナー
            laborIntervalDialog.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    laborIntervalDialog.dismiss();
                }
            });

            laborIntervalDialog.show();

        }
    };

    /**
     * Toggles between timing a contraction and stopping it; each start inserts a record and each
     * stop updates it with the end time and the start-to-start gap.
     */
    View.OnClickListener counterListener = new View.OnClickListener() {
        public void onClick(View v) {

            // Stop branch: assumes a start press set lastStartTime, which holds because isStarted
            // only becomes true in the start branch.
            if (isStarted) {
                // ストップ
                lastEndTime = Calendar.getInstance().getTimeInMillis();
                // The third argument is the gap between the last two starts; for example, starts
                // at 10:00:00 and 10:08:00 give 480000 ms, and 0 when there was no earlier start.
                if (previousStartTime == 0) {
                    sqliteData.updateLaborRecord(lastStartTime, lastEndTime, 0);
                } else {
                    sqliteData.updateLaborRecord(lastStartTime, lastEndTime, lastStartTime - previousStartTime);
                }

                // タイマーストップ
                if (mTimer != null) {
                    // Cancels the periodic display task and drops the Timer, so the next start
                    // creates a fresh one; the text keeps the last shown value.
                    mTimer.cancel();
                    mTimer = null;
                }
                Button button = (Button) findViewById(R.id.counterButton);
                button.setText("スタート");
                isStarted = false;
            } else {
                // スタート
                long now = Calendar.getInstance().getTimeInMillis();
                long milTime = 0;
                // Start branch: the interval check runs only after at least one completed
                // contraction, so the first start records an interval of 0.
                if (lastEndTime != 0) {
                    // 前回のスタート時間と今回のスタート時間の差を計算します。
                    milTime = now - lastStartTime;
                    // Splits the gap into minutes and seconds; for example, 450000 ms gives 7 min
                    // and (450000 - 420000) / 1000 = 30 s.
                    int intMin = (int) (milTime / 60000);
                    int intSec = (int) ((milTime - intMin * 60000) / 1000);
                    // Warns when the start-to-start gap is shorter than the threshold; 450000 ms
                    // against 10 minutes (600000 ms) shows the alert, and exactly 600000 ms does
                    // not.
                    if (milTime < interval * 60000) {
                        new AlertDialog.Builder(InfoLaborActivity.this)
                                .setTitle("")
                                .setMessage("陣痛間隔が" + interval + "分を切りました")
                                .setPositiveButton("OK", null)
                                .show();
                    }
                    TextView textView = (TextView) findViewById(R.id.intervalTextView);
                    textView.setText("前回の\n陣痛間隔\n" + intMin + "分" + intSec + "秒");
                }
                // 前回のスタート時間を保持
                previousStartTime = lastStartTime;
                // The previous start is shifted into previousStartTime first, so the stop handler
                // can later compute the gap between these two starts.
                lastStartTime = now;

                // Inserts the new contraction with its start time and the gap computed above, or
                // 0.
                sqliteData.insertLaborRecord(lastStartTime, milTime);

                // A new task and Timer are needed for each start, because a cancelled Timer cannot
                // schedule again.
                timerTask = new MyTimerTask();
                mLaptime = 0.0f;
                // A daemon timer firing every 100 ms after a 100 ms delay.
                mTimer = new Timer(true);
                mTimer.schedule(timerTask, 100, 100);

                Button button = (Button) findViewById(R.id.counterButton);
                button.setText("ストップ");
                isStarted = true;
            }
        }
    };

    /**
     * Opens the history screen.
     */
    View.OnClickListener historyListener = new View.OnClickListener() {
        public void onClick(View v) {

            Intent intent = new Intent(InfoLaborActivity.this, InfoLaborHistoryActivity.class);
            startActivity(intent);

        }
    };

    /**
     * ブロードキャストを受信して表示するレシーバー
     */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            String msg = intent.getExtras().getString("hoge");
        }
    };

    /**
     * Logs a SELECT_CONTENT analytics event identifying the first banner, then opens its link in
     * an external app; nothing happens while the link is empty.
     */
    View.OnClickListener messageTextViewListener = new View.OnClickListener() {
        public void onClick(View v) {

            if (url != null && url.length() != 0) {

                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(InfoLaborActivity.this);
                Bundle data = new Bundle();
                data.putString(FirebaseAnalytics.Param.ITEM_ID, "Message"); // 広告を特定できるID
                data.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
                data.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Scroll");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, data);

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);
            }

        }
    };

    /**
     * Same as the first banner handler, but tagged as Message2 and using url2.
     */
    View.OnClickListener message2TextViewListener = new View.OnClickListener() {
        public void onClick(View v) {

            if (url2 != null && url2.length() != 0) {

                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(InfoLaborActivity.this);
                Bundle data = new Bundle();
                data.putString(FirebaseAnalytics.Param.ITEM_ID, "Message2"); // 広告を特定できるID
                data.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
                data.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Scroll");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, data);

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url2));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);
            }

        }
    };

    /**
     * Runs on the Timer's background thread and only posts work to the main thread, because views
     * may not be touched from the timer thread.
     */
    class MyTimerTask extends TimerTask {

        @Override

        public void run() {

            mHandler.post( new Runnable() {
                public void run() {
                    // 経過時間の表示
                    long now = Calendar.getInstance().getTimeInMillis();
                    // Whole seconds since the current start, measured from the wall clock, so the
                    // display stays correct even if ticks are delayed.
                    long delta = (now - lastStartTime) / 1000;
                    // For example, 125 s gives 2 min and 5 s, shown as 2分5秒; under one minute only
                    // the seconds are shown.
                    long min = delta / 60;
                    long sec = delta % 60;
                    // minが0の場合秒だけ表示
                    if (min == 0) {
                        timerTextView.setText(sec + "秒");
                    } else {
                        timerTextView.setText(min + "分" + sec + "秒");
                    }
                }
            });
        }
    }
}
