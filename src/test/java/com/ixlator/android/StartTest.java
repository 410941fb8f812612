/*
 * Follows the splash screen's three outcomes: home when a user is stored and the server answers,
 * registration when no user is stored, and the internet screen when the server is stopped. It also
 * checks that an alert already in the database is not offered again.
 */
package com.ixlator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.support.v7.widget.RecyclerView;

import com.ixlator.android.activities.InternetActivity;
import com.ixlator.android.activities.MainActivity;
import com.ixlator.android.activities.RegisterActivity;
import com.ixlator.android.activities.SplashActivity;
import com.ixlator.android.structure.Alert;
import com.ixlator.android.utilities.G;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class StartTest extends AppTest {

    /**
     * Returns only after the splash has finished, so follow() can then read the screen it handed
     * over to.
     */
    private SplashActivity startSplash() {
        SplashActivity splash = launch(SplashActivity.class, intent(SplashActivity.class));
        waitUntil(() -> splash.isFinishing());
        return splash;
    }

    @Test
    public void splashLoadsHomeAndOpensTheHomeScreen() {
        MainActivity main = home();
        RecyclerView list = main.findViewById(R.id.list);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("021-44556677", G.settings.phone);
        assertEquals(3, G.lastVersion);
        // No log line may contain the user's token.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg.contains(G.user.token));
        }
    }

    @Test
    public void withoutAStoredUserSplashOpensRegistration() {
        startSplash();
        follow(RegisterActivity.class);
    }

    @Test
    public void withoutAnAnswerSplashOpensTheInternetScreen() {
        register();
        server.stop();
        startSplash();
        follow(InternetActivity.class);
    }

    @Test
    public void anAlertAlreadyOpenedIsNotOfferedAgain() {
        register();
        startSplash();
        assertNotNull(G.alert);
        assertEquals(6, G.alert.id);

        Alert opened = new Alert();
        opened.id = 6;
        // Storing alert 6 marks it as already opened, so the next splash leaves G.alert null.
        G.db.addAlert(opened);
        G.alert = null;
        startSplash();
        assertNull(G.alert);
    }
}
