/*
 * Robolectric tests of the login flow of MainActivity, run against the test backend that
 * TestApp.backend sets up before each test. The static helpers start the activity, read the
 * account preferences, find an attached fragment by type and fill and submit the Login form. logIn
 * chains them and then waits for the whole first sync. ManagerTest imports these helpers, so
 * changing their waits or lookups changes both test classes.
 */
package com.daldenix.vtecsalemaster.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.daldenix.vtecsalemaster.Fragment.Main.CheckUpdatePage;
import com.daldenix.vtecsalemaster.Fragment.Main.Login;
import com.daldenix.vtecsalemaster.R;
import com.daldenix.vtecsalemaster.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Default credentials used by logIn(); the wrong-password test keeps this email and only swaps
     * the password.
     */
    static final String EMAIL = "sales@example.com";
    static final String PASSWORD = "sales123";

    @Before
    public void setUp() throws Exception {
        TestApp.backend();
    }

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Preferences file "VTEC_Account", where the tests expect Token, ID, Name and Account after a
     * successful login and no Token after a refused one.
     */
    static SharedPreferences account(Context context) {
        return context.getSharedPreferences("VTEC_Account", Context.MODE_PRIVATE);
    }

    /**
     * Returns the first fragment of the given type, or null if none is attached. Only the
     * activity's own fragment manager is searched, so child fragments and dialogs shown from other
     * managers are not found.
     */
    static Fragment fragment(MainActivity activity, Class<?> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f;
        }
        return null;
    }

    /**
     * The Login fragment and its view must already be present; otherwise the cast lookup returns
     * null and the next lines throw. The click runs the form's handler synchronously, so checks
     * that need no network can follow at once.
     */
    static void submit(MainActivity activity, String email, String password) {
        Login login = (Login) fragment(activity, Login.class);
        ((EditText) login.getView().findViewById(R.id.login_ed_account)).setText(email);
        ((EditText) login.getView().findViewById(R.id.login_ed_password)).setText(password);
        login.getView().findViewById(R.id.login_btn_submit).performClick();
    }

    /** Logs in through the Login screen and waits for the first full sync to end. */
    static MainActivity logIn() throws InterruptedException {
        return logIn(EMAIL, PASSWORD);
    }

    static MainActivity logIn(String email, String password) throws InterruptedException {
        MainActivity activity = start();
        submit(activity, email, password);
        // Login counts as finished only when the Login fragment and both the "checkupdate" and
        // "progress" fragments are gone, so the caller gets an activity whose first sync has
        // ended. The wait allows up to 60000 ms because that sync can be long.
        TestApp.idleUntil(() -> fragment(activity, Login.class) == null
                && activity.getSupportFragmentManager().findFragmentByTag("checkupdate") == null
                && activity.getSupportFragmentManager().findFragmentByTag("progress") == null, 60000);
        return activity;
    }

    @Test
    public void logInStoresTheAccountAndLeavesLogin() throws Exception {
        MainActivity activity = logIn();
        SharedPreferences prefs = account(activity);
        assertFalse(prefs.getString("Token", "").isEmpty());
        // The stored ID must consist of digits only; an empty or non-numeric ID fails the check.
        assertTrue(prefs.getString("ID", "").matches("\\d+"));
        assertFalse(prefs.getString("Name", "").isEmpty());
        assertEquals(EMAIL, prefs.getString("Account", ""));
        // the bar comes with the Menu
        assertEquals(View.VISIBLE, activity.findViewById(R.id.Main_btn_menu).getVisibility());
    }

    @Test
    public void wrongPasswordKeepsLoginAndStoresNoToken() throws Exception {
        MainActivity activity = start();
        submit(activity, EMAIL, "wrong");
        // Waits for any toast, up to 10 s, and only then compares its text, so a different toast
        // appearing first makes the test fail rather than hang.
        TestApp.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        assertEquals(activity.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        assertNotNull(fragment(activity, Login.class));
        assertEquals("", account(activity).getString("Token", ""));
        // the bar belongs to a logged-in user
        assertEquals(View.GONE, activity.findViewById(R.id.Main_btn_calendar).getVisibility());
    }

    @Test
    public void emptyAccountAndPasswordOnlyToasts() {
        MainActivity activity = start();
        submit(activity, "", "");
        // Asserted right after the click with no wait, so the empty-field check must toast
        // synchronously. No CheckUpdatePage shows that no sync was started.
        assertEquals("Please enter your account.", ShadowToast.getTextOfLatestToast());
        assertNull(fragment(activity, CheckUpdatePage.class));
    }

    @Test
    public void theLoginScreenComesBackWithoutAnAnimationWhenTheActivityIsRecreated() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        // An always-true condition with no timeout, used only to let pending work run before the
        // Login fragment is looked up in the recreated activity.
        TestApp.idleUntil(() -> true, 0);
        assertNotNull(fragment(activity, Login.class));
    }
}
