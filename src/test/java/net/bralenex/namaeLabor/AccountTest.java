/*
 * Robolectric tests of the account screens against the inherited stub server. Registration mails a
 * temporary password, and the settings screen logs in with it and out again. The my page screen
 * loads, validates and saves the profile, and a refused stored login sends my page home. Waits
 * poll, or await a dialog newer than a captured one, because the network work runs on other
 * threads.
 */
package net.bralenex.namaeLabor;

import static net.bralenex.namaeLabor.TestSupport.await;
import static net.bralenex.namaeLabor.TestSupport.awaitDialog;
import static net.bralenex.namaeLabor.TestSupport.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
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
public class AccountTest extends WithServer {

    /**
     * Reads with a null default so the asserts can tell a removed entry from an empty one.
     */
    private String stored(int key) {
        return prefs().getString(app.getString(key), null);
    }

    /**
     * Fills and submits the login form, then returns the form so callers can wait for a dialog
     * newer than it.
     */
    private AlertDialog logIn(PreferenceActivity settings, String email, String password) throws Exception {
        settings.findViewById(R.id.loginButton).performClick();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) form.findViewById(R.id.emailText)).setText(email);
        ((EditText) form.findViewById(R.id.passwordText)).setText(password);
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return form;
    }

    @Test
    public void registeredUserLogsInWithTheTemporaryPasswordAndLogsOut() throws Exception {
        UserRegistActivity registration = Robolectric.buildActivity(UserRegistActivity.class).setup().get();
        ((EditText) registration.findViewById(R.id.emailText)).setText("mika@example.com");
        ((EditText) registration.findViewById(R.id.emailConfirmText)).setText("mika@example.com");
        registration.findViewById(R.id.registButton).performClick();
        // Waiting for the result dialog lets registration finish before server.mails is read
        // below.
        awaitDialog(null);

        PreferenceActivity settings = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        AlertDialog form = logIn(settings, "mika@example.com", "wrong");
        // A wrong password gives the failure message and stores nothing.
        assertEquals("ログインできませんでした。メールアドレスとパスワードをご確認ください。", message(awaitDialog(form)).toString());
        assertEquals(null, stored(R.string.email));

        logIn(settings, "mika@example.com", server.mails.get("mika@example.com"));
        // The entries are saved in onPostExecute after the network reply, so this polls instead of
        // asserting at once.
        await(() -> "mika@example.com".equals(stored(R.string.email)));
        // The stored hash matches the stub's SHA-256 of the mailed password, the same form
        // StringUtil produces.
        assertEquals(StubServer.sha256(server.mails.get("mika@example.com")), stored(R.string.hashedPassword));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.logoutButton).getVisibility());

        // Logout writes synchronously, so the checks below need no wait.
        settings.findViewById(R.id.logoutButton).performClick();
        assertEquals(null, stored(R.string.email));
        assertEquals(null, stored(R.string.hashedPassword));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.loginButton).getVisibility());
    }

    @Test
    public void showLoginOpensTheLoginFormAtOnce() {
        Intent intent = new Intent(app, PreferenceActivity.class).putExtra("showLogin", true);
        Robolectric.buildActivity(PreferenceActivity.class, intent).setup();
        // Only the login form holds passwordText, so finding it shows that the form opened without
        // a click.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.passwordText) != null);
    }

    private UserMyPageActivity openMyPage() throws Exception {
        UserMyPageActivity page = Robolectric.buildActivity(UserMyPageActivity.class).setup().get();
        // Returns once the fields are filled from the server or the page has started another
        // activity, so the refused-login test can use it too.
        await(() -> ((EditText) page.findViewById(R.id.emailText)).getText().length() > 0 || shadowOf(page).peekNextStartedActivity() != null);
        return page;
    }

    private String update(UserMyPageActivity page, String email, String password, String confirm) throws Exception {
        ((EditText) page.findViewById(R.id.emailText)).setText(email);
        ((EditText) page.findViewById(R.id.passwordText)).setText(password);
        ((EditText) page.findViewById(R.id.passwordConfirmText)).setText(confirm);
        // Captured first so the wait below skips any earlier dialog and returns the one raised by
        // this update.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        page.findViewById(R.id.updateButton).performClick();
        return message(awaitDialog(before)).toString();
    }

    @Test
    public void myPageShowsAndUpdatesTheProfile() throws Exception {
        // Job code 99 should show as その他 and, after a change to the nickname only, be sent back
        // unchanged as 99.
        server.users.get("hanako@example.com").job = "99";
        TestSupport.login("hanako@example.com", StubServer.sha256("hanako2026"));
        UserMyPageActivity page = openMyPage();
        assertEquals("はなこ", ((EditText) page.findViewById(R.id.nicknameText)).getText().toString());
        assertEquals(3, ((Spinner) page.findViewById(R.id.age_spinner)).getSelectedItemPosition());
        assertTrue(((RadioButton) page.findViewById(R.id.radio1)).isChecked());
        assertEquals("その他", ((Spinner) page.findViewById(R.id.job_spinner)).getSelectedItem());
        assertEquals(9, ((Spinner) page.findViewById(R.id.baby_age_spinner)).getSelectedItemPosition());

        // The three refusals below cover mismatched passwords, a malformed email and an email held
        // by another user, before a valid update.
        assertEquals("パスワードとパスワード(再入力)には同じ文字を入力してください。", update(page, "hanako@example.com", "a", "b"));
        assertEquals("メールアドレスが正しくありません。再度ご確認ください。", update(page, "hanako", "", ""));
        assertTrue(update(page, "taro@example.com", "", "").startsWith("このメールアドレスはすでに登録されています"));

        ((EditText) page.findViewById(R.id.nicknameText)).setText("はな");
        assertEquals("ユーザー情報の更新が完了しました。", update(page, "hanako@example.com", "newpass", "newpass"));
        StubServer.User hanako = server.users.get("hanako@example.com");
        assertEquals("はな 99", hanako.nickname + " " + hanako.job);
        assertEquals(StubServer.sha256("newpass"), hanako.hashedPassword);
        // The new hash is saved both on the server and in preferences, so the stored login keeps
        // matching.
        assertEquals(StubServer.sha256("newpass"), stored(R.string.hashedPassword));
        assertEquals("はな", ((EditText) openMyPage().findViewById(R.id.nicknameText)).getText().toString());
    }

    @Test
    public void refusedLoginSendsMyPageToTheHomeScreen() throws Exception {
        // The stored hash "stale" is refused by the server, and the page is expected to open the
        // home screen.
        TestSupport.login("hanako@example.com", "stale");
        UserMyPageActivity page = openMyPage();
        assertEquals(InfoLaborActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }
}
