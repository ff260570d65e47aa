/*
 * Drives the membership registration screens under Robolectric against a StubServer that
 * WithServer starts fresh for each test. Each test builds UserRegistActivity through open(), sets
 * its fields with fill() and presses the register button through register(), which waits for the
 * next alert dialog. The assertions then read that dialog's title or message, and the users the
 * server holds. The form field always refers to the most recently opened activity, so open() must
 * run before fill() or register(). Tests that need a failed connection wrap their steps in
 * offline(), which stops the server and starts a new one once the step ends.
 */
package net.bralenex.namaeLabor;

import static net.bralenex.namaeLabor.TestSupport.awaitDialog;
import static net.bralenex.namaeLabor.TestSupport.message;
import static net.bralenex.namaeLabor.TestSupport.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends WithServer {

    /**
     * Replaced on every open(), so after a second open() the earlier activity is no longer
     * reachable from the helpers.
     */
    UserRegistActivity form;

    private void open() {
        form = Robolectric.buildActivity(UserRegistActivity.class).setup().get();
    }

    /**
     * age, job and babyAge are spinner positions, not the codes the server stores, and sex is the
     * view id of the radio button to check; the nickname is always "nick".
     */
    private void fill(String email, String confirm, int age, int sex, int job, int babyAge) {
        ((EditText) form.findViewById(R.id.emailText)).setText(email);
        ((EditText) form.findViewById(R.id.emailConfirmText)).setText(confirm);
        ((EditText) form.findViewById(R.id.nicknameText)).setText("nick");
        ((Spinner) form.findViewById(R.id.age_spinner)).setSelection(age);
        ((RadioButton) form.findViewById(sex)).setChecked(true);
        ((Spinner) form.findViewById(R.id.job_spinner)).setSelection(job);
        ((Spinner) form.findViewById(R.id.baby_age_spinner)).setSelection(babyAge);
    }

    private AlertDialog register() throws Exception {
        // The dialog showing before the click is remembered so awaitDialog waits for a newer one
        // instead of returning a dialog left by an earlier step.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        form.findViewById(R.id.registButton).performClick();
        return awaitDialog(before);
    }

    @Test
    public void selectPageOpensTheFormAsPremiumOrFree() {
        UserRegistSelectActivity select = Robolectric.buildActivity(UserRegistSelectActivity.class).setup().get();
        WebView page = select.findViewById(R.id.userRegistWebView);
        assertEquals("file:///android_asset/userRegistSelect.html", shadowOf(page).getLastLoadedUrl());
        // Loading the premium page URL is caught by the page's WebViewClient, which starts the
        // form with isPremium set, rather than navigating.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://app-server.example/mapp/userRegistPremium.htm");
        Intent premium = shadowOf(select).getNextStartedActivity();
        assertEquals(UserRegistActivity.class.getName(), premium.getComponent().getClassName());
        assertTrue(premium.getBooleanExtra("isPremium", false));
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://app-server.example/mapp/userRegistFree.htm");
        // The default passed is true, so a missing extra fails the check just as a true one would.
        assertFalse(shadowOf(select).getNextStartedActivity().getBooleanExtra("isPremium", true));
    }

    @Test
    public void newUsersRegisterWithTheFormsCodes() throws Exception {
        open();
        // Positions map to codes that differ from the index: age position 3 reaches the server as
        // "30" and job position 11 as "99", while baby-age position 9 stays "9" and radio1 gives
        // sex "1".
        fill("mika@example.com", "mika@example.com", 3, R.id.radio1, 11, 9);
        AlertDialog done = register();
        assertEquals("会員登録完了", title(done).toString());
        StubServer.User mika = server.users.get("mika@example.com");
        assertEquals("30 1 99 9", mika.age + " " + mika.sex + " " + mika.job + " " + mika.babyAge);
        // The click handler is posted, so the main looper must be idled before the started
        // activity can be read.
        done.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent login = shadowOf(form).getNextStartedActivity();
        assertEquals(PreferenceActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("showLogin", false));

        open();
        fill("ken@example.com", "ken@example.com", 0, R.id.radio0, 0, 21);
        register();
        StubServer.User ken = server.users.get("ken@example.com");
        // Position 0 for the job gives "01", and baby-age position 21 gives "21".
        assertEquals("0 0 01 21", ken.age + " " + ken.sex + " " + ken.job + " " + ken.babyAge);
    }

    @Test
    public void formChecksAndServerAnswersShowTheirDialogs() throws Exception {
        open();
        fill("a@example.com", "b@example.com", 0, R.id.radio0, 0, 0);
        assertTrue(message(register()).toString().startsWith("メールアドレスとメールアドレス(再入力)"));
        fill("example.com", "example.com", 0, R.id.radio0, 0, 0);
        assertEquals("メールアドレスが正しくありません。再度ご確認ください。", message(register()).toString());
        // The count is unchanged by the two rejected attempts, so neither one added a user on the
        // server.
        assertEquals(2, server.users.size());

        fill("taro@example.com", "taro@example.com", 0, R.id.radio0, 0, 0);
        // taro is already among the server's users, so the server answers mailaddress-error, and
        // that answer is what this dialog shows.
        assertTrue(message(register()).toString().startsWith("このメールアドレスはすでに登録されています"));
        // With the server stopped, the request cannot connect and the form shows its retry
        // message; the server is started again once the step ends.
        offline(() -> {
            fill("new@example.com", "new@example.com", 0, R.id.radio0, 0, 0);
            assertEquals("会員登録できませんでした。再度お試しください。", message(register()).toString());
        });
    }

    @Test
    public void loggedInUserIsToldAndTheFormCloses() {
        // Writing the email and hashed password to the app's preferences before open() makes the
        // form see a logged-in user while it is created.
        TestSupport.login("taro@example.com", "hash");
        open();
        // The dialog appears during setup, so it is read directly without waiting.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("すでに会員登録されています。そのままご利用ください。", message(dialog).toString());
        // Idling after the click lets the posted handler finish the activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(form.isFinishing());
    }

    @Test
    public void privacyAndTermsShowTheServersTexts() throws Exception {
        open();
        form.findViewById(R.id.privacyButton).performClick();
        // Passing null makes any showing alert dialog acceptable as the first one.
        AlertDialog privacy = awaitDialog(null);
        assertEquals("個人情報保護に関する方針", title(privacy).toString());
        assertTrue(message(privacy).toString().contains("会員サービスの提供のため"));
        form.findViewById(R.id.termsButton).performClick();
        CharSequence terms = message(awaitDialog(privacy));
        assertTrue(terms.toString().startsWith("陣痛ナビ 利用規約"));
        // The terms text contains an &appName placeholder that is replaced before it is shown.
        assertFalse(terms.toString().contains("&appName"));
        offline(() -> {
            // Captured inside the step because the terms dialog shown just above is still the
            // latest one.
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            form.findViewById(R.id.termsButton).performClick();
            assertEquals("読み込みできませんでした。再度お試しください。", message(awaitDialog(before)).toString());
        });
    }
}
