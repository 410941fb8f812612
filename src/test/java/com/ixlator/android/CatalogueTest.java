/*
 * Robolectric tests of the catalogue flow against the local test API set up in AppTest. They cover
 * category taps, PDF entries, paged and filtered product lists, product sheets, image downloads
 * for the home grid and the fallback to InternetActivity. Most tests first store a registered
 * user, then launch a screen directly or through home(), and poll with waitUntil until network
 * answers are applied on the main looper. Two tests point the image URLs at a raw ServerSocket
 * served from a background thread, so they control exactly what bytes a download receives.
 */
package com.ixlator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.gson.Gson;
import com.ixlator.android.activities.CategoriesActivity;
import com.ixlator.android.activities.InternetActivity;
import com.ixlator.android.activities.MainActivity;
import com.ixlator.android.activities.PdfActivity;
import com.ixlator.android.activities.ProductsActivity;
import com.ixlator.android.activities.ViewActivity;
import com.ixlator.android.adapters.CategoriesAdapter;
import com.ixlator.android.structure.Category;
import com.ixlator.android.utilities.G;
import com.synnapps.carouselview.CarouselView;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class CatalogueTest extends AppTest {

    @Test
    public void aParentCategoryOpensItsChildrenWithTheirImages() {
        MainActivity main = home();
        // Discards any screen MainActivity started by itself, such as a pending alert, so the
        // follow below sees the screen the tap starts.
        started();
        // Position 0 of the home grid is expected to be a category with children.
        tap(main.findViewById(R.id.list), 0);

        CategoriesActivity categories = follow(CategoriesActivity.class);
        View progress = categories.findViewById(R.id.progress);
        RecyclerView list = categories.findViewById(R.id.list);
        // The parent has three children, and the ring must be hidden once they arrive.
        waitUntil(() -> list.getAdapter().getItemCount() == 3);
        assertEquals(View.GONE, progress.getVisibility());
        for (String image : new String[]{ "cat2.png", "cat3.png", "cat4.png" }) {
            // Each child's image must be saved under G.ImagesPath with its file name and be
            // non-empty.
            waitUntil(() -> new File(G.ImagesPath + image).length() > 0);
        }

        tap(list, 0);
        Intent products = started();
        assertEquals(ProductsActivity.class.getName(), products.getComponent().getClassName());
        // The first child's id, 2, is passed on as category_id; 0 would mean the extra is missing.
        assertEquals(2, products.getIntExtra("category_id", 0));
    }

    @Test
    public void aPdfCategoryOpensItsFile() {
        MainActivity main = home();
        started();
        // Position 1 is a PDF category, whose tap goes straight to PdfActivity.
        tap(main.findViewById(R.id.list), 1);

        PdfActivity pdf = follow(PdfActivity.class);
        assertEquals("کاتالوگ عمومی", ((TextView) pdf.findViewById(R.id.title)).getText().toString());
        // The file path is resolved against G.websiteUrl, which AppTest points at the test
        // server's port.
        assertEquals(G.websiteUrl + "files/catalog.pdf",
                shadowOf((WebView) pdf.findViewById(R.id.content)).getLastLoadedUrl());
    }

    /**
     * Opens the product list for a category directly, with a fixed title, without passing through
     * the home screen.
     */
    private ProductsActivity products(int categoryId) {
        Intent intent = intent(ProductsActivity.class);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("category_title", "شیر توپی");
        return launch(ProductsActivity.class, intent);
    }

    @Test
    public void productsArePagedAndTheFiltersGuideShowsOnce() {
        register();
        ProductsActivity products = products(2);
        RecyclerView list = products.findViewById(R.id.list);
        // The first page holds four products.
        waitUntil(() -> list.getAdapter().getItemCount() == 4);
        assertEquals(Arrays.asList("IX-1001", "IX-1002", "IX-1003", "IX-1004"), texts(list, R.id.code));
        // Showing the filters guide records it in the stored user, so it is not shown again.
        assertEquals(1, G.db.getUser().products_filter_guide);

        // Each scroll to the bottom loads the next page: four more products, then the last single
        // one, nine in total.
        scrollToBottom(list);
        waitUntil(() -> list.getAdapter().getItemCount() == 8);
        scrollToBottom(list);
        waitUntil(() -> list.getAdapter().getItemCount() == 9);

        // Lets earlier work finish, so no page load is still running when the refresh starts.
        settle();
        products.onRefresh();
        // Scrolling while the refresh loads binds none of the emptied rows.
        list.scrollBy(0, -100000);
        // The refresh reloads only the first page.
        waitUntil(() -> list.getAdapter().getItemCount() == 4);
        ViewGroup decor = (ViewGroup) products.getWindow().getDecorView();
        int guides = 0;
        // Counts showcase overlays attached to the window; the guide must be there exactly once,
        // even after the refresh.
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof ShowcaseView) guides++;
        }
        assertEquals(1, guides);
    }

    private LinearLayout openFilters(ProductsActivity products) {
        RecyclerView list = products.findViewById(R.id.list);
        waitUntil(() -> list.getAdapter().getItemCount() == 4);
        // The filters button opens a dialog with three filter rows.
        products.findViewById(R.id.filters_btn).performClick();
        LinearLayout container = ShadowDialog.getLatestDialog().findViewById(R.id.container);
        assertEquals(3, container.getChildCount());
        // Once laid out, each spinner reports its first item, "" (no filter).
        waitUntil(() -> container.getChildAt(2).getWidth() > 0);
        return container;
    }

    @Test
    public void aFilterChoiceReloadsTheList() {
        register();
        ProductsActivity products = products(2);
        AppCompatSpinner material = openFilters(products).getChildAt(1).findViewById(R.id.spinner);
        // Index 0 is the empty no-filter entry, so index 1 is the first real material.
        assertEquals("Steel (304)", material.getItemAtPosition(1));
        material.setSelection(1);
        RecyclerView list = products.findViewById(R.id.list);
        // Choosing it refetches page one with the filter, which gives a different set of four
        // codes.
        waitUntil(() -> texts(list, R.id.code).equals(Arrays.asList("IX-1001", "IX-1002", "IX-1006", "IX-1008")));
    }

    @Test
    public void theUnchangedFiltersDoNotRefetch() {
        register();
        ProductsActivity products = products(2);
        RecyclerView list = products.findViewById(R.id.list);
        waitUntil(() -> list.getAdapter().getItemCount() == 4);
        // A request now would find no server and open the internet screen.
        server.stop();
        openFilters(products);
        settle();
        // A request would have failed and finished this screen, so it still running shows no
        // request was sent.
        assertFalse(products.isFinishing());
    }

    @Test
    public void theFiltersDialogKeepsTheNextPage() {
        register();
        ProductsActivity products = products(2);
        openFilters(products);
        // Opening the filters without changing one leaves the paging intact, so the next scroll
        // still appends page two in order.
        settle();
        RecyclerView list = products.findViewById(R.id.list);
        scrollToBottom(list);
        waitUntil(() -> list.getAdapter().getItemCount() == 8);
        assertEquals(Arrays.asList("IX-1001", "IX-1002", "IX-1003", "IX-1004", "IX-1005", "IX-1006", "IX-1007",
                "IX-1008"), texts(list, R.id.code));
    }

    @Test
    public void aFilterChosenWhileAPageLoadsIsKept() {
        register();
        ProductsActivity products = products(2);
        AppCompatSpinner material = openFilters(products).getChildAt(1).findViewById(R.id.spinner);
        // Starts a refresh whose answer is still pending when the filter is chosen.
        products.onRefresh();
        // Chosen before the refresh's answer is handled.
        material.setSelection(1);
        // Calls the listener directly, so the choice is handled now and not only after a later
        // layout pass.
        material.getOnItemSelectedListener().onItemSelected(material, null, 1, 1);
        RecyclerView list = products.findViewById(R.id.list);
        // The list must end up filtered, not replaced by the unfiltered refresh that was already
        // running.
        waitUntil(() -> texts(list, R.id.code).equals(Arrays.asList("IX-1001", "IX-1002", "IX-1006", "IX-1008")));
    }

    @Test
    public void aProductSheetShowsItsAttributesPlansAndPdf() {
        register();
        ProductsActivity products = products(2);
        RecyclerView list = products.findViewById(R.id.list);
        waitUntil(() -> list.getAdapter().getItemCount() == 4);
        tap(list, 0);

        ViewActivity sheet = follow(ViewActivity.class);
        // The sheet's container becomes visible once the product's details are loaded.
        waitUntil(() -> sheet.findViewById(R.id.container).getVisibility() == View.VISIBLE);
        // The details table has five rows, and the carousel's pager has four pages.
        assertEquals(5, ((TableLayout) sheet.findViewById(R.id.details)).getChildCount());
        CarouselView carousel = sheet.findViewById(R.id.carouselView);
        assertEquals(4, ((ViewPager) carousel.getChildAt(0)).getAdapter().getCount());

        sheet.findViewById(R.id.pdf_btn).performClick();
        Intent pdf = started();
        assertEquals(PdfActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals("IX-1001", pdf.getStringExtra("title"));
        // The PDF address ends with a product path built from the product's id and title.
        assertTrue(pdf.getStringExtra("url").endsWith("/fa/products/pdf/1/IX-1001"));
    }

    @Test
    public void aPdfLinkKeepsTheWholeTitle() {
        register();
        Intent intent = intent(ViewActivity.class);
        intent.putExtra("product_id", 1);
        // A title with a space and a slash must reach the URL as a single path segment.
        intent.putExtra("product_title", "IX 1001/A");
        ViewActivity sheet = launch(ViewActivity.class, intent);
        sheet.findViewById(R.id.pdf_btn).performClick();
        // getLastPathSegment decodes the segment, so the whole title comes back only if the slash
        // was encoded rather than splitting the path.
        assertEquals("IX 1001/A", Uri.parse(started().getStringExtra("url")).getLastPathSegment());
    }

    /** What an image server writes to one connection. */
    private interface Answer {
        /**
         * Writes one HTTP answer, called after the request headers have been read.
         */
        void write(Socket socket) throws Exception;
    }

    /** Answers each connection to the socket, after reading its request, until the socket closes. */
    private static void serve(ServerSocket images, Answer answer) {
        new Thread(() -> {
            while (!images.isClosed()) {
                // try-with-resources closes each connection after its answer, which also ends a
                // body sent without a length.
                try (Socket socket = images.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Reads request lines up to the blank line that ends the headers; a connection
                    // closed early throws and is skipped by the catch.
                    while (!request.readLine().isEmpty()) {
                    }
                    answer.write(socket);
                } catch (Exception e) {
                    // closed with the test
                }
            }
        }).start();
    }

    /** The home screen's category list, with categories whose images come from the given server. */
    private RecyclerView homeWithImages(ServerSocket images, String... names) {
        register();
        List<Category> categories = new ArrayList<>();
        for (String name : names) {
            Category category = new Category();
            category.title = name;
            // Each image URL points at the given socket with the category name as its path, and
            // the test then looks for that name as the saved file.
            category.image = "http://127.0.0.1:" + images.getLocalPort() + "/" + name;
            category.type = "products";
            categories.add(category);
        }
        // MainActivity parses G.data in onCreate, so it must be set before the launch.
        G.data = new Gson().toJson(categories);
        RecyclerView list = launch(MainActivity.class, intent(MainActivity.class)).findViewById(R.id.list);
        // Waits until the last row is bound, so every row has started loading its image.
        waitUntil(() -> list.findViewHolderForAdapterPosition(names.length - 1) != null);
        return list;
    }

    @Test
    public void aBrokenImageDownloadLeavesNoFile() throws Exception {
        try (ServerSocket images = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            // Each answer promises 4096 bytes, sends 1024 and then resets the connection.
            serve(images, socket -> {
                OutputStream out = socket.getOutputStream();
                // Promises 4096 bytes but sends only 1024.
                out.write("HTTP/1.1 200 OK\r\nContent-Length: 4096\r\n\r\n".getBytes());
                out.write(new byte[1024]);
                out.flush();
                // The pause lets the client begin reading and show its ring before the failure.
                Thread.sleep(200);
                // Linger with a timeout of 0 makes the close send a reset instead of a normal end,
                // so the client's read fails partway.
                socket.setSoLinger(true, 0);
            });
            RecyclerView list = homeWithImages(images, "broken.png");
            View ring = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.progress);
            // The ring must show during the download and then hide after the failure.
            waitUntil(() -> ring.getVisibility() == View.VISIBLE);
            waitUntil(() -> ring.getVisibility() == View.GONE);
            // No partial file may remain under the image's name.
            assertFalse(new File(G.ImagesPath + "broken.png").exists());
        }
    }

    @Test
    public void aRowRecycledDuringADownloadKeepsItsOwnImage() throws Exception {
        try (ServerSocket images = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            // Holds back each image answer until the row has been rebound.
            CountDownLatch release = new CountDownLatch(1);
            // A 12-pixel square PNG, told apart from the 5-pixel file already on disk.
            byte[] wide = png(12);
            // Sent without a length, so that no finished percent rebinds the rows.
            serve(images, socket -> {
                release.await();
                OutputStream out = socket.getOutputStream();
                out.write("HTTP/1.1 200 OK\r\nConnection: close\r\n\r\n".getBytes());
                out.write(wide);
            });
            // kept.png exists before the launch, so its row shows the stored 5-pixel image without
            // downloading.
            Files.write(Paths.get(G.ImagesPath + "kept.png"), png(5));
            RecyclerView list = homeWithImages(images, "wide.png", "kept.png");
            // The first row's holder is bound to the second category while the first downloads.
            CategoriesAdapter.FeedListRowHolder holder =
                    (CategoriesAdapter.FeedListRowHolder) list.findViewHolderForAdapterPosition(0);
            // Rebinding holder 0 to position 1 recycles it while the first row's download is still
            // held back.
            list.getAdapter().bindViewHolder(holder, 1);
            release.countDown();
            waitUntil(() -> new File(G.ImagesPath + "wide.png").exists());
            settle();
            // Width 5 shows the finished 12-pixel download did not replace the image of the holder
            // that now shows kept.png.
            assertEquals(5, ((BitmapDrawable) holder.image.getDrawable()).getBitmap().getWidth());
        }
    }

    private static byte[] png(int width) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A square RGB image of the given side, left with its initial all-zero pixels.
        ImageIO.write(new BufferedImage(width, width, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Test
    public void listScreensOpenTheInternetScreenWithoutATokenOrAnAnswer() {
        // With no user stored, the request carries no token, and the screen must hand over to
        // InternetActivity.
        ProductsActivity unregistered = products(2);
        waitUntil(() -> unregistered.isFinishing());
        follow(InternetActivity.class);

        register();
        // With the server stopped the request gets no answer, which must also lead to
        // InternetActivity.
        server.stop();
        Intent intent = intent(CategoriesActivity.class);
        intent.putExtra("parent_id", 1);
        CategoriesActivity categories = launch(CategoriesActivity.class, intent);
        waitUntil(() -> categories.isFinishing());
        follow(InternetActivity.class);
    }
}
