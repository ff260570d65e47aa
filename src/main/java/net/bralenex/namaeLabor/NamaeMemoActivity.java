/*
 * Shows the name memos saved on the server for one of five baby slots, lets the user open, mark or
 * delete a memo, and uploads a profile image and birthday for that slot. Choosing a slot (start
 * dialog, previous or next button, or after a decision or deletion) shows a progress dialog and
 * starts a thread on this Runnable; run fetches the list into memoJson and signals handler, which
 * on the UI thread fills the ListView, wires its click listeners and starts a second request for
 * the user's profile. The field page, from 1 to 5, picks the slot for every request, preference
 * key and per-slot JSON key. Row clicks copy surname, name and sex into shared fields that the
 * confirm listeners and doDelete read later, and userId stays empty until the profile request has
 * returned.
 */
package net.bralenex.namaeLabor;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.HttpClientUtils;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.sharakova.android.urlimageview.UrlImageView;

import net.myoji_yurai.util.network.NetworkUtilPostImage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 赤ちゃんの名前メモ画面
 */
public class NamaeMemoActivity extends TemplateActivity implements Runnable {

	/**
	 * Adapter keys, paired by index with the view ids in TO: "no" goes to col1, "memo" to col2,
	 * and so on; both arrays must keep the same length and order.
	 */
	private final static String[] FROM={"no", "memo", "myojiKanji", "namae", "sex", "image"};
	private final static int[] TO = {R.id.col1, R.id.col2, R.id.col3, R.id.col4, R.id.col5, R.id.imageView};
	/**
	 * Replaced with a new adapter on every successful list load.
	 */
	private SimpleAdapter adapter;
	ListView listView;
	private ProgressDialog progressDialog;
	private AdView adView;
	/**
	 * Response body written by the worker thread in run and read by handler on the UI thread; null
	 * when the request failed.
	 */
	String memoJson;
	/**
	 * Filled from the tapped row's text views and read afterwards by NamaeDesidedListener and
	 * doDelete, so a long-click must happen before either runs.
	 */
	String myojiKanji ="", namae="", sex="";
	/**
	 * Current slot, always 1 to 5: the buttons wrap around and the slot dialog maps choice indexes
	 * 0 to 4 onto 1 to 5.
	 */
	int page=1;
	/**
	 * Set by dateSetListener to the picked date; the upload reads the birthday text from
	 * dateTextView instead.
	 */
	Calendar cal;
	/**
	 * Taken from the profile response in handler's task and sent with every image upload; it is an
	 * empty string until that response arrives.
	 */
	String userId = "";
	/**
	 * Picked gallery image, already scaled to width 240 and rotated by onActivityResult; null
	 * until an image is picked.
	 */
	Bitmap bitmap = null;
	/**
	 * Created on the main thread, so handleMessage runs on the UI thread; run posts an empty
	 * message and the message content is not read.
	 */
	private Handler handler = new Handler() {

		// 取得結果をUIスレッドで表示する
		public void handleMessage(Message msg) {
			// 通信中に画面が閉じられた場合は何も表示しない
			if (isDestroyed()) {
				return;
			}
			// An empty body or the literal "fail" skips rebuilding the list and its listeners, but
			// the progress dialog below is still dismissed.
			if (memoJson != null && memoJson.length() != 0 && !memoJson.equals("fail")) {
				

				// Profile request for the current slot, run in the background while the list below
				// is built on the UI thread.
				AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
					String result = "";
					Map userMap = new HashMap();
					@Override
					protected void onPreExecute(){
					}
					@Override
					protected Void doInBackground(Void... arg0) {
						// doUserPage returns null on any failure, and parseUserJSON then returns
						// an empty map, which skips all view updates below.
						result = doUserPage();
						userMap = parseUserJSON(result);
						return null;
					}

					@Override
					protected void onPostExecute(Void param){
						try{
							// This task never calls showDialog(0), and dismissDialog throws when
							// that id was never shown, so the exception is ignored.
							dismissDialog(0);
						}catch(Exception e){
							
						}
						// The map can also be partly filled: parseUserJSON stops at the first
						// missing key, so hasImageFile or birthday may be absent and fall to the
						// no-image and empty-date branches.
						if (userMap != null && !userMap.isEmpty()) {
							UrlImageView imageView = (UrlImageView)findViewById(R.id.imageView);
							if ("1".equals(userMap.get("hasImageFile"))) {
								
								Calendar calendar = Calendar.getInstance();
					            long l = calendar.getTimeInMillis();
								
								// The time query, in seconds, makes the URL differ on each load,
								// so an earlier cached copy of the same path is not reused; for
								// userId 42 on slot 3 the path is /profileImages/42_3.jpg.
								imageView.setImageUrl("https://" + getText(R.string.serverUrl) + "/profileImages/"+userMap.get("userId") + "_"+
										page + ".jpg?time=" + l/1000);
							} else {
								imageView.setImageResource(R.drawable.noimage);
								
							}

							// A JSON null reaches here as the text "null", because parseUserJSON
							// stores the value's toString().
							if (userMap.get("birthday") == null || userMap.get("birthday").toString().length() == 0 || userMap.get("birthday").toString().equals("null")){
								((TextView)findViewById(R.id.dateTextView)).setText("");
							}else{
								Calendar calendar = new GregorianCalendar();
								// The birthday is epoch milliseconds; the month gets +1 because
								// Calendar months start at 0, so January shows as 1, giving the
								// same y/M/d form the date picker writes.
								calendar.setTimeInMillis(Long.parseLong(userMap.get("birthday").toString()));
								((TextView)findViewById(R.id.dateTextView)).setText(""+calendar.get(Calendar.YEAR)+"/"+(calendar.get(Calendar.MONTH)+1)+"/"+
										calendar.get(Calendar.DATE));
							}
							// Read only inside the non-empty branch; a partial map that lacks
							// userId would make toString() throw here.
							userId = userMap.get("userId").toString();
						}
					}
				};
				// 処理開始
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

				
				
				
				// parseJSON returns whatever rows it built before any JSON error, so bad input
				// gives a shorter or empty list rather than an exception.
				List<Map<String, Object>> list = parseJSON(memoJson);
				adapter = new SimpleAdapter(getApplicationContext(), list, R.layout.namae_memo_list, FROM, TO);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
						
						// Values are read back from the row's views; col5 holds the raw SEX code
						// from the server, not the label shown in the memo column.
						TextView col3TextView = (TextView)view.findViewById(R.id.col3);
						myojiKanji = col3TextView.getText().toString();
						TextView col4TextView = (TextView)view.findViewById(R.id.col4);
						namae = col4TextView.getText().toString();
						TextView col5TextView = (TextView)view.findViewById(R.id.col5);
						sex = col5TextView.getText().toString();
						
						
						// Looks up the other app by package name; a NameNotFoundException means it
						// is absent, and the user is offered its store page instead.
						PackageManager pm = getPackageManager();
						 try {
	                         //アプリケーションがインストールされているか確認
	                         pm.getApplicationInfo("net.bralenex.namaeAndroid", 0);
						 } catch(PackageManager.NameNotFoundException e) {
		                       //指定したアプリがインストールされていなかった時の処理 
							 confirmMarketNamaeAndroid();
							 return;
						 }

                         //アプリケーションがインストールされている時の処理
                         Intent intent = new Intent();

                         //呼び出したい他アプリのActivityと登録したパッケージを記述
                         intent.setClassName("net.bralenex.namaeAndroid", "net.bralenex.namaeAndroid.SearchResultActivity");

                         //他アプリのActivityに送りたいデータがある時は記述
                         intent.putExtra("myojiKanji", myojiKanji);
                         intent.putExtra("namae", namae);
                         intent.putExtra("sex", sex);
                         // NEW_TASK with MULTIPLE_TASK starts the other app's activity in a
                         // separate task instead of stacking it on this one.
                         intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
             			        Intent.FLAG_ACTIVITY_MULTIPLE_TASK) ;

                         //Activityを起動
                         startActivity(intent);
                 
					}

				});
				// 長押しでその名前に決定するか、メモを削除する
				listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
						// The three fields are set before the dialogs open because the OK
						// listeners take no row data and read these fields.
						myojiKanji = ((TextView)view.findViewById(R.id.col3)).getText().toString();
						namae = ((TextView)view.findViewById(R.id.col4)).getText().toString();
						sex = ((TextView)view.findViewById(R.id.col5)).getText().toString();
						new AlertDialog.Builder(NamaeMemoActivity.this)
						.setTitle(myojiKanji + " " + namae)
						.setItems(new CharSequence[] {"この名前に決定する", "メモを削除する"}, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// which is the chosen item index: 0 asks to confirm the decision,
								// 1 asks to confirm deletion, and OK then runs
								// NamaeDesidedListener or DeleteNamaeMemoListener.
								new AlertDialog.Builder(NamaeMemoActivity.this)
								.setMessage(which == 0 ? "この名前に決定しますか?" : "このメモを削除しますか?")
								.setPositiveButton("OK", which == 0 ? new NamaeDesidedListener() : new DeleteNamaeMemoListener())
								.setNegativeButton("キャンセル", null)
								.show();
							}
						})
						.show();
						// Returning true consumes the long press so the short-click handler does
						// not also launch the other app.
						return true;
					}

				});
				
			}
			// Runs on every message, success or failure, so the spinner started by the slot change
			// never stays up.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	};
	
	/**
	 * Uploads the slot's image and birthday text; the checkbox requests deletion, otherwise the
	 * picked bitmap or an empty file is sent.
	 */
	OnClickListener updateListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
				String result = "";
				
				@Override
				protected void onPreExecute(){
					//プログレスバー表示
					showDialog(0);
				}
				@Override
				protected Void doInBackground(Void... arg0) {
					try {
						
						// The birthday is sent as the text shown in dateTextView, either y/M/d or
						// an empty string.
						CheckBox checkBox = (CheckBox)findViewById(R.id.deleteImageCheckBox);
						String birthday = ((TextView)findViewById(R.id.dateTextView)).getText().toString();
						if (checkBox.isChecked()) {
							// Deletion sends an empty temp file with flag "1"; the file is removed
							// after the call returns.
							File tempFile = File.createTempFile("temp", ".jpg",getFilesDir());
							result = doPostImage(tempFile, "1", birthday);
							tempFile.delete();
						} else {

							if (bitmap != null) {

								// Rescales to width 240 with height in proportion; a 180x240
								// bitmap after a 90-degree turn becomes 240 x (240*240/180) =
								// 240x320, computed in integer arithmetic.
								Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap, 240,
										240 * bitmap.getHeight() / bitmap.getWidth(),
										false);
								try {
									// 送信するために一時ファイルを経由
									File tempFile = File.createTempFile("temp", ".jpg", getFilesDir());
									FileOutputStream fos1 = new FileOutputStream(tempFile);
									ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
									// JPEG at quality 60 into memory, then copied into the temp
									// file that the upload reads.
									bitmap2.compress(Bitmap.CompressFormat.JPEG, 60, baos1);

									fos1.write(baos1.toByteArray(), 0, baos1.toByteArray().length);
									fos1.close();
									result = doPostImage(tempFile, "0", birthday);
									tempFile.delete();
									Log.d("result:", result);
								} catch (Exception e) {
									// A failure here leaves result as "", so onPostExecute shows
									// the error dialog.
									e.printStackTrace();
								}
							}else {
								// With no picked image an empty file is still sent with flag "0",
								// so the birthday can be updated alone.
								File tempFile = File.createTempFile("temp", ".jpg",getFilesDir());
								result = doPostImage(tempFile, "0", birthday);
								tempFile.delete();
							}
						}
						
					} catch (Exception e) {
						
					}
					// Any exception above is swallowed, leaving result "" and leading to the error
					// dialog.
					return null;
				}

				@Override
				protected void onPostExecute(Void param){
					// null from a failed upload, an empty result or "fail" shows the error dialog.
					if (result == null || result.length() == 0 || result.equals("fail")) {
						new AlertDialog.Builder(NamaeMemoActivity.this)
						.setTitle("エラー")
						.setMessage("更新できませんでした。")
						.setNeutralButton("OK", null)
						.show();
					} else {
						new AlertDialog.Builder(NamaeMemoActivity.this)
						.setTitle("更新完了")
						.setMessage("更新が完了しました。")
						.setNeutralButton("OK", null)
						.show();
					}
					try{
						// Closes the progress dialog shown by showDialog(0) in onPreExecute; a
						// failure to dismiss is ignored.
						dismissDialog(0);
					}catch(Exception e){
						
					}
				}
			};
			// 処理開始
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			
		}
		
	};
	
	
	OnClickListener imageListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*"); 
			// Request code 1; onActivityResult accepts any request code and only checks RESULT_OK.
			startActivityForResult(intent, 1);
			
		}
		
	};
	
	OnClickListener dateListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Calendar calendar = Calendar.getInstance();
			// The picker always opens at today's date, not at the birthday currently shown.
			new DatePickerDialog(NamaeMemoActivity.this, dateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE)).show();
			
		}
		
	};
	
	DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		
		@Override
		public void onDateSet(DatePicker arg0, int year, int month, int day) {
			((TextView)findViewById(R.id.dateTextView)).setText(""+year +"/"+ (month+1)+"/"+day);
			cal = new GregorianCalendar(year, month, day);
		}
	};
	
	OnClickListener previousListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Wraps backward: from slot 1 it goes to slot 5.
			if (page==1) {
				page=5;
			} else {
				page--;
			}
			((TextView)findViewById(R.id.titleTextView)).setText("赤ちゃんメモ" + page + "人目");
			progressDialog = new ProgressDialog(NamaeMemoActivity.this);
			progressDialog.setTitle("通信中");
			progressDialog.setMessage("データ取得中・・・");
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();

			// A new worker thread runs run(), which fetches the list for the new page and hands it
			// to handler.
			new Thread(NamaeMemoActivity.this).start();
		}
		
	};
	
	OnClickListener nextListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Wraps forward: from slot 5 it goes back to slot 1.
			if (page==5) {
				page=1;
			} else {
				page++;
			}
			((TextView)findViewById(R.id.titleTextView)).setText("赤ちゃんメモ" + page + "人目");
			progressDialog = new ProgressDialog(NamaeMemoActivity.this);
			progressDialog.setTitle("通信中");
			progressDialog.setMessage("データ取得中・・・");
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
	
			new Thread(NamaeMemoActivity.this).start();
	
			
		}
		
	};
	
	public class PageDialogListener implements DialogInterface.OnClickListener {

		public void onClick(DialogInterface dialog, int which) {
			// which is the item index from the start dialog, 0 to 4, so choosing "2人目" at index 1
			// gives page 2.
			page = which + 1;
			((TextView)findViewById(R.id.titleTextView)).setText("赤ちゃんメモ" + page + "人目");
			progressDialog = new ProgressDialog(NamaeMemoActivity.this);
			progressDialog.setTitle("通信中");
			progressDialog.setMessage("データ取得中・・・");
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
	
			new Thread(NamaeMemoActivity.this).start();
		}
	}


	/**
	 * Saves the decided name under keys suffixed by the slot, such as "NAMAE3" for page 3, then
	 * reloads the list so parseJSON can compare rows with it.
	 */
	public class NamaeDesidedListener implements DialogInterface.OnClickListener {

		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:

				// 名前をSharedPreferencesに保存
				SharedPreferences sharedPreferences = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("MYOJIKANJI"+page, myojiKanji);
				editor.putString("NAMAE"+page, namae);
				editor.putString("SEX"+page, sex);

				// commit writes synchronously, so the saved values are in place before the reload
				// thread reads them in parseJSON.
				editor.commit();
				progressDialog = new ProgressDialog(NamaeMemoActivity.this);
				progressDialog.setTitle("通信中");
				progressDialog.setMessage("データ取得中・・・");
				progressDialog.setIndeterminate(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();

				new Thread(NamaeMemoActivity.this).start();
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setContentView(R.layout.namae_memo);
		listView = (ListView)findViewById(R.id.listView);

		// 初回表示時は何人目のメモを表示するか選択させる
		if(savedInstanceState != null && !savedInstanceState.isEmpty()){
			memoJson = "";
		}else{
			final CharSequence[] items = {"赤ちゃんメモ1人目", "赤ちゃんメモ2人目", "赤ちゃんメモ3人目", "赤ちゃんメモ4人目", "赤ちゃんメモ5人目"};
			PageDialogListener pageListener = new PageDialogListener();
			AlertDialog.Builder builder = new AlertDialog.Builder(NamaeMemoActivity.this);

			// The dialog is cancelable; cancelling it starts no fetch, leaving the list empty
			// until a button is pressed.
			builder.setTitle("選択してください")
			.setItems(items, pageListener)
			.setCancelable(true);

			AlertDialog ad = builder.create();
			ad.show();
		}


		((Button)findViewById(R.id.updateButton)).setOnClickListener(updateListener);
		((Button)findViewById(R.id.imageButton)).setOnClickListener(imageListener);
		((Button)findViewById(R.id.dateButton)).setOnClickListener(dateListener);
		((Button)findViewById(R.id.previousButton)).setOnClickListener(previousListener);
		((Button)findViewById(R.id.nextButton)).setOnClickListener(nextListener);
		
		// The AdView from the layout is removed and replaced by one built in code with the size
		// from getAdSize; addView without an index appends it as the parent's last child.
		adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		ViewGroup viewGroup = (ViewGroup) adView.getParent();
        viewGroup.removeView(adView);
		adView = new AdView(this);
	    adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		AdSize adSize = getAdSize();
		adView.setAdSize(adSize);
	    viewGroup.addView(adView);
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
	 * Runs on a worker thread; memoJson is written before the message is sent, so handler sees
	 * this request's result.
	 */
	@Override
	public void run() {
		memoJson = doGet();
		handler.sendEmptyMessage(0);
	}

	/**
	 * Sends the saved email, hashed password and current page; returns the body on HTTP 200, and
	 * null on any other status or exception.
	 */
	public String doGet() {
		String url = "https://" + getText(R.string.serverUrl) + "/mapp/namaeMemoJSON.htm" + "?";
		String paramsStr;
		HttpClient httpClient = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			SharedPreferences sharedPreferences = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
			params.add(new BasicNameValuePair("email",sharedPreferences.getString(getText(R.string.email).toString(), "")));
			params.add(new BasicNameValuePair("hashedPassword",sharedPreferences.getString(getText(R.string.hashedPassword).toString(), "")));
			params.add(new BasicNameValuePair("page",Integer.toString(page)));
			// Builds the URL-encoded query, such as "...&page=2", appended after the "?" already
			// in url.
			paramsStr = URLEncodedUtils.format(params, "UTF-8");
			HttpGet httpGet = new HttpGet(url + paramsStr);
			httpGet.setHeader("ClientName", "myojiAndroid");
			httpClient = HttpClients.createDefault();
			HttpResponse res = httpClient.execute(httpGet);
			if (res.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
				return EntityUtils.toString(res.getEntity(),"UTF-8");
			}
			else{
				// A non-200 status is thrown so it shares the catch block's null return.
				throw new Exception("");
			}
		} catch (Exception e) {
			return null;
		} finally {
			// Runs on every path, closing the client whether the request succeeded or failed.
			HttpClientUtils.closeQuietly(httpClient);
		}

	}

	/**
	 * JSONを解析して画面に表示するデータを作る
	 * 
	 * @param json
	 * @return
	 */
	public List<Map<String, Object>> parseJSON(String json) {
		// Expects a root object whose "list" array holds objects with MYOJIKANJI, NAMAE and SEX; a
		// missing key ends parsing and returns the rows built so far.
		List<Map<String, Object>> ret = new ArrayList<Map<String, Object>>();
		try {

			JSONObject root = new JSONObject(json);

			JSONArray minnnaNoNamaeArray = root.getJSONArray("list");

			for (int j = 0; j < minnnaNoNamaeArray.length(); j++) {
				Map<String, Object> map = new HashMap<String, Object>();

				// フォーマットに従って結果を作る
				map.put("no", Integer.toString(j+1));
				// SEX "0" is labelled as a boy and any other value as a girl, so a row with
				// surname A, name B and SEX "1" shows "A B (女の子)".
				map.put("memo", minnnaNoNamaeArray.getJSONObject(j).getString("MYOJIKANJI") + " " + minnnaNoNamaeArray.getJSONObject(j).getString("NAMAE")
						+ (minnnaNoNamaeArray.getJSONObject(j).getString("SEX").equals("0")?" (男の子)":" (女の子)"));
				map.put("myojiKanji", minnnaNoNamaeArray.getJSONObject(j).getString("MYOJIKANJI"));
				map.put("namae", minnnaNoNamaeArray.getJSONObject(j).getString("NAMAE"));
				map.put("sex", minnnaNoNamaeArray.getJSONObject(j).getString("SEX"));

				
				SharedPreferences sharedPreferences = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

				// A row matches the name decided for this slot only when all three saved values
				// equal the row's values.
				if (sharedPreferences.getString("MYOJIKANJI" + page, "").equals(minnnaNoNamaeArray.getJSONObject(j).getString("MYOJIKANJI")) &&
						sharedPreferences.getString("NAMAE" + page, "").equals(minnnaNoNamaeArray.getJSONObject(j).getString("NAMAE")) &&
						sharedPreferences.getString("SEX" + page, "").equals(minnnaNoNamaeArray.getJSONObject(j).getString("SEX"))) {
					map.put("image", 0);
				} else {
					map.put("image", 0);
				}
				ret.add(map);
			}

		} catch (JSONException e) {
			// 何もしない
		}

		return ret;
	}
	
	public String doUserPage() {
		// Unlike doGet, the scheme prefix comes from a string resource; only email and hashed
		// password are sent, with no page.
		String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/userMyPageJSON.htm" + "?";
		String paramsStr;
		HttpClient httpClient = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
			params.add(new BasicNameValuePair("email", prefs.getString(getText(R.string.email).toString(),"")));
			params.add(new BasicNameValuePair("hashedPassword", prefs.getString(getText(R.string.hashedPassword).toString(), "")));

			paramsStr = URLEncodedUtils.format(params, "UTF-8");
			HttpGet httpGet = new HttpGet(url + paramsStr);
			httpGet.setHeader("ClientName", "myojiAndroid");
			httpClient = HttpClients.createDefault();
			HttpResponse res = httpClient.execute(httpGet);

			if (res.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
				return EntityUtils.toString(res.getEntity(),"UTF-8");
			}
			else{
				throw new Exception("");
			}
		} catch (Exception e) {
			// Any failure yields null, which parseUserJSON turns into an empty map.
			return null;
		} finally {
			HttpClientUtils.closeQuietly(httpClient);
		}
	}
	
	/**
	 * ユーザ情報のJSONを解析して画面に表示するデータを作る
	 * 
	 * @param json
	 * @return
	 */
	public Map<String, String> parseUserJSON(String json) {
		Map<String, String> ret = new HashMap<String, String>();
		// 通信失敗時は空のMapを返す
		if (json == null) {
			return ret;
		}
		try {

			JSONObject root = new JSONObject(json);

			// get throws JSONException on a missing key, leaving the entries put before it in the
			// returned map.
			ret.put("email", root.get("EMAIL").toString());
			ret.put("nickname", root.get("NICKNAME").toString());
			ret.put("age", root.get("AGE").toString());
			ret.put("sex", root.get("SEX").toString());
			ret.put("job", root.get("JOB").toString());
			ret.put("userId", root.get("USERID").toString());
			ret.put("hasImageFile", root.get("HASIMAGEFILE" + page).toString());
			ret.put("birthday", root.get("BIRTHDAY" + page).toString());

		} catch (JSONException e) {
			// 何もしない
		}
		return ret;
	}
	
	/**
	 * Sends the long-clicked row's surname, name and sex with the current page and credentials;
	 * returns the body on HTTP 200, otherwise null.
	 */
	public String doDelete() {
		String url = "https://" + getText(R.string.serverUrl) + "/mapp/deleteNamaeMemo.htm?";
		String paramsStr;
		HttpClient httpClient = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("myojiKanji",myojiKanji));
			params.add(new BasicNameValuePair("namae",namae));
			params.add(new BasicNameValuePair("sex",sex));
			params.add(new BasicNameValuePair("page",Integer.toString(page)));
			SharedPreferences sharedPreferences = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
			params.add(new BasicNameValuePair("email",sharedPreferences.getString(getText(R.string.email).toString(), "")));
			params.add(new BasicNameValuePair("hashedPassword",sharedPreferences.getString(getText(R.string.hashedPassword).toString(), "")));
			paramsStr = URLEncodedUtils.format(params, "UTF-8");
			HttpGet httpGet = new HttpGet(url + paramsStr);
			httpGet.setHeader("ClientName", "myojiAndroid");
			httpClient = HttpClients.createDefault();
			HttpResponse res = httpClient.execute(httpGet);
			if (res.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
				return EntityUtils.toString(res.getEntity(),"UTF-8");
			}
			else{
				throw new Exception("");
			}
		} catch (Exception e) {
			return null;
		} finally {
			HttpClientUtils.closeQuietly(httpClient);
		}
	}
	/**
	 * Runs the delete request in the background; only the exact body "success" counts as deleted,
	 * and anything else, including null, shows the error dialog.
	 */
	public class DeleteNamaeMemoListener implements DialogInterface.OnClickListener {

		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				
				AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
					String result = "";
					@Override
					protected void onPreExecute(){
						//プログレスバー表示
						showDialog(0);
					}
					@Override
					protected Void doInBackground(Void... arg0) {
						// doDelete reads the fields set by the most recent long-click.
						result = doDelete();
						return null;
					}

					@Override
					protected void onPostExecute(Void param){
						try{
							dismissDialog(0);
						}catch(Exception e){
							
						}
						if ("success".equals(result)) {
							new AlertDialog.Builder(NamaeMemoActivity.this)
							.setTitle("削除完了")
							.setMessage("メモを削除しました。")
							.setNeutralButton("OK", new DeleteOkListener())
							.show();
						} else {
							new AlertDialog.Builder(NamaeMemoActivity.this)
							.setTitle("エラー")
							.setMessage("削除できませんでした。")
							.setNeutralButton("OK", null)
							.show();
						}
					}
				};
				// 処理開始
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

				break;
			case DialogInterface.BUTTON_NEGATIVE:
				break;
			}
		}
	}

	/**
	 * Pressing OK on the "deleted" dialog reloads the current slot's list in a new worker thread.
	 */
	public class DeleteOkListener implements DialogInterface.OnClickListener {

		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_NEUTRAL:
				
				progressDialog = new ProgressDialog(NamaeMemoActivity.this);
				progressDialog.setTitle("通信中");
				progressDialog.setMessage("データ取得中・・・");
				progressDialog.setIndeterminate(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
				
				new Thread(NamaeMemoActivity.this).start();
				
				
				break;
			}
		}
	}

	/**
	 * Loads the picked image, reads its EXIF orientation through the file path from MediaStore,
	 * scales it to width 240, rotates it and shows it; the result is kept in bitmap for the update
	 * button.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		  //ギャラリーから画像を選択して戻った時の処理
		  if (resultCode == RESULT_OK) {

		    try {

		      InputStream in = getContentResolver().openInputStream(data.getData());
		      bitmap = BitmapFactory.decodeStream(in);
		      in.close();

		      ContentResolver cr = getContentResolver();
		      String[] columns = {MediaStore.Images.Media.DATA};
		      // The DATA column gives a file path, which ExifInterface needs here.
		      Cursor c = cr.query(data.getData(), columns, null, null, null);
		      c.moveToFirst();

		      UrlImageView imageView = ((UrlImageView) findViewById(R.id.imageView));
		      
		      // 縦横を反映させる
		      ExifInterface eif;
		      int angle = 0;
		      try {
		      // A null or unreadable path throws inside this try, leaving angle 0 so the image is
		      // shown unrotated.
		      eif = new ExifInterface(c.getString(0));
		      
		       int orientation = eif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
		       if(orientation == ExifInterface.ORIENTATION_ROTATE_90) {
		    	   angle = 90;
		       }else if(orientation == ExifInterface.ORIENTATION_ROTATE_180) {
		    	   angle = 180;
		       }else if(orientation == ExifInterface.ORIENTATION_ROTATE_270) {
		    	   angle = 270;
		       }else if(orientation == ExifInterface.ORIENTATION_NORMAL) {
		    	   angle = 0;
		       }
		      } catch (Exception e) {}
		      c.close();
		      Matrix matrix = new Matrix();
		       matrix.postRotate(angle);

		       // Scaling keeps proportions in integer arithmetic: 4000x3000 becomes 240x180, and a
		       // 90-degree turn then makes it 180x240.
		       bitmap = Bitmap.createScaledBitmap(bitmap, 240, 240 * bitmap.getHeight() / bitmap.getWidth(), false);
		       // Applies the rotation with filtering; a 90 or 270 degree turn swaps width and
		       // height.
		       Bitmap rotateMap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		       bitmap = rotateMap;
		      
		     //ImageViewに貼り付け
		       imageView.setImageBitmap(rotateMap);

		    } catch (FileNotFoundException e) {
		    	e.printStackTrace();
		    } catch (IOException e) {
		    	e.printStackTrace();
		    }
		  }

	}

	/**
	 * プロフィール画像と誕生日をアップロードする
	 * @param tempFile 送信する画像ファイル
	 * @param noImageFile 画像を削除する場合は"1"
	 * @param birthday 誕生日
	 */
	public String doPostImage(File tempFile, String noImageFile, String birthday) {
		// Posts the file, image-delete flag, birthday, userId and page through
		// NetworkUtilPostImage and returns its response body, or null if it throws.
		String urlStr = getText(R.string.https).toString() + getText(R.string.serverUrl) + "/mapp/userMyPageImage.htm";
		String responseBody;
		try {
			NetworkUtilPostImage networkUtil = new NetworkUtilPostImage();
			networkUtil.doPostHttp(urlStr, tempFile, noImageFile, birthday, userId, Integer.toString(page));
			responseBody = networkUtil.getData();			

		} catch (Exception e) {
			responseBody = null;
		}
		return responseBody;
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		// Id 0 is the progress dialog for showDialog(0); the dialog is also stored in
		// progressDialog, so onDestroy can close it too.
		Dialog dialog = super.onCreateDialog(id);
		switch (id) {
		case 0:
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle("通信中");
			progressDialog.setMessage("データ取得中・・・");
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog = progressDialog;
			break;

		default:
			break;
		}

		return dialog;
	}		
	
	@Override
	  public void onPause() {
	    // Pauses ad loading while the activity is not in the foreground; onResume resumes it.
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
	      progressDialog.dismiss();
	    }
	    // Releases the ad view before the activity is torn down.
	    adView.destroy();
	    super.onDestroy();
	  }
	  
	  /**
	   * Asks whether to open the store page for the other app; Yes sends an ACTION_VIEW intent
	   * with a market link, and No only closes the dialog.
	   */
	  private void confirmMarketNamaeAndroid() {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			builder.setTitle(R.string.namae_android_not_installed);
			builder.setMessage(R.string.namae_android_confirm_goto_market);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Uri uri = Uri.parse("market://details?id=net.bralenex.namaeAndroid");
					Intent intent = new Intent(Intent.ACTION_VIEW,uri);
					startActivity(intent);
				}
			});
			builder.setNegativeButton(R.string.no, null);
			
			AlertDialog alert = builder.create();
			alert.show();
	  }
}
