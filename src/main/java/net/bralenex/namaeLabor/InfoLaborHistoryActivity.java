/*
 * Shows the stored labor contraction records as a three-column list: start time, duration and
 * interval since the previous one. Rows come from SqliteData.laborRecord as millisecond values and
 * are formatted into strings for a SimpleAdapter. The clear button asks for confirmation, deletes
 * all records, then shows a notice whose OK closes the screen. Three buttons open sibling apps
 * when they are installed, or otherwise offer their store pages, and one opens this app's store
 * page for rating. The layout's ad view is replaced by one built in code, which follows the
 * activity's pause, resume and destroy.
 */
package net.bralenex.namaeLabor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SimpleAdapter;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.myoji_yurai.util.widget.MesuredListView;

public class InfoLaborHistoryActivity extends TemplateActivity {
	String myojiKanji = "";
	String namae = "";
	String sex = "";
    int page = 1;
    String userId = "";
	String str;

	Bitmap bitmap = null;

	Calendar cal;

	/**
	 * FROM and TO pair up by position: the "from", "keep" and "interval" keys of each row fill
	 * col1, col2 and col3.
	 */
	private static final String[] FROM = {"from", "keep", "interval"};
    private static final int[] TO = {R.id.col1, R.id.col2, R.id.col3};

    MesuredListView listView;
    private SimpleAdapter adapter;
	SqliteData sqliteData;

	private AdView adView;

	View.OnClickListener clearButtonListener = new View.OnClickListener(){
    	@Override
    	public void onClick(View v) {
    		// Only the OK button goes on to delete; Cancel just closes the dialog.
    		new AlertDialog.Builder(InfoLaborHistoryActivity.this)
    		.setTitle("陣痛記録をクリア")
    		.setMessage("これまでの陣痛記録をクリアします。よろしいですか?")
    		.setPositiveButton("OK", new ClearListener())
    		.setNegativeButton("キャンセル", null)
    		.show();
    	}
	};
    public class ClearListener implements DialogInterface.OnClickListener{
    	@Override
      	public void onClick(DialogInterface dialog, int which) {
            // OKの場合の処理をする
        	if(which == DialogInterface.BUTTON_POSITIVE){
				// Deletes every record at once. The list on screen is not rebuilt, and the next
				// dialog's OK finishes the activity through OkListener.
				sqliteData.deleteLaborRecord();

				new AlertDialog.Builder(InfoLaborHistoryActivity.this)
				.setTitle("陣痛記録をクリア")
				.setMessage("陣痛記録をクリアしました。")
				.setPositiveButton("OK", new OkListener())
				.show();
	        }
        }
    }
    public class OkListener implements DialogInterface.OnClickListener{
    	@Override
      	public void onClick(DialogInterface dialog, int which) {
            // OKの場合の処理をする
        	if(which == DialogInterface.BUTTON_POSITIVE){
        		finish();
        	}
        }
    }
    View.OnClickListener namaeBabyNotebookButtonListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
	    	PackageManager pm = getPackageManager();
	    	try {
				// getApplicationInfo throws NameNotFoundException when the package is absent. That
				// exception serves as the install check and leads to the store prompt.
				pm.getApplicationInfo("net.bralenex.namaeBabyNotebook", 0);
				// pname app is installed.
			     // *** Start default activity of the package
			     Intent intent = new Intent();
			     // This app is started by an explicit activity class name, while the other two
			     // buttons ask the package manager for its launch intent.
			     intent.setClassName("net.bralenex.namaeBabyNotebook", "net.bralenex.namaeBabyNotebook.TopActivity");
			     // NEW_TASK with MULTIPLE_TASK starts the other app in a task of its own instead
			     // of on this app's back stack.
			     intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			     startActivity(intent);
			} catch (PackageManager.NameNotFoundException e) {
				// pname app is not installed.
			    	confirmMarketNamaeBabyNotebook();
			}
		}
	};
    View.OnClickListener namaeVaccinationButtonListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
	    	PackageManager pm = getPackageManager();
	    	try {
				pm.getApplicationInfo("net.bralenex.namaeVaccination", 0);

				// pname app is installed.
				Intent launchIntent = pm.getLaunchIntentForPackage("net.bralenex.namaeVaccination");
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			    startActivity(launchIntent);
			    
			} catch (PackageManager.NameNotFoundException e) {
				// pname app is not installed.
			    confirmMarketNamaeVaccination();
			}
		}
	};
    View.OnClickListener namaeGoodsPriceButtonListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
	    	PackageManager pm = getPackageManager();
	    	try {
				pm.getApplicationInfo("net.bralenex.namaeGoodsPrice", 0);

				// pname app is installed.
				Intent launchIntent = pm.getLaunchIntentForPackage("net.bralenex.namaeGoodsPrice");
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			    startActivity(launchIntent);
			    
			} catch (PackageManager.NameNotFoundException e) {
				// pname app is not installed.
			    confirmMarketNamaeGoodsPrice();
			}
		}
	};
	View.OnClickListener reviewListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A market: URI is handled by the store app and opens this app's listing.
			Uri uri= Uri.parse("market://details?id=net.bralenex.namaeLabor");
			Intent intent= new Intent(Intent.ACTION_VIEW, uri);
	        startActivity(intent);
		}
	};
	@Override
	public void onCreate( Bundle savedInstanceState ){
		super.onCreate( savedInstanceState );
		// レイアウトをセットする
		setContentView(R.layout.info_labor_history);

		// リストビュー作成
		listView = (MesuredListView) findViewById( R.id.listView );

		sqliteData = SqliteData.getInstance(this, getResources().getAssets());

		// Each element is a map whose "from", "to" and "interval" values print as millisecond
		// longs. The list keeps the order in which laborRecord returns them.
		List tmpLists = sqliteData.laborRecord();
		List<Map<String, String>> lists = new ArrayList();

        Iterator tmpIte = tmpLists.iterator();
        while (tmpIte.hasNext()) {
			Map tmp = (Map) tmpIte.next();

			// parseLong throws on any value that isn't a plain number, which would stop onCreate.
			long fromLong = Long.parseLong(tmp.get("from").toString());
			long toLong = Long.parseLong(tmp.get("to").toString());
			long intervalLong = Long.parseLong(tmp.get("interval").toString());

			// Uses the device's default time zone, so the start time shows as local time.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Map<String, String> list = new HashMap();
			Calendar cal = new GregorianCalendar();
			cal.setTimeInMillis( fromLong );
			list.put("from", sdf.format( cal.getTime() ) );
			// A stored end time of 0 marks a contraction that has not ended, shown as a dash.
			if(toLong == 0){
				list.put("keep", "―" );
			}else{
				// Minutes are the whole-minute part and seconds the remainder. For example, a
				// start at 10:00:00 and an end at 10:01:05 give 65000 ms, keepMin 1 and keepSec 65
				// % 60 = 5, shown as "1分5秒".
				long keepMin = (toLong - fromLong) / (60000L);
				long keepSec = ((toLong - fromLong) / (1000L)) % 60;
				list.put("keep", keepMin + "分" + keepSec + "秒" );
			}
			// An interval of 0 means no earlier contraction to measure from, shown as a dash.
			// Otherwise, for example, 330000 ms becomes 5 minutes and 30 seconds.
			if(intervalLong == 0){
				list.put("interval", "―");
			}else{
				long intervalMin = intervalLong / (60000L);
				long intervalSec = (intervalLong / (1000L)) % 60;
				list.put("interval", intervalMin + "分" + intervalSec + "秒" );
			}
			lists.add( list );

		}

		// アダプタ作成
		adapter = new SimpleAdapter( getApplicationContext(), lists, R.layout.info_labor_history_list, FROM, TO );
		// Rows are bound once here; the adapter is not refreshed later in this class.
		listView.setAdapter(adapter);
		// 陣痛記録クリア
		((Button) findViewById( R.id.clearButton )).setOnClickListener( clearButtonListener );
		// なまえベビーノート
		((Button) findViewById( R.id.namaeBabyNotebookButton )).setOnClickListener( namaeBabyNotebookButtonListener );
		// なまえ予防接種
		((Button) findViewById( R.id.namaeVaccinationButton )).setOnClickListener( namaeVaccinationButtonListener );
		// なまえ価格情報
		((Button) findViewById( R.id.namaeGoodsPriceButton )).setOnClickListener( namaeGoodsPriceButtonListener );
		// この アプリ を評価する
		((Button) findViewById( R.id.reviewButton )).setOnClickListener( reviewListener );

		// 広告の表示
		adView = (AdView)findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		//新しく生成する前に、画面から削除 
		ViewGroup parent = (ViewGroup)adView.getParent();
		// As on the baby counter screen, the inflated AdView is removed so a replacement with the
		// unit id and getAdSize's size can take its place in the same parent.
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
	 * なまえベビーノートインストールしなかった時の処理
	 */
	private void confirmMarketNamaeBabyNotebook() {
    	// The yes button opens the store listing for the missing app; no just dismisses the
    	// dialog.
    	AlertDialog.Builder builder = new AlertDialog.Builder( this );
    	builder.setTitle( R.string.namae_baby_notebook_not_installed );
    	builder.setMessage( R.string.namae_baby_notebook_confirm_goto_market );
    	builder.setPositiveButton( R.string.yes, new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick( DialogInterface dialog, int which ){
    			Uri uri= Uri.parse("market://details?id=net.bralenex.namaeBabyNotebook");
    			Intent intent= new Intent(Intent.ACTION_VIEW, uri);
    	        startActivity(intent);
    		}
    	} );
    	builder.setNegativeButton( R.string.no, null );
    	AlertDialog alert = builder.create();
    	alert.show();
	}
	/**
	 * なまえ予防接種インストールしなかった時の処理
	 */
	private void confirmMarketNamaeVaccination() {
    	// Same prompt as for the baby notebook, with the vaccination app's strings and store
    	// listing.
    	AlertDialog.Builder builder = new AlertDialog.Builder( this );
    	builder.setTitle( R.string.namae_vaccination_not_installed );
    	builder.setMessage( R.string.namae_vaccination_confirm_goto_market );
    	builder.setPositiveButton( R.string.yes, new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick( DialogInterface dialog, int which ){
    			Uri uri= Uri.parse("market://details?id=net.bralenex.namaeVaccination");
    			Intent intent= new Intent(Intent.ACTION_VIEW, uri);
    	        startActivity(intent);
    		}
    	} );
    	builder.setNegativeButton( R.string.no, null );
    	AlertDialog alert = builder.create();
    	alert.show();
	}
	/**
	 * なまえ価格情報インストールしなかった時の処理
	 */
	private void confirmMarketNamaeGoodsPrice() {
    	// Same prompt again, with the goods price app's strings and store listing.
    	AlertDialog.Builder builder = new AlertDialog.Builder( this );
    	builder.setTitle( R.string.namae_goods_price_not_installed );
    	builder.setMessage( R.string.namae_goods_price_confirm_goto_market );
    	builder.setPositiveButton( R.string.yes, new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick( DialogInterface dialog, int which ){
    			Uri uri= Uri.parse("market://details?id=net.bralenex.namaeGoodsPrice");
    			Intent intent= new Intent(Intent.ACTION_VIEW, uri);
    	        startActivity(intent);
    		}
    	} );
    	builder.setNegativeButton( R.string.no, null );
    	AlertDialog alert = builder.create();
    	alert.show();
	}
    /**
     * A positive click opens this app's store listing, the same target as reviewListener.
     */
    public class EvalListener implements DialogInterface.OnClickListener{
    	@Override
      	public void onClick(DialogInterface dialog, int which) {
            // OKの場合の処理をする
        	if(which == DialogInterface.BUTTON_POSITIVE){
    			Uri uri= Uri.parse("market://details?id=net.bralenex.namaeLabor");
    			Intent intent= new Intent(Intent.ACTION_VIEW, uri);
    	        startActivity(intent);
	        }
        }
    }

	  @Override
	  public void onPause() {
	    // adView is the instance built in onCreate, so onCreate must have run before these
	    // callbacks.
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
