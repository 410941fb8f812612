/*
 * Tests the registration form. A complete form registers the client, stores the user, finishes the
 * activity and goes back through the splash screen. An empty field or a short mobile number is
 * refused on the device with a toast and no progress. A blank name passes the device checks but is
 * refused by the server, with nothing stored and no screen started.
 */
package com.ixlator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.EditText;

import com.ixlator.android.activities.RegisterActivity;
import com.ixlator.android.activities.SplashActivity;
import com.ixlator.android.structure.User;
import com.ixlator.android.utilities.G;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class RegisterTest extends AppTest {

    /**
     * Launches a new RegisterActivity on every call, so each form in a test starts empty, and
     * submits at once.
     */
    private RegisterActivity fill(String name, String organisation, String mobile) {
        RegisterActivity register = launch(RegisterActivity.class, intent(RegisterActivity.class));
        ((EditText) register.findViewById(R.id.name)).setText(name);
        ((EditText) register.findViewById(R.id.organization)).setText(organisation);
        ((EditText) register.findViewById(R.id.mobile)).setText(mobile);
        register.findViewById(R.id.submit).performClick();
        return register;
    }

    @Test
    public void registrationStoresTheUserAndGoesBackThroughSplash() {
        RegisterActivity register = fill("Ali", "Ixlator", "09123456789");
        // Success finishes the activity, and the splash screen is started next.
        waitUntil(() -> register.isFinishing());

        follow(SplashActivity.class);
        User stored = G.db.getUser();
        // The first registration in this test is given id 1.
        assertEquals(1, stored.id);
        assertEquals("Ali", stored.name);
        assertEquals(stored.token, G.user.token);

        // A new start of the application loads the stored user.
        G.user = null;
        // Rerunning the application's onCreate with G.user cleared means the token can only come
        // back from the database.
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(stored.token, G.user.token);
    }

    @Test
    public void theFormIsCheckedBeforeItIsSent() {
        RegisterActivity empty = fill("Ali", "", "09123456789");
        assertEquals("پر کردن تمامی فیلدهای الزامی است", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, empty.findViewById(R.id.progress).getVisibility());

        // Ten digits instead of eleven fails the mobile check before any request is made.
        RegisterActivity badMobile = fill("Ali", "Ixlator", "0912345678");
        assertEquals("شماره موبایل نامعتبر است", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, badMobile.findViewById(R.id.progress).getVisibility());
        assertNull(started());
    }

    @Test
    public void aRejectionFromTheServerIsShownAndNothingIsStored() {
        // The +98 form passes the device's mobile check, so the request is sent; the server's
        // refusal of the blank name is the single toast shown.
        RegisterActivity register = fill(" ", "Ixlator", "+989123456789");
        waitUntil(() -> register.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(G.db.getUser());
        assertNull(started());
    }
}
