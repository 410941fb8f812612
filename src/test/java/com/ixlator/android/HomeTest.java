/*
 * Checks the home screen: the alert screen opened on start, the newer-version toast, the code
 * search, and the three drawer entries. Most tests consume the intent that home() starts, so that
 * later started() calls see only what the test itself triggered.
 */
package com.ixlator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;
import com.ixlator.android.activities.AlertActivity;
import com.ixlator.android.activities.AlertsActivity;
import com.ixlator.android.activities.ContactActivity;
import com.ixlator.android.activities.MainActivity;
import com.ixlator.android.activities.PostCategoriesActivity;
import com.ixlator.android.activities.SearchActivity;
import com.ixlator.android.structure.Alert;
import com.ixlator.android.utilities.G;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends AppTest {

    @Test
    public void theNewAlertOpensOnceAndANewerVersionIsAnnounced() {
        home();
        Intent alert = started();
        assertEquals(AlertActivity.class.getName(), alert.getComponent().getClassName());
        // The alert travels as JSON in the data extra. G.alert is null once it has been opened,
        // which is why a second launch of the home screen starts nothing.
        assertEquals(6, new Gson().fromJson(alert.getStringExtra("data"), Alert.class).id);
        assertNull(G.alert);
        assertEquals("نسخه جدید نرم افزار منتشر شده است", ShadowToast.getTextOfLatestToast());

        launch(MainActivity.class, intent(MainActivity.class));
        assertNull(started());
    }

    @Test
    public void theSearchNeedsACode() {
        MainActivity main = home();
        started();
        // With the code field empty, the click only shows the required-fields toast and starts no
        // screen.
        main.findViewById(R.id.search_btn).performClick();
        assertEquals("پر کردن تمامی فیلدهای الزامی است", ShadowToast.getTextOfLatestToast());
        assertNull(started());

        ((EditText) main.findViewById(R.id.code)).setText("IX-10");
        main.findViewById(R.id.search_btn).performClick();
        Intent search = started();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("IX-10", search.getStringExtra("code"));
    }

    @Test
    public void theDrawerOpensAlertsNewsAndContact() {
        MainActivity main = home();
        started();
        main.findViewById(R.id.menu_btn).performClick();
        DrawerLayout layout = main.findViewById(R.id.drawer_layout);
        // The drawer opens with an animation, so rows are tapped only after it reports open.
        waitUntil(() -> layout.isDrawerOpen(GravityCompat.START));
        ListView drawer = main.findViewById(R.id.drawer_list);
        Class<?>[] screens = { AlertsActivity.class, PostCategoriesActivity.class, ContactActivity.class };
        for (int i = 0; i < screens.length; i++) {
            // Row positions 0, 1 and 2 map to alerts, news categories and contact, matching the
            // screens array; each tap starts exactly one screen.
            drawer.performItemClick(null, i, i);
            assertEquals(screens[i].getName(), started().getComponent().getClassName());
        }
    }
}
