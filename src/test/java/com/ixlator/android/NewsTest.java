/*
 * Covers the alerts list and the news section. Lists load page by page, grow when scrolled to the
 * bottom, and a refresh keeps only the first page. An alert opened from the list is stored in the
 * database. A news category opens its posts, and a post row opens the whole post in a web view.
 */
package com.ixlator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixlator.android.activities.AlertActivity;
import com.ixlator.android.activities.AlertsActivity;
import com.ixlator.android.activities.PostActivity;
import com.ixlator.android.activities.PostCategoriesActivity;
import com.ixlator.android.activities.PostsActivity;
import com.ixlator.android.utilities.G;

import java.util.Arrays;

import org.junit.Test;

public class NewsTest extends AppTest {

    @Test
    public void alertsArePagedRefreshedAndAnOpenedAlertIsStored() {
        register();
        AlertsActivity alerts = launch(AlertsActivity.class, intent(AlertsActivity.class));
        // Looked up before the rows, whose image rings share the id.
        View progress = alerts.findViewById(R.id.progress);
        RecyclerView list = alerts.findViewById(R.id.list);
        // The first page holds four rows, and scrolling to the bottom loads the rest, six in all.
        waitUntil(() -> list.getAdapter().getItemCount() == 4);
        assertEquals(View.GONE, progress.getVisibility());
        scrollToBottom(list);
        waitUntil(() -> list.getAdapter().getItemCount() == 6);

        settle();
        alerts.onRefresh();
        // A tap while the refresh loads waits for its rows.
        tap(list, 0);
        // After the refresh only the first page's four rows remain, and progress is hidden.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals(View.GONE, progress.getVisibility());
        Intent opened = started();
        assertEquals(AlertActivity.class.getName(), opened.getComponent().getClassName());
        // Launching the same alert intent twice loads the same webview URL for id 6 each time, and
        // storing the alert twice must not fail.
        for (int time = 0; time < 2; time++) {
            AlertActivity alert = launch(AlertActivity.class, opened);
            assertEquals(G.websiteUrl + "fa/alerts/webview/6",
                    shadowOf((WebView) alert.findViewById(R.id.content)).getLastLoadedUrl());
        }
        // The opened alert can be read back from the database by its id.
        assertEquals("نسخه‌ی جدید اپلیکیشن", G.db.getAlert(6).title);
    }

    @Test
    public void newsCategoriesOpenTheirPostsAndAPostOpensWhole() {
        register();
        PostCategoriesActivity categories = launch(PostCategoriesActivity.class, intent(PostCategoriesActivity.class));
        RecyclerView list = categories.findViewById(R.id.list);
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        // A category title ends with its post count written in Persian digits, five for the first
        // category.
        assertTrue(texts(list, R.id.title).get(0).endsWith("(۵)"));
        tap(list, 0);

        PostsActivity posts = follow(PostsActivity.class);
        View progress = posts.findViewById(R.id.progress);
        RecyclerView postList = posts.findViewById(R.id.list);
        waitUntil(() -> postList.getAdapter().getItemCount() == 4);
        assertEquals(View.GONE, progress.getVisibility());
        scrollToBottom(postList);
        // Five posts arrive as a full first page of four plus a second page of one.
        waitUntil(() -> postList.getAdapter().getItemCount() == 5);
        settle();
        posts.onRefresh();
        // A tap while the refresh loads waits for its rows.
        tap(postList, 0);
        assertEquals(4, postList.getAdapter().getItemCount());

        PostActivity post = follow(PostActivity.class);
        // The post screen repeats the tapped row's title, and its body is loaded as data with a
        // base URL rather than from a URL.
        assertEquals(texts(postList, R.id.title).get(0), ((TextView) post.findViewById(R.id.title)).getText().toString());
        assertNotNull(shadowOf((WebView) post.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data);
    }
}
