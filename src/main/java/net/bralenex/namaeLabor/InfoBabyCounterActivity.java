/*
 * Shows a pregnancy countdown for up to five registered due dates, one per page. onCreate shows a
 * progress dialog and starts a worker thread; run() fetches the user's JSON over HTTP with the
 * stored email and hashed password, parses it into userMap and then messages the handler. The
 * handler closes the dialog, reports a failed fetch or the absence of any due date, or picks the
 * first filled slot as page and calls calcBabyCounter. calcBabyCounter combines the due date,
 * today's date, the stored name and rows from SqliteData to fill the text views. The previous and
 * next buttons cycle page through 1 to 5 and recompute, so page and userMap are state shared by
 * the handler and all listeners.
 */
package net.bralenex.namaeLabor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.HttpClientUtils;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 赤ちゃんカウンター画面のアクティビティクラス。
 *
 */
public class InfoBabyCounterActivity extends TemplateActivity implements Runnable {
	
	// 表示しているページ
	int page = 1;
	
	// 登録されたユーザ情報
	Map userMap = new HashMap();
	
	// プログレスダイアログ
	private ProgressDialog progressDialog;
	
	// 通信終了ハンドラ
	private Handler handler = new Handler() {
		// The Handler is created in a field initializer while the activity is constructed, so this
		// runs on that thread and may touch views; run() assigns userMap before sending the
		// message, so the result is already stored here.
		public void handleMessage(Message msg) {
			
			// 通信中に画面が閉じられた場合は何も表示しない
			if (isDestroyed()) {
				// onDestroy has already dismissed the progress dialog, and showing an alert on a
				// destroyed activity would fail, so the result is dropped.
				return;
			}
			
			// プログレスダイアログを閉じる
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			
			// A null map means the HTTP call or the JSON parse failed; replacing it with an empty
			// map keeps later userMap.get calls from the button listeners from throwing.
			if (userMap == null) {
				// 通信に失敗した、または応答を解析できなかった場合
				userMap = new HashMap();
				new AlertDialog.Builder(InfoBabyCounterActivity.this).setTitle("お知らせ")
				.setMessage("データを取得できませんでした。再度お試しください。")
				.setNeutralButton("OK", null).show();
			}
			else if (userMap.isEmpty()) {
				// 赤ちゃんの予定日が登録されていない場合
				new AlertDialog.Builder(InfoBabyCounterActivity.this).setTitle("赤ちゃんの予定日が登録されていません")
				.setMessage("「赤ちゃんメモ」で予定日を登録してから、再度ご利用ください。")
				.setPositiveButton("登録する", new NamaeMemoListener()).show();
			}
			else if ((userMap.get("birthday1") == null || userMap.get("birthday1").toString().length() == 0 || userMap.get("birthday1").toString().equals("null"))
				  && (userMap.get("birthday2") == null || userMap.get("birthday2").toString().length() == 0 || userMap.get("birthday2").toString().equals("null"))
				  && (userMap.get("birthday3") == null || userMap.get("birthday3").toString().length() == 0 || userMap.get("birthday3").toString().equals("null"))
				  && (userMap.get("birthday4") == null || userMap.get("birthday4").toString().length() == 0 || userMap.get("birthday4").toString().equals("null"))
				  && (userMap.get("birthday5") == null || userMap.get("birthday5").toString().length() == 0 || userMap.get("birthday5").toString().equals("null"))) {
				// 赤ちゃんの予定日が登録されていない場合
				new AlertDialog.Builder(InfoBabyCounterActivity.this).setTitle("赤ちゃんの予定日が登録されていません")
				.setMessage("「赤ちゃんメモ」で予定日を登録してから、再度ご利用ください。")
				.setPositiveButton("登録する", new NamaeMemoListener()).show();
			}
			else {
				// 表示するページを設定
				if (userMap.get("birthday1") != null && userMap.get("birthday1").toString().length() != 0 && !userMap.get("birthday1").toString().equals("null")) {
					// Picks the first slot whose date is not blank and not the text "null"; one
					// branch always matches because the condition above already excluded the case
					// where all five are blank.
					page = 1;
				}
				else if (userMap.get("birthday2") != null && userMap.get("birthday2").toString().length() != 0 && !userMap.get("birthday2").toString().equals("null")) {
					page = 2;
				}
				else if (userMap.get("birthday3") != null && userMap.get("birthday3").toString().length() != 0 && !userMap.get("birthday3").toString().equals("null")) {
					page = 3;
				}
				else if (userMap.get("birthday4") != null && userMap.get("birthday4").toString().length() != 0 && !userMap.get("birthday4").toString().equals("null")) {
					page = 4;
				}
				else if (userMap.get("birthday5") != null && userMap.get("birthday5").toString().length() != 0 && !userMap.get("birthday5").toString().equals("null")) {
					page = 5;
				}
				
				calcBabyCounter();
			}
		};
	};

	/**
	 * Wires the buttons, swaps in an ad view, and shows the progress dialog before the worker
	 * thread starts, so the handler's result cannot arrive before the dialog exists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_baby_counter);
		
		Button previousButton = (Button)findViewById(R.id.previousButton);
		previousButton.setOnClickListener(previousListener);
		Button nextButton = (Button)findViewById(R.id.nextButton);
		nextButton.setOnClickListener(nextListener);
		Button babyCounterCommentButton = (Button)findViewById(R.id.babyCounterCommentButton);
		babyCounterCommentButton.setOnClickListener(babyCounterCommentListener);
		Button midwifeButton = (Button)findViewById(R.id.midwifeButton);
		midwifeButton.setOnClickListener(midwifeListener);
		
		/** 広告表示処理. */
		adView = (AdView)findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		// The layout's AdView is only used to find its parent; a new AdView with its unit id and
		// size set in code is added to that parent, and addView without an index places it last
		// among the parent's children.
		ViewGroup contentView = (ViewGroup)adView.getParent();
		contentView.removeView(adView);
		adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		AdSize adSize = getAdSize();
		adView.setAdSize(adSize);
		contentView.addView(adView);
		adView.loadAd(adRequest);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("通信中");
		progressDialog.setMessage("データ取得中・・・");
		progressDialog.setIndeterminate(false);   
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();
		
		// 通信処理中スレッド
		new Thread(this).start();
	}

    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    }
    
    /**
	 * 処理中のスレッド処理.
	 */
	public void run() {
		
		// 登録されたユーザ情報JSON
		String userJson = doUserPage();
		// Runs on the worker thread, so the network request never blocks the UI; userMap becomes
		// null on any failure.
		userMap = parseUserJSON(userJson);
		
		handler.sendEmptyMessage(0);
	}
	
	/**
     * 赤ちゃんカウンターの値を計算して画面に設定する。
     */
	private boolean calcBabyCounter() {
		final String PREFS_NAME = getText(R.string.prefs_name).toString();
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// 名前
		String name = settings.getString("NAMAE" + page, "");
		// The suffix is added only when a name is stored for this page, so an unnamed slot shows
		// only the date line.
		if (name.length() != 0) {
			name += "ちゃん";
		}
		// If the current page's slot is blank nothing is recalculated, so the views keep whatever
		// the previously shown page put in them.
		if (userMap.get("birthday" + page) != null && userMap.get("birthday" + page).toString().length() != 0 && !userMap.get("birthday" + page).toString().equals("null")) {
			// 赤ちゃん予定日
			Calendar calMap = new GregorianCalendar();
			// The slot holds the due date as epoch milliseconds in string form.
			calMap.setTimeInMillis(Long.parseLong(userMap.get("birthday" + page).toString()));
			// Calendar.MONTH is zero-based, so a March due date gives 2 and is shown as 3.
			String calStr = "予定日" + calMap.get(Calendar.YEAR) + "/" + (calMap.get(Calendar.MONTH) + 1) + "/" + calMap.get(Calendar.DAY_OF_MONTH);
			TextView nameTextView = (TextView)findViewById(R.id.nameTextView);
			nameTextView.setText(name + "\n" + calStr);
			
			// Today is truncated to midnight so the difference below counts whole days; the due
			// date keeps its own time of day.
			Calendar calNow = Calendar.getInstance();
			calNow.set(Calendar.HOUR_OF_DAY, 0);
			calNow.set(Calendar.MINUTE, 0);
			calNow.set(Calendar.SECOND, 0);
			calNow.set(Calendar.MILLISECOND, 0);
			
			// 予定日当日・出産後は39週として扱う
			int dayTime = 39;
			int day = 0;
			// When the due date is today or already past, day stays 0 and dayTime stays 39.
			if (calNow.before(calMap)) {
				// Integer division drops partial days; dayTime then loses one week per full 7
				// days, e.g. 10 days left gives day 10 and dayTime 39 - 1 = 38, 3 days left gives
				// 39.
				day = (int)((calMap.getTimeInMillis() - calNow.getTimeInMillis()) / (24 * 60 * 60 * 1000));
				dayTime = 39 - day / 7;
			}
			
			TextView dayTextView = (TextView)findViewById(R.id.dayTextView);
			dayTextView.setText("あと" + day + "日");
			
			// デバイスに温存されているデータベースを取得する
			SqliteData sqliteData = SqliteData.getInstance(this, getResources().getAssets());
			
			// データベースから赤ちゃんの大きさ等を取得する
			Map dbMap = sqliteData.counterMessage(dayTime);
			// A null or empty row for this dayTime means no table entry matches, which leads to
			// the alert below instead of filling the views.
			if (dbMap != null && dbMap.size() != 0) {
				String division = dbMap.get("division").toString();
				String babyState = dbMap.get("babyState").toString();
				String mamaState = dbMap.get("mamaState").toString();
				TextView divisionTextView = (TextView)findViewById(R.id.divisionTextView);
				divisionTextView.setText(division);
				TextView babyTextView = (TextView)findViewById(R.id.babyTextView);
				babyTextView.setText(babyState);
				TextView mamaTextView = (TextView)findViewById(R.id.mamaTextView);
				mamaTextView.setText(mamaState);
				
				if (calNow.before(calMap)) {
					String monthStr = dbMap.get("month").toString();
					String weekStr = dbMap.get("monthWeek").toString();
					TextView monthTextView = (TextView)findViewById(R.id.monthTextView);
					monthTextView.setText(monthStr + "ヶ月");
					TextView weekDayTextView = (TextView)findViewById(R.id.weekDayTextView);
					// The day within the week counts down from the remainder, e.g. day 10 gives 10
					// % 7 = 3 and 6 - 3 = 3, while day 7 gives 6.
					weekDayTextView.setText(weekStr + "週" + (6 - (day % 7)) + "日目です");
				}
				else {
					// 出産日からの日数
					int theDay = (int)((calNow.getTimeInMillis() - calMap.getTimeInMillis()) / (24 * 60 * 60 * 1000));
					// 出産日から何ヶ月か
					int theMonth = (int)Math.ceil(theDay / 28.0) + 10;
					// 出産日から何週か
					int theMonthWeek;
					// On the due date itself theDay is 0, which gives month 10 from the ceil
					// formula above and is shown as week 4.
					if (theDay == 0) {
						theMonthWeek = 4;
					}
					else {
						// Weeks cycle 1 to 4 after the due date: theDay 1 to 6 gives 1, 7 gives 2,
						// and 28 gives 28 / 7 = 4, 4 % 4 = 0, so week 1 again; theDay 29 gives
						// month ceil(29 / 28) + 10 = 12.
						theMonthWeek = (theDay / 7) % 4 + 1;
					}
					String monthStr = Integer.toString(theMonth);
					String weekStr = Integer.toString(theMonthWeek);
					TextView monthTextView = (TextView)findViewById(R.id.monthTextView);
					monthTextView.setText(monthStr + "ヶ月");
					TextView weekDayTextView = (TextView)findViewById(R.id.weekDayTextView);
					// The day number wraps with the week: theDay 0 gives 6, 1 gives 0 and 7 gives
					// 6.
					weekDayTextView.setText(weekStr + "週" + ((theDay + 6) % 7) + "日目です");
				}
			}
			else {
				// The OK button uses NamaeMemoListener, so confirming this message opens the memo
				// screen where due dates are entered.
				new AlertDialog.Builder(this).setTitle("赤ちゃんの予定日")
				.setMessage("赤ちゃんの予定日が先の日付すぎるため表示されません。妊婦4週目以降で表示されるようになります。「赤ちゃんメモ」で登録されている予定日をご確認ください。")
				.setPositiveButton("OK", new NamaeMemoListener()).show();
			}
		}
		// Every path returns true, and the callers in this class ignore the result.
		return true;
	}
	
	/**
	 * ユーザ情報ページ処理(JSONデータ).
	 * 
	 * @return
	 */
	public String doUserPage() {
		// The path ends in "?", so the encoded parameters are appended directly as the query
		// string.
		String url = getText(R.string.https).toString()
				+ getText(R.string.serverUrl).toString()
				+ "/mapp/userMyPageJSON.htm?";
		HttpClient httpClient = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			final String PREFS_NAME = getText(R.string.prefs_name).toString();
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

			// Missing credentials become empty strings, so the request is still sent and its
			// outcome is left to the server response.
			params.add(new BasicNameValuePair("email", settings.getString(getText(R.string.email).toString(), "")));
			
			String hashedPassword = settings.getString(getText(R.string.hashedPassword).toString(), "");
			params.add(new BasicNameValuePair("hashedPassword", hashedPassword));
			String param = URLEncodedUtils.format(params, "UTF-8");
			
			HttpGet httpGet = new HttpGet(url + param);
    		httpGet.setHeader("ClientName", "myojiAndroid");
			httpClient = HttpClients.createDefault();
			HttpResponse response = httpClient.execute(httpGet);
			
			// 200以外の場合は通信失敗
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				// Thrown only to reach the empty catch below, which turns a non-200 status, an I/O
				// error or any other exception into a null return.
				throw new Exception("");
			}
			
	        HttpEntity resEntity = response.getEntity();  
	        // レスポンスをUTF-8で取得する
	        String resJson = EntityUtils.toString(resEntity, "UTF-8");
	        
	        // The body is fully read into a string before the finally block closes the client, so
	        // the returned text stays usable after the connection is gone.
	        return resJson;
		} catch (Exception e) {
		} finally {
			HttpClientUtils.closeQuietly(httpClient);
		}
		return null;
	}

	/**
	 * ユーザ情報をJSONから取得してMapへ.
	 * 
	 * @param json
	 * @return
	 */
	public Map<String, String> parseUserJSON(String json) {
		Map<String, String> resultMap = new HashMap<String, String>();
		// 通信失敗時はnullを返す
		if (json == null) {
			// Null input keeps the failure signal from doUserPage, which the handler checks first.
			return null;
		}
		try {
			// JSONObject.get throws when a key is absent, so a response lacking any of the eleven
			// keys is treated like a failed fetch; a JSON null value becomes the string "null",
			// which is why the birthday checks compare against that text.
			JSONObject jsonObj = new JSONObject(json);
			resultMap.put("email", jsonObj.get("EMAIL").toString());
			resultMap.put("nickname", jsonObj.get("NICKNAME").toString());
			resultMap.put("age", jsonObj.get("AGE").toString());
			resultMap.put("sex", jsonObj.get("SEX").toString());
			resultMap.put("job", jsonObj.get("JOB").toString());
			resultMap.put("userId", jsonObj.get("USERID").toString());
			resultMap.put("birthday1", jsonObj.get("BIRTHDAY1").toString());
			resultMap.put("birthday2", jsonObj.get("BIRTHDAY2").toString());
			resultMap.put("birthday3", jsonObj.get("BIRTHDAY3").toString());
			resultMap.put("birthday4", jsonObj.get("BIRTHDAY4").toString());
			resultMap.put("birthday5", jsonObj.get("BIRTHDAY5").toString());
		} catch (JSONException e) {
			// 解析できない応答も通信失敗と同じくnullを返す
			return null;
		}
		return resultMap;
	}
    
	@Override
	protected Dialog onCreateDialog(int id) {
		// For id 0 a fresh progress dialog replaces the field's value, so the handler and
		// onDestroy dismiss this one; other ids keep the superclass result.
		Dialog dialog = super.onCreateDialog(id);
		switch (id) {
		case 0:
			// プログレスダイアログ
			this.progressDialog = new ProgressDialog(InfoBabyCounterActivity.this);
			this.progressDialog.setTitle("通信中");
			this.progressDialog.setMessage("データ取得中・・・");
			this.progressDialog.setIndeterminate(false);   
			this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog = this.progressDialog;
			break;
		default:
			break;
		}
		return dialog;
	}
	
	
	/** 広告.
	 */
	private AdView adView;

	@Override
	public void onPause() {
	    // The ad view is paused before the superclass pause and resumed after the superclass
	    // resume, following the activity lifecycle.
	    adView.pause();
	    super.onPause();
	}

	@Override
	public void onResume() {
	    super.onResume();
	    adView.resume();
	}

	@Override
	public void onDestroy() {
		// 通信中に閉じられた場合はプログレスダイアログも閉じる
		if (progressDialog != null && progressDialog.isShowing()) {
			// Dismissing here keeps the dialog from outliving the activity's window; a late
			// handler message is then ignored by the isDestroyed check.
			progressDialog.dismiss();
		}
		adView.destroy();
	    super.onDestroy();
	}
    
    // アプリの評価ダイアログ表示
    public class EvalListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            // Only the positive button opens the store page for this package; other buttons do
            // nothing.
            if(which == AlertDialog.BUTTON_POSITIVE) {
            	Uri uri = Uri.parse("market://details?id=net.bralenex.namaeLabor");
            	Intent linkIntent = new Intent(Intent.ACTION_VIEW, uri);
            	startActivity(linkIntent);
            }
        };
    };
    
    // 名前メモ画面へ
    public class NamaeMemoListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            // Used by the missing-due-date alerts; only the positive button opens
            // NamaeMemoActivity.
            if(which == AlertDialog.BUTTON_POSITIVE) {
            	Intent intent = new Intent(InfoBabyCounterActivity.this, NamaeMemoActivity.class);
            	startActivity(intent);
    		}
        };	
    };
	
    View.OnClickListener previousListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		// Wraps from page 1 to 5 and recomputes; a blank target slot leaves the screen as it
    		// was.
    		if (page == 1) {
    			page = 5;
    		}
    		else {
    			page--;
    		}
    		calcBabyCounter();
    	}
    };
    
    View.OnClickListener nextListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		// Wraps from page 5 back to 1, mirroring previousListener.
    		if (page == 5) {
    			page = 1;
    		}
    		else {
    			page++;
    		}
    		calcBabyCounter();
    	}
    };
    
    View.OnClickListener babyCounterCommentListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		// Does nothing when the current slot is blank; otherwise the raw epoch-millisecond
    		// string is passed on unchanged as the birthday extra.
    		if (userMap.get("birthday" + page) != null && userMap.get("birthday" + page).toString().length() != 0 && !userMap.get("birthday" + page).toString().equals("null")) {
    			// 赤ちゃん予定日
    			String birthdayStr = userMap.get("birthday" + page).toString();
				Intent intent = new Intent(InfoBabyCounterActivity.this, InfoBabyCounterCommentActivity.class);
				intent.putExtra("birthday", birthdayStr);
				startActivity(intent);
    		}
    	}
    };
    
    View.OnClickListener midwifeListener = new View.OnClickListener() {
    	public void onClick(View v) {
			// 助産師へ相談という使い方画面へ遷移
			Intent intent = new Intent(InfoBabyCounterActivity.this, HowToUseActivity.class);
			// The name extra tells HowToUseActivity which entry to open.
			intent.putExtra("name", "faq6");
			startActivity(intent);
    	}
    };
    
}
