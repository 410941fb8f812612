/*
 * Tests the product code search screen, which receives its code as an intent extra. Results load
 * four per page as the list scrolls, and a tap opens the product sheet with the row's id and code.
 * An unknown code shows the not-found text, and a refresh starts again from the first page.
 */
package com.ixlator.android;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ixlator.android.activities.SearchActivity;
import com.ixlator.android.activities.ViewActivity;

import java.util.Arrays;

import org.junit.Test;

public class SearchTest extends AppTest {

    private SearchActivity search(String code) {
        register();
        Intent intent = intent(SearchActivity.class);
        intent.putExtra("code", code);
        return launch(SearchActivity.class, intent);
    }

    @Test
    public void resultsArePagedAndATapOpensTheProductSheet() {
        // A lowercase code still finds the uppercase product codes, so matching ignores case.
        SearchActivity search = search("ix-100");
        RecyclerView list = search.findViewById(R.id.list);
        waitUntil(() -> list.getAdapter().getItemCount() == 4);
        assertEquals(View.GONE, search.findViewById(R.id.progress).getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.not_found_text).getVisibility());
        scrollToBottom(list);
        // Nine results arrive as 4, then 8, then 9, with one scroll to the bottom per page.
        waitUntil(() -> list.getAdapter().getItemCount() == 8);
        scrollToBottom(list);
        waitUntil(() -> list.getAdapter().getItemCount() == 9);
        // Index 8 is the single row of the third page.
        assertEquals("شیر توپی", texts(list, R.id.category_title).get(8));

        tap(list, 0);
        Intent sheet = started();
        assertEquals(ViewActivity.class.getName(), sheet.getComponent().getClassName());
        // The sheet receives the first row's product id as an int extra and its code as the title.
        assertEquals(1, sheet.getIntExtra("product_id", 0));
        assertEquals("IX-1001", sheet.getStringExtra("product_title"));
    }

    @Test
    public void anUnknownCodeShowsTheNotFoundText() {
        SearchActivity search = search("ZZ-1");
        waitUntil(() -> search.findViewById(R.id.not_found_text).getVisibility() == View.VISIBLE);
        assertEquals(0, ((RecyclerView) search.findViewById(R.id.list)).getAdapter().getItemCount());
    }

    @Test
    public void aRefreshStartsAgainFromTheFirstPage() {
        SearchActivity search = search("ix-100");
        RecyclerView list = search.findViewById(R.id.list);
        waitUntil(() -> list.getAdapter().getItemCount() == 4);
        scrollToBottom(list);
        waitUntil(() -> list.getAdapter().getItemCount() == 8);
        settle();
        search.onRefresh();
        // Scrolling while the refresh loads binds none of the emptied rows.
        list.scrollBy(0, 100000);
        // Once the refresh finishes, only the first page's four codes remain, in order.
        waitUntil(() -> texts(list, R.id.code).equals(Arrays.asList("IX-1001", "IX-1002", "IX-1003", "IX-1004")));
    }
}
