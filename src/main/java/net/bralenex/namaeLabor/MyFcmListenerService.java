/*
 * Receives Firebase Cloud Messaging events for this app. A new registration token is reported to
 * the app server together with the fixed app name "namaeLabor". The token is then saved to
 * preferences as "oldregId", and "unRegCheck" is cleared. A data message that carries a "message"
 * value becomes a notification titled with the app name, and tapping it opens InfoLaborActivity.
 */
package net.bralenex.namaeLabor;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.myoji_yurai.util.network.NetworkUtil;

public class MyFcmListenerService extends FirebaseMessagingService {

    private static final String TAG = MyFcmListenerService.class.getSimpleName();
    String appName = "namaeLabor";
     
    @Override
    public void onNewToken(String regId) {
       super.onNewToken(regId);
       // Each new token is reported straight away, so the server can reach the device under the
       // new id.
       sendRegistrationToServer(regId);
    }

    /**
     * FCMからのメッセージを受け取る処理
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage){
       // Messageのfrom
       String from = remoteMessage.getFrom();

           // Messageのdata部分
       Map data = remoteMessage.getData();


       Log.d(TAG, "from:" + from);
       Log.d(TAG, "data:" + data.toString());
       // Only the data payload's "message" value is shown. A payload without that key shows
       // nothing.
       if (data.get("message") != null) {
           sendNotification(data.get("message").toString());
       }
    }

    /**
     * populate the notification with the message and send it.
     * @param message the body of the message sent from the server
     */
    private void sendNotification(String message){
       // CLEAR_TOP reuses an InfoLaborActivity that is already in the task and closes the
       // activities above it.
       Intent intent = new Intent( this, InfoLaborActivity.class );
       intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );

       String messageTitle = getResources().getString( R.string.app_name );

       // Request code 0 and the same intent give the same PendingIntent on every call;
       // FLAG_IMMUTABLE stops it from being changed later.
       PendingIntent pendingIntent = PendingIntent.getActivity( this, 0, intent, PendingIntent.FLAG_IMMUTABLE );

       RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

       NotificationCompat.Builder notificationBuilder;
       String channelId = "channelId";
       notificationBuilder = new NotificationCompat.Builder(this, channelId)
       		.setContentTitle( messageTitle )
    		.setSmallIcon(R.drawable.notification_transparent)
    		.setLargeIcon( BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher) )
    		.setContentText( message )
    		.setTicker( messageTitle + ":" + message )
    		.setContentIntent( pendingIntent )
    		.setAutoCancel( true );

       NotificationManager notificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );

       // The notification id is always 0, so each new message replaces the previous notification
       // instead of stacking.
       notificationManager.notify( 0 , notificationBuilder.build() );
    }
    
    private void sendRegistrationToServer(String regId){
        // The scheme prefix comes from a resource and the host and path are fixed; regId and
        // appName are sent as query parameters.
        final String url = getText(R.string.https).toString() + "app-server.example/mapp/userPushRegist.htm?";
        try{
    		List<NameValuePair> params = new ArrayList<NameValuePair>();
    		params.add(new BasicNameValuePair("regId", regId));
    		params.add(new BasicNameValuePair("appName", appName));
    		Log.v("regId", "regId POST!");
	  		NetworkUtil nu = new NetworkUtil();
    		nu.doGetHttp(url, params);

    		// The token is saved only when doGetHttp returns without throwing. A failure is
    		// printed and leaves the earlier "oldregId" in place.
    		SharedPreferences.Editor editor = getSharedPreferences( getText( R.string.prefs_name ).toString(), Context.MODE_PRIVATE ).edit();
    		editor.putString( "oldregId", regId );
    		// "unRegCheck" is reset to an empty string after each successful report.
    		editor.putString( "unRegCheck", "" );
    		editor.commit();
        } catch(Exception e){
        	e.printStackTrace();
       	}
    }
}
