/*
 * Shows and edits the signed-in user's profile, talking to the server over HTTPS GET with
 * credentials kept in SharedPreferences. onCreate fills three spinners, then starts a worker
 * thread: run calls doGet and posts to handler, which fills the form through parseJSON or, on
 * failure, opens InfoLaborActivity. The update button checks the input, copies it into the shared
 * String fields, and runs an AsyncTask whose background doRegist sends those fields together with
 * the stored credentials. After a successful update the stored email and password hash are
 * replaced and the user is sent to InfoLaborActivity.
 */
package net.bralenex.namaeLabor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.HttpClientUtils;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.myoji_yurai.util.string.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Runnable so the activity itself is the body of the fetch thread started in onCreate.
 */
public class UserMyPageActivity extends TemplateActivity implements Runnable{

	private ProgressDialog progressDialog;

	/**
	 * Written by the worker thread in run and read by handler only after the message that follows
	 * the write; null or "fail" means the fetch failed.
	 */
	String jsonResult;

	/**
	 * Filled from the form by updateListener on the UI thread and read later by doRegist on a
	 * background thread, so they must be set before the task runs.
	 */
	String email = "";
	String nickname = "";
	String password = "";
	String age = "";
	String sex = "";
	String job = "";
	String babyAge = "";
	String userId = "";

	Bitmap bitmap = null;

	/**
	 * The index is the age decade: position 3 is "30代" and is sent as age "30".
	 */
	private String[] ageStrings = { "~9歳", "10代", "20代", "30代", "40代", "50代", "60代",
		"70代", "80代", "90代~"
	};

	/**
	 * Positions 0 to 10 map to job codes 1 to 11 and the last position, 11, maps to code 99.
	 */
	private String[] jobStrings = {
			"会社役員・団体役員", "会社員・団体職員", "自営業", "専門職", "教職員", "派遣社員",
			"アルバイト・パート", "大学・大学院生", "小・中・高校生", "主婦・主夫", "無職", "その他"
		};

	/**
	 * The selected position itself is sent as babyAge and is read back as a position, so the order
	 * here must match the server's codes.
	 */
	private String[] babyAgeStrings = {
			"妊娠していない", "妊娠1ヶ月", "妊娠2ヶ月", "妊娠3ヶ月", "妊娠4ヶ月",
			"妊娠5ヶ月", "妊娠6ヶ月", "妊娠7ヶ月", "妊娠8ヶ月", "妊娠9ヶ月", "妊娠10ヶ月",
			"0ヶ月", "1ヶ月", "2ヶ月", "3ヶ月", "4ヶ月", "5ヶ月", "6ヶ月",
			"7ヶ月〜11ヶ月", "1歳", "2歳", "3歳〜"
	};

	/**
	 * Created in a field initializer, so handleMessage runs on the thread that constructed the
	 * activity and may touch views.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// 通信中に画面が閉じられた場合は何も表示しない
			if (isDestroyed()) {
				return;
			}
			// An empty, null or "fail" result falls to the else branch and leaves this screen for
			// InfoLaborActivity.
			if(jsonResult != null && jsonResult.length()!=0 && !jsonResult.equals("fail"))
			{
				// Any key after the first one missing from the JSON is absent from this map.
				Map<String, String> parsedJSON = parseJSON(jsonResult);
				EditText emailText = (EditText) findViewById(R.id.emailText);
        		emailText.setText(parsedJSON.get("email") );
				EditText nicknameText = (EditText) findViewById(R.id.nicknameText);
        		nicknameText.setText(parsedJSON.get("nickname") );
        		Spinner ageSpinner = (Spinner) findViewById(R.id.age_spinner);
	            int age = Integer.parseInt(parsedJSON.get("age"));
	            // Integer division picks the decade bucket, e.g. age 47 gives 4, which is "40代";
	            // ages of 90 and above need to arrive as 90 to stay inside the 10 entries.
	            int age_pos = age / 10;
	            ageSpinner.setSelection(age_pos);
	            // 性別
	            if( parsedJSON.get("sex").equals("0") )
	            {
	            	RadioButton sex = (RadioButton)findViewById(R.id.radio0);
	                sex.setChecked(true);
	            }
	            else{
	            	RadioButton sex = (RadioButton)findViewById(R.id.radio1);
	                sex.setChecked(true);
	            }
	            // 職業
	            Spinner job = (Spinner) findViewById(R.id.job_spinner);
	            // Codes are 1-based while spinner positions are 0-based; code "99" becomes 98 here
	            // and is redirected to position 11, "その他".
	            int job_pos = Integer.parseInt(parsedJSON.get("job")) - 1;
	            if(job_pos==98)
	            {
	            	job_pos = 11;
	            }
	            job.setSelection(job_pos);
	            // 現在の赤ちゃんの年齢(予定日)
	            Spinner baby_age = (Spinner) findViewById(R.id.baby_age_spinner);
	            // babyAge is used as the spinner position unchanged, e.g. "11" selects "0ヶ月".
	            int baby_age_pos = Integer.parseInt(parsedJSON.get("babyAge"));
	            baby_age.setSelection(baby_age_pos);
	            userId = parsedJSON.get("userId");
			}
        	else
        	{
        		// Reached when the fetch failed or returned "fail", including when no credentials
        		// are stored.
        		Intent intent = new Intent(UserMyPageActivity.this, InfoLaborActivity.class);
        		startActivity(intent);
        	}

			// Dismisses the loading dialog created in onCreate; this runs on both the success and
			// failure paths.
			progressDialog.dismiss();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_mypage);

		Spinner ageSpinner = (Spinner) findViewById(R.id.age_spinner);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ageStrings);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ageSpinner.setAdapter(adapter);

		Spinner job = (Spinner) findViewById(R.id.job_spinner);
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, jobStrings);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		job.setAdapter(adapter2);

		Spinner babyAge = (Spinner) findViewById(R.id.baby_age_spinner);
		ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, babyAgeStrings);
		adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		babyAge.setAdapter(adapter3);

		// Only a fresh start fetches the profile; a recreated activity keeps the views' saved
		// state instead of refetching.
		if(savedInstanceState == null || savedInstanceState.isEmpty())
        {
            // プログレスダイアログを表示し通信を開始する
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
            new Thread(this).start();
        }
        else
        {
        	// No thread is started in this branch, so handler is not called and no progress dialog
        	// is created here.
        	jsonResult = "";
        }

		// ユーザー情報更新ボタン
		final Button updateButton = (Button) findViewById(R.id.updateButton);
		updateButton.setOnClickListener(updateListener);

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
	public void onDestroy() {
		// 通信中に閉じられた場合はプログレスダイアログも閉じる
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	// ダイアログ作成時
	@Override
	protected Dialog onCreateDialog(final int id) {
		// Id 0 is the "saving" dialog used by the update task through showDialog(0) and
		// dismissDialog(0); other ids fall back to the superclass.
		Dialog dialog = super.onCreateDialog(id);
		if (id == 0) {
			// プログレス・ダイアログの設定
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle("通信中");
			progressDialog.setMessage("データ保存中・・・");
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog = progressDialog;
		}
		return dialog;
	}

	// 別スレッドの定義
	@Override
	public void run() {
		// 保存済みのメールアドレスとパスワードをもとに、マイページのデータを取得する。
		jsonResult = doGet();
		// The message is sent after jsonResult is assigned, so handler sees the finished result;
		// the message content itself is ignored.
		handler.sendEmptyMessage(0);
	}

	public String doGet() {
		String serverUrl = getText(R.string.https).toString()
				+ getText(R.string.serverUrl).toString();
		String serverMethod = "/mapp/userMyPageJSON.htm?";
		String url = serverUrl + serverMethod;
		String result = null;

		CloseableHttpClient httpClient = null;
		try {
			List<NameValuePair> urlParams = new ArrayList<NameValuePair>();
			// Both values default to "" when nothing has been saved, and the request is still sent
			// with empty parameters.
			SharedPreferences sharedPreferences =getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
	        String email = sharedPreferences.getString(getText(R.string.email).toString(), "");
	        String hashedPassword = sharedPreferences.getString(getText(R.string.hashedPassword).toString(), "");
			urlParams.add(new BasicNameValuePair("email",email));
			urlParams.add(new BasicNameValuePair("hashedPassword",hashedPassword));

			String format = "UTF-8";
			// URL-encodes the pairs as UTF-8 into "email=...&hashedPassword=..." and appends them
			// after the "?" ending serverMethod.
			String  param = URLEncodedUtils.format(urlParams, format);

			HttpGet httpGet = new HttpGet(url+param);
			httpGet.setHeader("ClientName", "myojiAndroid");
			httpClient = HttpClients.createDefault();

			HttpResponse response = httpClient.execute(httpGet);

			int status = response.getStatusLine().getStatusCode();
			// A non-200 status is routed into the catch blocks by throwing, so every failure ends
			// with result still null.
			if ( status != HttpStatus.SC_OK) {
			    throw new Exception("");
			} else {
			    result = EntityUtils.toString(response.getEntity(), "UTF-8");
			}

		} catch (java.io.IOException e) {
		} catch (Exception e) {
		} finally {
			// Runs on every path; closeQuietly ignores a null client, which happens when
			// createDefault was not reached.
			HttpClientUtils.closeQuietly(httpClient);
		}

		// Returns the raw body on HTTP 200, otherwise null.
		return result;

	}

	public Map<String, String> parseJSON(String json)
    {
    	// Values are stored as strings via toString, so numeric JSON fields such as AGE come back
    	// as "35" and are parsed by the caller.
    	Map<String, String> return_map = new HashMap<String, String>();
    	JSONObject jsonObject;
    	try {
			// A parse error or a missing key throws JSONException, which stops filling the map and
			// returns what was added so far.
			jsonObject = new JSONObject(json);
			return_map.put("email", jsonObject.get("EMAIL").toString());
			return_map.put("nickname", jsonObject.get("NICKNAME").toString());
			return_map.put("age", jsonObject.get("AGE").toString());
			return_map.put("sex", jsonObject.get("SEX").toString());
			return_map.put("job", jsonObject.get("JOB").toString());
			return_map.put("babyAge", jsonObject.get("BABYAGE").toString());
			return_map.put("userId", jsonObject.get("USERID").toString());
		} catch (JSONException e) {
		}
    	return return_map;
    }

    /**
     * Checks run in this order: the two password fields must match, then the email must contain
     * "@"; only then is the server contacted.
     */
    View.OnClickListener updateListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			EditText emailText = (EditText) findViewById(R.id.emailText);
        	email = emailText.getText().toString();
        	EditText passwordText = (EditText) findViewById(R.id.passwordText);
        	password = passwordText.getText().toString();
        	EditText passwordConfirmText = (EditText) findViewById(R.id.passwordConfirmText);
        	String passwordConfirm = passwordConfirmText.getText().toString();
        	EditText nicknameText = (EditText) findViewById(R.id.nicknameText);
        	nickname = nicknameText.getText().toString();
        	// 年齢
            Spinner ageSpinner = (Spinner) findViewById(R.id.age_spinner);
            int age_pos = ageSpinner.getSelectedItemPosition();
            // Sends the decade's lower bound, e.g. position 2 becomes "20".
            age = Integer.toString(age_pos * 10);
            // 性別
            RadioGroup sexGroup = (RadioGroup) findViewById(R.id.sexRadioGroup);
            int index = sexGroup.getCheckedRadioButtonId();
            if( index == R.id.radio0 )
            {
            	sex = "0";
            }
            else{
            	sex = "1";
            }
            // 職業
            Spinner jobSpinner = (Spinner) findViewById(R.id.job_spinner);
            // Turns the position into a job code, mirroring handler: position 4 gives 5 and
            // position 11 gives 12, which is replaced by 99.
            int job_pos = jobSpinner.getSelectedItemPosition() + 1;
            if(job_pos == 12)
            {
            	job_pos = 99;
            }
            // Zero-pads to two digits, so 5 is sent as "05" and 99 as "99".
            job = String.format("%1$02d", job_pos);
            // 現在の赤ちゃんの年齢(予定日)
            Spinner baby_age = (Spinner) findViewById(R.id.baby_age_spinner);
            int baby_age_pos = baby_age.getSelectedItemPosition();
            babyAge = Integer.toString(baby_age_pos);
        	// Two empty fields also match, which submits the update with an empty hashedPassword.
        	if(password.equals(passwordConfirm))
        	{
        		// Only the presence of "@" is checked; "a@" passes.
        		if(email.indexOf("@") != -1)
        		{
        			// executeOnExecutor with THREAD_POOL_EXECUTOR lets this task run alongside
        			// other AsyncTasks instead of waiting in the serial queue.
        			new AsyncTask<Void, Void, Void>() {
        				String result = "";
        				@Override
        				protected void onPreExecute() {
        					showDialog(0);
        				}
        				@Override
        				protected Void doInBackground(Void... params) {
        					try {
        						// An exception leaves result as "", which onPostExecute treats as
        						// a failure.
        						result = doRegist();
        					} catch (Exception e) {
        					}

        					return null;
        				}
        				@Override
        				protected void onPostExecute(Void result_void) {
        					// null comes from doRegist on any HTTP or network error; "fail" is the
        					// server's own failure reply.
        					if(result == null || result.length()==0 || result.equals("fail"))
        					{
        						new AlertDialog.Builder(UserMyPageActivity.this)
                                .setTitle("お知らせ")
                                .setMessage("登録できませんでした。再度お試しください。")
                                .setNeutralButton("OK", null)
                                .show();
        					}
        					else if(result.equals("mailaddress-error"))
        					{
        						// The "mailaddress-error" reply means the new address is already
        						// registered; any other non-empty reply counts as success.
        						new AlertDialog.Builder(UserMyPageActivity.this)
                                .setTitle("お知らせ")
                                .setMessage("このメールアドレスはすでに登録されています。別のアドレスを入力してください。")
                                .setNeutralButton("OK", null)
                                .show();
        					}
        					else{
        						// Stored credentials are replaced only after the server accepted
        						// the update, so doRegist still read the old email and hash as
        						// originEmail and originHashedPassword.
        						SharedPreferences sharedPreferences = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString(getText(R.string.email).toString(), email);
                                // An empty password keeps the previously stored hash; if hashing
                                // throws, the old hash is also kept.
                                if(password.length()!=0)
                                {
                                	try {
										String hashedPassword = StringUtil.encryptionPassword(password);
										editor.putString(getText(R.string.hashedPassword).toString(), hashedPassword);
									} catch (NoSuchAlgorithmException e) {
										e.printStackTrace();
									}
                                }
                                // commit writes synchronously so later requests read the new
                                // credentials.
                                editor.commit();
                                CompletedListener listener = new CompletedListener();
                                new AlertDialog.Builder(UserMyPageActivity.this)
                                .setTitle("更新完了")
                                .setMessage("ユーザー情報の更新が完了しました。")
                                .setNeutralButton("OK", listener)
                                .show();

        					}
        					try {
        						// The saving dialog may already be gone, for example after the
        						// activity was recreated, so the failure is ignored.
        						dismissDialog(0);
        					} catch (Exception e) {
        						// ダイアログが表示されていない時のエラーは無視する
        					}
        				}
        			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        		}
        		else
        		{
        			new AlertDialog.Builder(UserMyPageActivity.this)
                    .setTitle("お知らせ")
                    .setMessage("メールアドレスが正しくありません。再度ご確認ください。")
                    .setNeutralButton("OK", null)
                    .show();
        		}
        	}
        	else
        	{
        		new AlertDialog.Builder(UserMyPageActivity.this)
                .setTitle("お知らせ")
                .setMessage("パスワードとパスワード(再入力)には同じ文字を入力してください。")
                .setNeutralButton("OK", null)
                .show();
        	}
		}
	};

	/**
	 * Opens InfoLaborActivity when the neutral "OK" of the completion dialog is pressed; other
	 * buttons do nothing.
	 */
	public class CompletedListener implements DialogInterface.OnClickListener{
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	        switch(which){
	        case DialogInterface.BUTTON_NEUTRAL:
	     		Intent intent = new Intent(UserMyPageActivity.this, InfoLaborActivity.class);
                startActivity(intent);
	            break;
	        }
	    }
	}

	/**
	 * Runs off the UI thread and reads the fields set by updateListener; returns the response body
	 * on HTTP 200, otherwise null.
	 */
	public String doRegist() {
    	String serverUrl = getText(R.string.https).toString()
				+ getText(R.string.serverUrl).toString();
		String serverMethod = "/mapp/userMyPage.htm?";
		String url = serverUrl + serverMethod;
		String result = null;

		CloseableHttpClient httpClient = null;
		try {
			httpClient = HttpClients.createDefault();

			String hashedPassword = "";
			// An empty password sends hashedPassword as "", and so does a hashing failure.
			if(password.length()!=0)
            {
				try {
					hashedPassword = StringUtil.encryptionPassword(password);
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
            }
			// The new profile values come first, followed by the stored credentials as originEmail
			// and originHashedPassword.
			List<NameValuePair> urlParams = new ArrayList<NameValuePair>();
			urlParams.add(new BasicNameValuePair("email",email));
			urlParams.add(new BasicNameValuePair("nickname",nickname));
			urlParams.add(new BasicNameValuePair("hashedPassword",hashedPassword));
			urlParams.add(new BasicNameValuePair("age",age));
			urlParams.add(new BasicNameValuePair("sex",sex));
			urlParams.add(new BasicNameValuePair("job",job));
			urlParams.add(new BasicNameValuePair("babyAge",babyAge));
			// set the parameters
			SharedPreferences sharedPreferences =getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
	        // These are still the values from before this update, because onPostExecute replaces
	        // them only after success.
	        String originEmail = sharedPreferences.getString(getText(R.string.email).toString(), "");
	        String originHashedPassword = sharedPreferences.getString(getText(R.string.hashedPassword).toString(), "");
			urlParams.add(new BasicNameValuePair("originEmail",originEmail));
			urlParams.add(new BasicNameValuePair("originHashedPassword",originHashedPassword));

			String format = "UTF-8";
			String  param = URLEncodedUtils.format(urlParams, format);

			// All values, including both password hashes, go in the query string of a GET request.
			HttpGet httpGet = new HttpGet(url+param);
			httpGet.setHeader("ClientName", "myojiAndroid");

			HttpResponse response = httpClient.execute(httpGet);

			int status = response.getStatusLine().getStatusCode();
			// As in doGet, a non-200 status is turned into an exception so result stays null.
			if ( status != HttpStatus.SC_OK) {
			    throw new Exception("");
			} else {
			    result = EntityUtils.toString(response.getEntity(), "UTF-8");
			}

		} catch (java.io.IOException e) {
		} catch (Exception e) {
		} finally {
			HttpClientUtils.closeQuietly(httpClient);
		}

		// null on any failure; onPostExecute maps null, "" and "fail" to the same retry message.
		return result;
    }

}
