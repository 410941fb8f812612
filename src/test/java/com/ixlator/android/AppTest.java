package com.ixlator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.ixlator.android.activities.MainActivity;
import com.ixlator.android.activities.SplashActivity;

import com.ixlator.android.structure.User;
import com.ixlator.android.utilities.G;

import companyapi.ApiServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Runs the app in Robolectric against the API stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        // Frames wait for the clock, so that the endless progress ring animations do not keep
        // idle() running.
        ShadowChoreographer.setPaused(true);
        server = new ApiServer(0);
        G.url = "http://127.0.0.1:" + server.port() + "/api/";
        G.websiteUrl = "http://127.0.0.1:" + server.port() + "/";
        G.alert = null;
    }

    @After
    public void stopServer() {
        server.stop();
        G.db.close();
    }

    /** Stores a client registered on the stand-in, as RegisterActivity does. */
    protected User register() {
        User user = new User();
        user.id = 1;
        user.name = "Ali";
        user.organisation = "Ixlator";
        user.mobile = "09123456789";
        user.token = server.createClient(user.name, user.organisation, user.mobile);
        G.db.addUser(user);
        G.user = user;
        return user;
    }

    /** Lets the main looper and the network threads run until the condition holds. */
    protected static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            step();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Lets the main looper and the network threads run for a while. */
    protected static void settle() {
        for (int i = 0; i < 20; i++) {
            step();
        }
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    protected static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The next screen the app started. */
    protected static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Opens the next screen the app started, which must be the given one. */
    protected static <T extends Activity> T follow(Class<T> screen) {
        Intent intent = started();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return launch(screen, intent);
    }

    /** Starts the app from Splash with a registered user and opens the home screen. */
    protected MainActivity home() {
        register();
        SplashActivity splash = launch(SplashActivity.class, intent(SplashActivity.class));
        waitUntil(() -> splash.isFinishing());
        return follow(MainActivity.class);
    }

    /** Waits for the list's rows to be laid out and taps the row's item view. */
    protected static void tap(RecyclerView list, int position) {
        list.scrollToPosition(position);
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.item).performClick();
    }

    /** Scrolls the list to its bottom, as a user does to load the next page. */
    protected static void scrollToBottom(RecyclerView list) {
        list.smoothScrollBy(0, 100000);
    }

    /** The text of the given view in every row of the list, bound through its adapter. */
    protected static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            texts.add(((TextView) holder.itemView.findViewById(id)).getText().toString());
        }
        return texts;
    }

    protected static Intent intent(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }
}
