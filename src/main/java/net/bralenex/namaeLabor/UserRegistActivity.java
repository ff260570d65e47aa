/*
 * Collects a member registration form (email entered twice, nickname, age band, sex, job, baby
 * age), turns each choice into a server code, and sends it as a GET query from a background
 * thread. The register listener fills the shared fields, shows a progress dialog and starts a
 * Thread that runs this activity. run() stores the server reply in result and signals handler,
 * which closes the dialog and picks a message based on that reply. The privacy and terms buttons
 * fetch text files with AsyncTasks and show them in dialogs, using the same progressDialog field.
 * On success, the OK button opens PreferenceActivity for login and passes on the isPremium flag
 * received at start.
 */
package net.bralenex.namaeLabor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.HttpClientUtils;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements Runnable so that a plain Thread can run the blocking registration request with this
 * activity as its body.
 */
public class UserRegistActivity extends TemplateActivity implements Runnable{

    // プログレスダイアログ
    private ProgressDialog progressDialog;

    /**
     * Form values are captured in registListener before the thread starts and read by doRegist on
     * that thread. Each one holds the exact string sent as a query parameter.
     */
    String email = "";
    String nickname = "";
    String age = "";
    String sex = "";
    String job = "";
    String babyAge = "";
    /**
     * Written by run() on the worker thread and read by handler afterwards. It is null when the
     * request threw or returned a status other than 200.
     */
    String result;
    /**
     * Spinner labels. The selected position is sent, not the label, so reordering or inserting
     * entries in these arrays changes the codes the server receives.
     */
    private String[] ageStrings = {
            "~9歳", "10代", "20代", "30代", "40代", "50代", "60代", "70代", "80代", "90代~"
    };
    /**
     * Twelve entries. Position p is sent as p+1 padded to two digits, except the last entry, which
     * is sent as 99.
     */
    private String[] jobStrings = {
            "会社役員・団体役員",
            "会社員・団体職員",
            "自営業",
            "専門職",
            "教職員",
            "派遣社員",
            "アルバイト・パート",
            "大学・大学院生",
            "小・中・高校生",
            "主婦・主夫",
            "無職",
            "その他"
    };

    /**
     * The position is sent unchanged: 0 means not pregnant, 1 to 10 are months of pregnancy, and
     * 11 onward are the child's age.
     */
    private String[] babyAgeStrings = {
            "妊娠していない",
            "妊娠1ヶ月",
            "妊娠2ヶ月",
            "妊娠3ヶ月",
            "妊娠4ヶ月",
            "妊娠5ヶ月",
            "妊娠6ヶ月",
            "妊娠7ヶ月",
            "妊娠8ヶ月",
            "妊娠9ヶ月",
            "妊娠10ヶ月",
            "0ヶ月",
            "1ヶ月",
            "2ヶ月",
            "3ヶ月",
            "4ヶ月",
            "5ヶ月",
            "6ヶ月",
            "7ヶ月〜11ヶ月",
            "1歳",
            "2歳",
            "3歳〜"
    };
    /**
     * Read from the launching intent and only used again when it is forwarded to
     * PreferenceActivity after a successful registration. It stays false when the extra is
     * missing.
     */
    boolean isPremium = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_regist);


        // Spinner
        Spinner age_spinner = (Spinner) findViewById(R.id.age_spinner);
        // Each spinner uses the platform's simple item and dropdown layouts over its label array.
        ArrayAdapter<String> age_adapter =
                new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ageStrings);
        age_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        age_spinner.setAdapter(age_adapter);

        // Spinner
        Spinner job_spinner = (Spinner) findViewById(R.id.job_spinner);
        ArrayAdapter<String> job_adapter =
                new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, jobStrings);
        job_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        job_spinner.setAdapter(job_adapter);

        // Spinner
        Spinner baby_age_spinner = (Spinner) findViewById(R.id.baby_age_spinner);
        ArrayAdapter<String> baby_age_adapter =
                new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, babyAgeStrings);
        baby_age_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        baby_age_spinner.setAdapter(baby_age_adapter);


        // getExtras() returns null when the intent carries no extras, so it is checked before
        // reading. The flag is only assigned when it is true, which gives the same result as a
        // direct assignment because the field starts false.
        if (getIntent().getExtras() != null) {
            if(getIntent().getExtras().getBoolean("isPremium")) {
                isPremium = getIntent().getExtras().getBoolean("isPremium");

            }
        }



        // 登録ボタン
        Button registButton = (Button)findViewById(R.id.registButton);
        registButton.setOnClickListener(registListener);
        // プライバシーボタン
        Button privacyButton = (Button)findViewById(R.id.privacyButton);
        privacyButton.setOnClickListener(privacyListener);
        // 利用規約ボタン
        Button termsButton = (Button)findViewById(R.id.termsButton);
        termsButton.setOnClickListener(termsListener);

        //Preferenceに既にログイン状態かチェック
        SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
        String savedEmail = prefs.getString(getText(R.string.email).toString(), "");
        String savedHashedPassword = prefs.getString(getText(R.string.hashedPassword).toString(), "");
        if((savedEmail.length() != 0) && (savedHashedPassword.length() != 0)) {

            new AlertDialog.Builder(this)
                    .setTitle("会員登録")
                    .setMessage("すでに会員登録されています。そのままご利用ください。")
                    .setPositiveButton("OK",new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();


        }

    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void run() {
        // Runs on the worker thread started by registListener. doRegist blocks on the network, and
        // the empty message then hands control back to handler.
        result = doRegist();

        handler.sendEmptyMessage(0);
    }

    /**
     * The handler is created while the activity is constructed, so it is bound to the main
     * thread's Looper and handleMessage runs where dialogs may be shown.
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            // プログレスダイアログを閉じる
            progressDialog.dismiss();

            // null (network failure or a non-200 status), an empty reply or "fail" gives the retry
            // message. "mailaddress-error" means the address is already taken. Any other text
            // counts as success.
            if(result == null || result.length() == 0 || result.equals("fail")) {
                    new AlertDialog.Builder(UserRegistActivity.this)
                            .setTitle("お知らせ")
                            .setMessage("会員登録できませんでした。再度お試しください。")
                            .setNeutralButton("OK", null)
                            .show();
            } else if(result.equals("mailaddress-error")) {
                new AlertDialog.Builder(UserRegistActivity.this)
                        .setTitle("お知らせ")
                        .setMessage("このメールアドレスはすでに登録されています。別のアドレスを入力してください。")
                        .setNeutralButton("OK", null)
                        .show();
            } else {
                    // CompletedListener only reacts to the neutral button, which is the only
                    // button this dialog sets.
                    CompletedListener completedListener = new CompletedListener();
                    new AlertDialog.Builder(UserRegistActivity.this)
                            .setTitle("会員登録完了")
                            .setMessage("ご登録のアドレスにメールを送信いたしました。" +
                                    "メールに記載のパスワードは仮パスワードですので、" +
                                    "ログイン後すぐにマイページよりパスワードをご変更ください。")
                            .setNeutralButton("OK", completedListener)
                            .show();
            }
        }
    };

    // 登録ボタン押下
    View.OnClickListener registListener = new View.OnClickListener() {
        public void onClick(View view) {
            // メールアドレス
            EditText emailEdit = (EditText)findViewById(R.id.emailText);
            // Fields are assigned before validation, so a rejected submit still overwrites the
            // earlier values. They are only sent once both email checks pass.
            email = emailEdit.getText().toString();
            String emailConfirm = ((EditText)findViewById(R.id.emailConfirmText)).getText().toString();
            // ニックネーム
            EditText nicknameEdit = (EditText)findViewById(R.id.nicknameText);
            nickname = nicknameEdit.getText().toString();

            // 年代
            int ageid = ((Spinner) findViewById(R.id.age_spinner)).getSelectedItemPosition();
            // The position is multiplied by ten: position 3 (30代) sends "30", position 0 (~9歳)
            // sends "0", and position 9 sends "90".
            age = Integer.toString(ageid * 10);

            // 性別
            RadioGroup sexRadioGroup = (RadioGroup)findViewById(R.id.sexRadioGroup);
            int sexId = sexRadioGroup.getCheckedRadioButtonId();
            // Any other id sends "1", including -1 when no radio button is checked.
            if(sexId == R.id.radio0) {
                sex = "0";
            } else {
                sex = "1";
            }
            // 役職
            int pos = ((Spinner)findViewById(R.id.job_spinner)).getSelectedItemPosition();
            // その他は99にする
            if(pos + 1== 12)
                pos = 99;
            else
                pos = pos + 1;
            // Worked values: position 0 becomes "01" and position 10 (無職) becomes "11". Position
            // 11 (その他) would be 12 but is replaced by 99, giving "99". %1$02d pads single digits
            // with a leading zero.
            job = String.format("%1$02d", pos);

            //そだて中の赤ちゃんの年代
            int babyAgeId = ((Spinner)findViewById(R.id.baby_age_spinner)).getSelectedItemPosition();
            // Sent as the raw position, e.g. "0" for not pregnant, "11" for 0ヶ月 and "21" for 3歳〜.
            babyAge = Integer.toString(babyAgeId);

            // The only validation is that the two email inputs match exactly and contain an "@".
            // The nickname and the other fields are sent as entered.
            if(email.equals(emailConfirm)) {
                if(email.indexOf("@") != -1) {
                    // プログレスダイアログを開始する
                    progressDialog = new ProgressDialog(UserRegistActivity.this);
                    progressDialog.setTitle("通信中");
                    progressDialog.setMessage("登録中・・・");
                    progressDialog.setIndeterminate(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.show();

                    // The progress dialog is shown before the thread starts because handler
                    // dismisses it without checking once the reply arrives.
                    new Thread(UserRegistActivity.this).start();
                } else {
                    new AlertDialog.Builder(UserRegistActivity.this)
                            .setTitle("お知らせ")
                            .setMessage("メールアドレスが正しくありません。再度ご確認ください。")
                            .setNeutralButton("OK", null)
                            .show();
                }
            } else {
                new AlertDialog.Builder(UserRegistActivity.this)
                        .setTitle("お知らせ")
                        .setMessage("メールアドレスとメールアドレス(再入力)には同じ文字を入力してください。")
                        .setNeutralButton("OK", null)
                        .show();
            }
        }
    };

    // プライバシーボタン押下
    View.OnClickListener privacyListener = new View.OnClickListener() {
        public void onClick(View view) {
            showPrivacyDialog();
        }
    };

    // 利用規約ボタン押下
    View.OnClickListener termsListener = new View.OnClickListener() {
        public void onClick(View view) {
            showTermsDialog();
        }
    };

    /**
     * Builds the endpoint from two string resources plus the path and appends the URL-encoded form
     * fields as a GET query. On status 200 it returns the response body decoded as UTF-8. Any
     * other status throws, so it lands in the same catch as network errors and the method returns
     * null. The client is closed in finally in every case. The call blocks the calling thread, so
     * it is called from run() on the worker thread.
     */
    public String doRegist() {
        // 文字コード
        String charCode = "UTF-8";
        String url = getText(R.string.https).toString()  + getText(R.string.serverUrl).toString() + "/mapp/userRegist.htm?";

        HttpClient httpClient = null;
        try {
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("email", email));
            params.add(new BasicNameValuePair("nickname", nickname));
            params.add(new BasicNameValuePair("age", age));
            params.add(new BasicNameValuePair("sex", sex));
            params.add(new BasicNameValuePair("job", job));
            params.add(new BasicNameValuePair("babyAge", babyAge));
            // Joins the pairs as name=value separated by '&' and percent-encodes them in UTF-8,
            // e.g. email=a%40b.jp&nickname=…. The base URL already ends in '?'.
            String urlParam = URLEncodedUtils.format(params, charCode);

            HttpGet method = new HttpGet(url + urlParam);
            // A custom ClientName header is sent with every registration request.
            method.setHeader("ClientName", "myojiAndroid");
            httpClient = HttpClients.createDefault();
            HttpResponse httpResponse = httpClient.execute(method);
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            } else {
                throw new Exception("");
            }
        } catch (Exception e) {
        } finally {
            HttpClientUtils.closeQuietly(httpClient);
        }
        return null;
    }

    // プライバシーダイアログを表示
    private void showPrivacyDialog() {
        // onPreExecute shows the loading dialog on the main thread, doInBackground downloads the
        // text, and onPostExecute closes the dialog and shows either the text or a retry message.
        // executeOnExecutor with the thread pool runs this task alongside other AsyncTasks rather
        // than queuing it on the default serial executor.
        new AsyncTask<String, Integer, String>() {

            @Override
            protected void onPreExecute() {
                try {
                    // Stored in the shared field so that onPostExecute can dismiss it.
                    progressDialog = new ProgressDialog(UserRegistActivity.this);
                    progressDialog.setTitle("読み込み中。");
                    progressDialog.setMessage("しばらくお待ち下さい…");
                    progressDialog.setIndeterminate(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected String doInBackground(String... params) {
                // Stays null on a non-200 status or on any exception, and onPostExecute treats
                // null as a load failure.
                String ret = null;
                try {
                    URL url =
                            new URL("https://www.app-maker.example/privacy.txt");

                    HttpURLConnection http = (HttpURLConnection) url.openConnection();
                    int responseCode = http.getResponseCode();

                    if( responseCode == HttpURLConnection.HTTP_OK ) {
                        InputStream in = http.getInputStream();
                        // Without a charset argument, InputStreamReader decodes with the platform
                        // default charset.
                        InputStreamReader reader = new InputStreamReader(in);
                        StringBuilder builder = new StringBuilder();
                        char[] buf = new char[1024];

                        // Reads up to 1024 chars per call and appends only the count returned.
                        // read returns -1 at the end of the stream, which ends the loop.
                        while (true) {
                            int len = reader.read(buf);
                            if (len < 0) {
                                break;
                            }
                            builder.append(buf, 0, len);
                        }
                        reader.close();
                        ret = builder.toString();
                    }
                    http.disconnect();
                } catch(Exception e) {
                    e.printStackTrace();
                }

                return ret;
            }

            @Override
            protected void onPostExecute(String message) {
                try {
                    if(progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    if(message != null) {
                        // show() returns the dialog, and tapping outside it is then disabled so
                        // only OK closes it.
                        new AlertDialog.Builder(UserRegistActivity.this)
                                .setTitle("個人情報保護に関する方針")
                                .setMessage(message)
                                .setNeutralButton("OK", null)
                                .show()
                                .setCanceledOnTouchOutside(false);
                    } else {
                        new AlertDialog.Builder(UserRegistActivity.this)
                                .setTitle("お知らせ")
                                .setMessage("読み込みできませんでした。再度お試しください。")
                                .setNeutralButton("OK", null)
                                .show()
                                .setCanceledOnTouchOutside(false);
                    }

                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // 利用規約ダイアログを表示
    private void showTermsDialog() {
        new AsyncTask<String, Integer, String>() {

            @Override
            protected void onPreExecute() {
                try {
                    progressDialog = new ProgressDialog(UserRegistActivity.this);
                    progressDialog.setTitle("読み込み中。");
                    progressDialog.setMessage("しばらくお待ち下さい…");
                    progressDialog.setIndeterminate(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected String doInBackground(String... params) {
                // Same download steps as the privacy text. The only difference is the placeholder
                // substitution below.
                String ret = null;
                try {
                    URL url =
                            new URL("https://www.app-maker.example/android/namaeLabor/terms.txt");
                    HttpURLConnection http = (HttpURLConnection) url.openConnection();
                    int responseCode = http.getResponseCode();

                    if( responseCode == HttpURLConnection.HTTP_OK ) {
                        InputStream in = http.getInputStream();
                        InputStreamReader reader = new InputStreamReader(in);
                        StringBuilder builder = new StringBuilder();
                        char[] buf = new char[1024];

                        while (true) {
                            int len = reader.read(buf);
                            if (len < 0) {
                                break;
                            }
                            builder.append(buf, 0, len);
                        }
                        reader.close();
                        ret = builder.toString();
                        // Every literal "&appName" in the downloaded terms is replaced with this
                        // name. The privacy text gets no such substitution.
                        String appName = "陣痛ナビ";
                        ret = ret.replace("&appName", appName);
                    }
                    http.disconnect();
                } catch(Exception e) {
                    e.printStackTrace();
                }

                return ret;
            }

            @Override
            protected void onPostExecute(String message) {
                try {
                    if(progressDialog != null)
                        progressDialog.dismiss();
                    if(message != null) {
                        new AlertDialog.Builder(UserRegistActivity.this)
                                .setTitle("利用規約")
                                .setMessage(message)
                                .setNeutralButton("OK", null)
                                .show()
                                .setCanceledOnTouchOutside(false);
                    } else {
                        new AlertDialog.Builder(UserRegistActivity.this)
                                .setTitle("お知らせ")
                                .setMessage("読み込みできませんでした。再度お試しください。")
                                .setNeutralButton("OK", null)
                                .show()
                                .setCanceledOnTouchOutside(false);
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Attached to the success dialog. It opens PreferenceActivity with showLogin set to true and
     * forwards the isPremium flag this activity received.
     */
    public class CompletedListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            if(which == DialogInterface.BUTTON_NEUTRAL) {
                    Intent intent = new Intent(UserRegistActivity.this, PreferenceActivity.class);
                    intent.putExtra("showLogin", true);
                    intent.putExtra("isPremium", isPremium);

                    startActivity(intent);
            }
        }
    }
}
