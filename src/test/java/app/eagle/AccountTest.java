package app.eagle;

import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends Harness {
    private NotSignedUpActivity signUpScreen(String pin, String pinAgain, String password, String passwordAgain) {
        final NotSignedUpActivity a = Robolectric.buildActivity(NotSignedUpActivity.class).setup().get();
        ((TextView) a.findViewById(R.id.input_pin)).setText(pin);
        ((TextView) a.findViewById(R.id.input_pin_again)).setText(pinAgain);
        ((TextView) a.findViewById(R.id.input_password)).setText(password);
        ((TextView) a.findViewById(R.id.input_password_again)).setText(passwordAgain);
        a.findViewById(R.id.button_sign_up).performClick();
        pump();
        return a;
    }

    /** A1: the sign-up screen creates the account: "su" goes out and enc_eagle.db opens with the password. */
    @Test
    public void signUpCreatesAccount() throws Exception {
        signUpScreen(PIN, PIN, PASSWORD, PASSWORD);
        final JSONObject su = sentOfType("su");
        assertNotNull(su);
        assertTrue(app.getDatabasePath("enc_eagle.db").exists());
        assertTrue(cs().isSignedIn());
        assertTrue(cs().verifyPassword(PASSWORD));
    }

    /** A1: a PIN mismatch or a short password is refused with its toast and creates nothing. */
    @Test
    public void signUpRefusesMismatchAndShortPassword() {
        signUpScreen("1234", "4321", PASSWORD, PASSWORD);
        assertEquals(app.getString(R.string.toast_pin_not_match_or_empty), ShadowToast.getTextOfLatestToast());
        signUpScreen(PIN, PIN, "short", "short");
        assertEquals(app.getString(R.string.toast_password_not_match_or_short), ShadowToast.getTextOfLatestToast());
        assertFalse(app.getDatabasePath("enc_eagle.db").exists());
    }

    /** A2: the server's "su" answer stores the user id and signs in fully; the sign-in bar hides. */
    @Test
    public void signUpAnswerSignsInFully() throws Exception {
        cs().createAccount(PIN, PIN, PASSWORD, PASSWORD);
        assertFalse(cs().isSignedInFully());
        server(new JSONObject().put("type", "su").put("userId", ME));
        assertTrue(cs().isSignedInFully());
        assertEquals(ME, cs().getUserId());
        final UserListActivity list = Robolectric.buildActivity(UserListActivity.class).setup().get();
        assertEquals(View.GONE, list.findViewById(R.id.linear_layout_sign_in).getVisibility());
    }
}
