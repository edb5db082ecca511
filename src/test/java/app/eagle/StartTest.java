/*
 * Checks that a fresh install launched through UserListActivity starts NotSignedUpActivity first,
 * and that this screen shows both PIN fields and both password fields.
 */
package app.eagle;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** S1: a new install launched from UserListActivity lands on the sign-up screen with its fields. */
    @Test
    public void newInstallShowsSignUp() {
        final UserListActivity launcher = Robolectric.buildActivity(UserListActivity.class).setup().get();
        // Robolectric records the started intent without opening it, so the test builds the next
        // screen from that intent itself.
        final Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(NotSignedUpActivity.class.getName(), next.getComponent().getClassName());
        final NotSignedUpActivity signUp = Robolectric.buildActivity(NotSignedUpActivity.class, next).setup().get();
        for (int id : new int[] {R.id.input_pin, R.id.input_pin_again, R.id.input_password, R.id.input_password_again}) {
            assertTrue(signUp.findViewById(id).isShown());
        }
    }
}
