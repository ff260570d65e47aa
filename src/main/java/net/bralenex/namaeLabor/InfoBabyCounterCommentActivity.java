/*
 * Shows the pregnancy-week messages for a due date passed in as the "birthday" intent extra, which
 * holds epoch milliseconds as a string. onCreate reads the extra, then calcBabyCounter turns the
 * days left into a week number from 0 to 39 and looks that week up with SqliteData.counterMessage.
 * It fills the baby and mother text views, or shows a dialog that leads to NamaeMemoActivity when
 * no row exists. The ad view from the layout is swapped for one built in code, and the pause,
 * resume and destroy callbacks are forwarded to it. doUserPage and the id 0 progress dialog
 * support a blocking fetch of the user's page.
 */
package net.bralenex.namaeLabor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.HttpClientUtils;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InfoBabyCounterCommentActivity extends TemplateActivity {
	String birthday;
    private ProgressDialog progressDialog;
    Map userMap = new HashMap();
    private AdView adView;
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_baby_counter_comment);
        
		// A non-empty saved state means the activity is being recreated, so it opens
		// InfoBabyCounterActivity and skips the extras; birthday then stays null and
		// calcBabyCounter changes nothing.
		if(savedInstanceState != null && !savedInstanceState.isEmpty()){
			Intent next = new Intent(this, InfoBabyCounterActivity.class);
			startActivity(next);
		}else if(getIntent().getExtras() != null){
			if(getIntent().getExtras().getString("birthday") != null){
				birthday = getIntent().getExtras().getString("birthday");
			}
		}

		
		// Runs before the ad setup; its boolean result is ignored.
		calcBabyCounter();
		
		// 広告の表示
		adView = (AdView)findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		//新しく生成する前に、画面から削除 
		ViewGroup parent = (ViewGroup)adView.getParent();
		// The layout's AdView is detached so that a replacement can get the unit id and the size
		// from getAdSize. It is added back to the same parent afterwards.
		parent.removeView(adView);

		adView = new AdView( this ); 
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		AdSize adSize = getAdSize();
		adView.setAdSize(adSize);
		
		parent.addView(adView);
		adView.loadAd(adRequest);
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
	 * 赤ちゃんカウンターの情報入手・表示    
	 */
	private boolean calcBabyCounter(){
		// Null, empty or the literal text "null" skips the whole calculation and leaves the layout
		// as inflated. Any other value must parse as a long, or parseLong throws.
		if(birthday != null && birthday.length() != 0 && !birthday.equals("null")){
			// 出産予定日
			Calendar calBirth = new GregorianCalendar();
			calBirth.setTimeInMillis(Long.parseLong(birthday));
			// 今日の日付
			Calendar calToday = Calendar.getInstance();
			// Today is cut to midnight so the difference is counted from the start of the day. The
			// due date keeps whatever time of day it was stored with.
			calToday.set(Calendar.HOUR_OF_DAY, 0);//時
			calToday.set(Calendar.MINUTE, 0);//分
			calToday.set(Calendar.SECOND, 0);//秒
			calToday.set(Calendar.MILLISECOND, 0);//ミリ秒
			int week;
			if(calToday.before(calBirth)){
				// There are 86400000 ms in a day and integer division drops the remainder. For
				// example, a due date 70 days away gives diff 70, weekNum 10 and week 29, while
				// 69.5 days gives 69, 9 and week 30. A due date more than 39 weeks away makes week
				// negative.
				int diff = (int)((calBirth.getTimeInMillis() - calToday.getTimeInMillis()) / 86400000l);
				// 残り週数
				int weekNum = diff / 7;
				
				week = (39 - weekNum);
			} else {
				// On or after the due date the week is pinned at the last one, 39.
				week = 39;
			}
			SqliteData sqliteData = SqliteData.getInstance(this, getResources().getAssets());
			Map counterMessage = sqliteData.counterMessage(week);
			// No row for the computed week (for example, a negative week) shows this dialog. Its
			// OK button goes through NamaeMemoListener to the memo screen.
			if(counterMessage == null || counterMessage.size() == 0){
				new AlertDialog.Builder(this)
				.setTitle("赤ちゃんの予定日")
				.setMessage("赤ちゃんの予定日が先の日付すぎるため表示されません。妊娠4週目以降で表示されるようになります。「赤ちゃんメモ」で登録されている予定日をご確認ください。")
				.setPositiveButton("OK", new NamaeMemoListener())
				.show();
			} else {
				// Each of the four keys must be present in the returned map, since toString on a
				// missing value throws.
				String babyState = counterMessage.get("babyState").toString();
				String mamaState = counterMessage.get("mamaState").toString();
				String babyComment = counterMessage.get("babyComment").toString();
				String mamaComment = counterMessage.get("mamaComment").toString();

				((TextView) findViewById(R.id.babyTextView)).setText(babyState);
				((TextView) findViewById(R.id.mamaTextView)).setText(mamaState);
				// An empty comment hides both the comment and its title, so no heading appears
				// without text under it.
				if(babyComment == null || babyComment.length() == 0){
					((TextView) findViewById(R.id.babyCommentTextView)).setVisibility( View.GONE );
					((TextView) findViewById(R.id.babyCommentTitleTextView)).setVisibility( View.GONE );
				}else{
					((TextView) findViewById(R.id.babyCommentTextView)).setText(babyComment);
				}
				if(mamaComment == null || mamaComment.length() == 0){
					((TextView) findViewById(R.id.mamaCommentTextView)).setVisibility( View.GONE );
					((TextView) findViewById(R.id.mamaCommentTitleTextView)).setVisibility( View.GONE );
				}else{
					((TextView) findViewById(R.id.mamaCommentTextView)).setText(mamaComment);
				}
			}
		}
		return true;
	}
	/**
	 * ユーザーページから必要情報を取得
	 */
	public String doUserPage( ){
		String json = null;
		// The base URL comes from two string resources; the encoded query is appended after the
		// trailing "?".
		final String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/userMyPageJSON.htm?";
		CloseableHttpClient client = null;
		try{
	 		List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();

	 		SharedPreferences prefs = getSharedPreferences( getText( R.string.prefs_name ).toString(), Context.MODE_PRIVATE );
			// Credentials are read from the app's private preferences. A missing entry is sent as
			// an empty string.
			pairs.add( new BasicNameValuePair( "email", prefs.getString( getText( R.string.email ).toString(), "" ) ) );
			pairs.add( new BasicNameValuePair( "hashedPassword", prefs.getString( getText( R.string.hashedPassword ).toString(), "" ) ) );

			String qStr = URLEncodedUtils.format(pairs, "UTF-8");

			HttpGet methodGet = new HttpGet(url+qStr);
			methodGet.setHeader("ClientName", "myojiAndroid");
		    // client.execute blocks until the server answers, and Android rejects network calls on
		    // the main thread, so callers must run this on a background thread.
		    client = HttpClients.createDefault();
			HttpResponse response = client.execute(methodGet);
		   	if( response.getStatusLine().getStatusCode() == HttpStatus.SC_OK ){
		     	json = EntityUtils.toString( response.getEntity(), "UTF-8" );
		   	} else {
		   		// Any status other than 200 is routed into the catch, so every failure, network or
		   		// HTTP, returns null.
		   		throw new Exception( "" );
		   	}
		} catch( Exception e ){
		    json = null;
		} finally {
		    // The client is closed on every path, including when creation failed and it is still
		    // null.
		    HttpClientUtils.closeQuietly(client);
		}
		return json;
	}
	@Override
	protected Dialog onCreateDialog( int id ){
		Dialog dialog = super.onCreateDialog(id);
		// Only id 0 builds a dialog, a spinner titled as communicating; any other id returns what
		// the superclass gives.
		switch( id ){
		case 0:
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle("通信中");
			progressDialog.setMessage("データ取得中・・・");
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

			dialog = progressDialog;
			break;
		}
		return dialog;
	}
	/**
	 * Handles the OK button of the no-message dialog by opening NamaeMemoActivity, where the due
	 * date is kept.
	 */
	public class NamaeMemoListener implements DialogInterface.OnClickListener{
    	@Override
      	public void onClick(DialogInterface dialog, int which) {
            // OKの場合の処理をする
        	if(which == DialogInterface.BUTTON_POSITIVE){
        		Intent next = new Intent(InfoBabyCounterCommentActivity.this, NamaeMemoActivity.class);
        		startActivity(next);
        	}
        }
    }
	  @Override
	  public void onPause() {
	    // The ad is paused before the superclass call and resumed after it, so it stops showing
	    // while the screen is hidden.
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
	    adView.destroy();
	    super.onDestroy();
	  }
}
