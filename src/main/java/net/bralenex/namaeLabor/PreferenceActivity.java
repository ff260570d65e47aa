/*
 * Settings screen that keeps the login as two shared-preference entries: the email and the SHA-256
 * hex of the password. It redraws its buttons through showState after every change. Logging in
 * hashes the typed password and asks, on a pool thread, the same user endpoint the application
 * checks at start; a reply other than empty or "fail" stores both entries. Logging out removes
 * them and clears the application's login-fail flag, so no stale notice follows.
 */
package net.bralenex.namaeLabor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

import net.myoji_yurai.util.network.NetworkUtil;
import net.myoji_yurai.util.string.StringUtil;

/**
 * 設定画面。未ログイン時はメールアドレスとパスワードでログインし、ログイン中はログアウトする。
 */
public class PreferenceActivity extends TemplateActivity {

    /**
     * Opened in onCreate before any listener or showState can run, since all of them read and
     * write through it.
     */
    SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preference);
        prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

        findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showLoginDialog();
            }
        });
        findViewById(R.id.logoutButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // commit writes at once, so the showState call below already reads the entries as
                // removed.
                prefs.edit().remove(getText(R.string.email).toString())
                        .remove(getText(R.string.hashedPassword).toString()).commit();
                ((NamaeLaborApplication) getApplication()).showLoginFailDialog = false;
                showState();
            }
        });
        showState();

        // 会員登録完了後はすぐにログインフォームを開く
        if (getIntent().getBooleanExtra("showLogin", false)) {
            showLoginDialog();
        }
    }

    // ログイン状態に合わせてボタンを切り替える
    void showState() {
        String email = prefs.getString(getText(R.string.email).toString(), "");
        // Logged in only when both entries are non-empty; an email saved without a hash still
        // shows the login button.
        boolean loggedIn = email.length() != 0 && prefs.getString(getText(R.string.hashedPassword).toString(), "").length() != 0;
        ((TextView) findViewById(R.id.statusTextView)).setText(loggedIn ? "ログイン中: " + email : "ログインしていません");
        findViewById(R.id.loginButton).setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        findViewById(R.id.logoutButton).setVisibility(loggedIn ? View.VISIBLE : View.GONE);
    }

    /**
     * A fresh form is inflated for each call. The fields are read only when the positive button is
     * pressed, with no local check, so empty input goes to the server as typed.
     */
    void showLoginDialog() {
        final View view = getLayoutInflater().inflate(R.layout.login_dialog, null);
        new AlertDialog.Builder(this)
                .setTitle("ログイン")
                .setView(view)
                .setPositiveButton("ログイン", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        login(((EditText) view.findViewById(R.id.emailText)).getText().toString(),
                                ((EditText) view.findViewById(R.id.passwordText)).getText().toString());
                    }
                })
                .setNegativeButton("キャンセル", null)
                .show();
    }

    void login(final String email, final String password) {
        // Runs on the thread pool rather than the default serial executor, so it does not wait
        // behind other AsyncTasks.
        new AsyncTask<Void, Void, String>() {
            // Kept on the task so onPostExecute stores exactly the hash that was sent; it stays
            // null if hashing throws.
            String hashedPassword;

            @Override
            protected String doInBackground(Void... params) {
                try {
                    hashedPassword = StringUtil.encryptionPassword(password);
                    List<NameValuePair> list = new ArrayList<NameValuePair>();
                    list.add(new BasicNameValuePair("email", email));
                    list.add(new BasicNameValuePair("hashedPassword", hashedPassword));
                    return new NetworkUtil().doGetHttp(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/userMyPageJSON.htm?", list);
                } catch (Exception e) {
                    // Every failure, whether network, non-200 status or hashing, is reported as
                    // null.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                // Null, empty and "fail" all mean a refused login and leave the stored entries
                // untouched; any other body counts as success.
                if (result == null || result.length() == 0 || result.equals("fail")) {
                    new AlertDialog.Builder(PreferenceActivity.this)
                            .setTitle("お知らせ")
                            .setMessage("ログインできませんでした。メールアドレスとパスワードをご確認ください。")
                            .setNeutralButton("OK", null)
                            .show();
                } else {
                    prefs.edit().putString(getText(R.string.email).toString(), email)
                            .putString(getText(R.string.hashedPassword).toString(), hashedPassword).commit();
                    showState();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
