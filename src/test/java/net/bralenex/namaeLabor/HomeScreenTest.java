/*
 * Robolectric tests of the home screen against the stub server. They cover the two banners, the
 * once-per-id popup and the apps page. They also cover push token registration and notices, the
 * delayed notice of a login changed elsewhere, and the recording of link-button taps. Most checks
 * poll with await, because the screen fills its views from background requests.
 */
package net.bralenex.namaeLabor;

import static net.bralenex.namaeLabor.TestSupport.await;
import static net.bralenex.namaeLabor.TestSupport.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest extends WithServer {

    private InfoLaborActivity open() {
        return Robolectric.buildActivity(InfoLaborActivity.class).setup().get();
    }

    /**
     * The popup is added as a second child of this layout, so the child count tells whether it is
     * showing.
     */
    private static ViewGroup top(InfoLaborActivity activity) {
        return activity.findViewById(R.id.topFrameLayout);
    }

    @Test
    public void bannersShowServerTextsAndOpenTheirUrls() throws Exception {
        InfoLaborActivity activity = open();
        TextView banner = activity.findViewById(R.id.infoTextView);
        TextView banner2 = activity.findViewById(R.id.info2TextView);
        await(() -> banner.getText().length() > 0);
        assertTrue(banner.getText().toString().startsWith("陣痛ナビからのお知らせ"));
        assertTrue(banner2.getText().toString().startsWith("赤ちゃんの名前が決まったら"));
        assertTrue(banner.isShown() && banner2.isShown());

        banner.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.info-server.example/android/checklist.html", opened.getDataString());
        // The banner link opens as a view intent in a new, separate task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK, opened.getFlags());
        banner2.performClick();
        assertEquals("https://www.info-server.example/android/memo.html", shadowOf(activity).getNextStartedActivity().getDataString());
        // Each tap is logged under the FirebaseAnalytics tag in order: the first banner as
        // Message, the second as Message2.
        assertEquals("select_content Message", ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg);
        assertEquals("select_content Message2", ShadowLog.getLogsForTag("FirebaseAnalytics").get(1).msg);
    }

    @Test
    public void missingBannersAreHidden() throws Exception {
        // A page with only the first message and url hides the second banner and keeps the first.
        server.pages.put("/android/namaeLabor.html", "<div id=\"message\">only one</div><div id=\"url\">https://a.example/</div>".getBytes(StandardCharsets.UTF_8));
        InfoLaborActivity activity = open();
        await(() -> activity.findViewById(R.id.message2FrameLayout).getVisibility() == View.GONE);
        assertEquals("only one", ((TextView) activity.findViewById(R.id.infoTextView)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.messageFrameLayout).getVisibility());

        // Inside offline(...) both banners are expected to end up hidden.
        offline(() -> {
            InfoLaborActivity offline = open();
            await(() -> offline.findViewById(R.id.messageFrameLayout).getVisibility() == View.GONE
                    && offline.findViewById(R.id.message2FrameLayout).getVisibility() == View.GONE);
        });
    }

    @Test
    public void popupShowsOncePerPopupId() throws Exception {
        InfoLaborActivity activity = open();
        // Two children means the popup was added; its image appears only once it has loaded.
        await(() -> top(activity).getChildCount() == 2);
        View popup = top(activity).getChildAt(1);
        ImageButton image = popup.findViewById(R.id.popupImageButton);
        await(() -> image.getVisibility() == View.VISIBLE);
        assertNotNull(image.getDrawable());
        image.performClick();
        assertEquals("https://www.info-server.example/android/checklist.html", shadowOf(activity).getNextStartedActivity().getDataString());
        popup.findViewById(R.id.popupCloseImageButton).performClick();
        // Closing removes the popup, leaving one child.
        assertEquals(1, top(activity).getChildCount());

        InfoLaborActivity again = open();
        // Waiting for popupId first means the single child below reflects an id already seen, not
        // a popup still loading.
        await(() -> "1".equals(again.popupId));
        assertEquals(1, top(again).getChildCount());

        // A new id, 2, makes the popup show again.
        server.pages.put("/popup/namaeLaborAndroid.html", "<div id=\"popupId\">2</div><div id=\"popupImageUrl\">https://www.info-server.example/popup/namaeLaborAndroid.png</div>".getBytes(StandardCharsets.UTF_8));
        InfoLaborActivity changed = open();
        await(() -> top(changed).getChildCount() == 2);
    }

    @Test
    public void appsPageLoadsAndItsLinksOpenOutside() {
        InfoLaborActivity activity = open();
        WebView apps = activity.findViewById(R.id.appsWebView);
        assertEquals("file:///android_asset/apps.html", shadowOf(apps).getLastLoadedUrl());
        // The client returns true for a store link and starts a view intent for it instead of
        // loading it in place.
        assertTrue(shadowOf(apps).getWebViewClient().shouldOverrideUrlLoading(apps, "market://details?id=net.bralenex.namaeAndroid"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://details?id=net.bralenex.namaeAndroid", opened.getDataString());
    }

    @Test
    public void pushTokenIsRegisteredAndMessagesAreNotified() throws Exception {
        // unRegCheck set to "1" before opening is expected to be cleared to empty once the token
        // is registered.
        prefs().edit().putString("unRegCheck", "1").commit();
        InfoLaborActivity activity = open();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("channelId"));
        assertTrue(shadowOf(activity).getLastRequestedPermission().requestedPermissions[0].equals(Manifest.permission.POST_NOTIFICATIONS));
        String token = prefs().getString("oldregId", "");
        assertFalse(token.isEmpty());
        assertEquals("", prefs().getString("unRegCheck", null));
        // Registration sends the app name and the token, exactly once.
        assertEquals(Collections.singletonList("namaeLabor " + token), server.pushRegistrations);

        MyFcmListenerService service = Robolectric.setupService(MyFcmListenerService.class);
        service.onMessageReceived(new RemoteMessage("sender", Collections.emptyMap()));
        // A message without a message entry posts no notification.
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        service.onMessageReceived(new RemoteMessage("sender", Collections.singletonMap("message", "陣痛ナビからのお知らせ")));
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("陣痛ナビ", shadowOf(notification).getContentTitle().toString());
        assertEquals("陣痛ナビからのお知らせ", shadowOf(notification).getContentText().toString());
        // The notification opens the home screen.
        assertEquals(InfoLaborActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // A new token is stored and registered as the second entry.
        service.onNewToken("new-token");
        assertEquals("new-token", prefs().getString("oldregId", ""));
        assertEquals("namaeLabor new-token", server.pushRegistrations.get(1));

        // If registering the new token fails, the stored token stays the previous one.
        offline(() -> service.onNewToken("lost-token"));
        assertEquals("new-token", prefs().getString("oldregId", ""));
    }

    @Test
    public void changedLoginIsNoticedThreeSecondsAfterStart() throws Exception {
        // onCreate is re-run by hand with a stored login the server accepts; the sleep gives its
        // background check time to finish.
        TestSupport.login("hanako@example.com", StubServer.sha256("hanako2026"));
        ((NamaeLaborApplication) app).onCreate();
        Thread.sleep(1000);
        open();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // An accepted login raises no notice, even after 3 seconds.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With a hash the server refuses, the background check sets showLoginFailDialog before the
        // screen opens.
        TestSupport.login("hanako@example.com", StubServer.sha256("changed elsewhere"));
        ((NamaeLaborApplication) app).onCreate();
        await(() -> ((NamaeLaborApplication) app).showLoginFailDialog);
        open();
        // At 2900 ms no dialog is shown; 100 ms more reaches 3000 ms and the notice appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("お知らせ", title(ShadowAlertDialog.getLatestAlertDialog()).toString());
    }

    @Test
    public void linkButtonAccessIsSentElseKeptOnce() throws Exception {
        InfoLaborActivity activity = open();
        Calendar today = Calendar.getInstance();
        // Year-month-day without zero padding, with the month from Calendar plus 1.
        String date = today.get(Calendar.YEAR) + "-" + (today.get(Calendar.MONTH) + 1) + "-" + today.get(Calendar.DATE);
        // buttonLinkClick returns false, and the tap is sent in the background as app name, button
        // name and date.
        assertFalse(activity.buttonLinkClick("review"));
        await(() -> server.buttonLinkAccesses.size() == 1);
        assertEquals("namaeLabor review " + date, server.buttonLinkAccesses.get(0));

        SqliteData data = SqliteData.getInstance(app, app.getAssets());
        offline(() -> {
            // A tap the server cannot take is kept in the temporary table.
            activity.buttonLinkClick("refused");
            await(() -> data.buttonLinkAccessTemp().size() == 1);
        });
        // Here the device reports no active network at all.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.buttonLinkClick("offline");
        await(() -> data.buttonLinkAccessTemp().size() >= 2);
        // The pause and idle let any further work finish, so the count of two below is final.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        List<Map> kept = data.buttonLinkAccessTemp();
        assertEquals(2, kept.size());
        // The tap made with no network is expected first in the kept list.
        assertEquals("offline", kept.get(0).get("buttonName"));
        assertEquals(String.valueOf(today.get(Calendar.DATE)), kept.get(1).get("day"));
        // No request to the update path was made.
        assertFalse(server.requests.contains("/mapp/buttonLinkAccessUpdate.htm"));
    }
}
