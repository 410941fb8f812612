/*
 * Lists the products of one category, given by the category_id and category_title intent extras,
 * and loads them page by page from a JSON endpoint with Volley. Each response also supplies the
 * filters, which become spinner rows in a dialog. fetchFeeds requests url. Its response handler
 * stores the next page link back into url, sets end for the scroll listener, and turns each item
 * into a Product that keeps the details matching a filter label. Picking a spinner value records
 * it in myFilters and rebuilds url as page one of the filtered query. A pull to refresh drops
 * every filter. The loading flag allows one request at a time, and a response for an outdated url
 * triggers a fresh fetch.
 */
package com.ixlator.android.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.ixlator.android.R;
import com.ixlator.android.adapters.ProductsAdapter;
import com.ixlator.android.structure.Product;
import com.ixlator.android.structure.User;
import com.ixlator.android.utilities.ActivityEnhanced;
import com.ixlator.android.utilities.G;
import com.ixlator.android.widgets.IranSansButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductsActivity extends ActivityEnhanced
        implements SwipeRefreshLayout.OnRefreshListener {

    private String TAG = "my_request";

    /**
     * Tag handed to addToRequestQueue with every request this activity queues.
     */
    private String tag_string_req = "tag_string_req";

    /**
     * Holds the URL the next fetchFeeds call requests. onCreate, each response with a next link,
     * each filter choice and onRefresh replace it, and the response handler compares it with the
     * URL its request used.
     */
    private String url = G.url + "products";
    /**
     * Self link of the last page received; a filter choice whose rebuilt URL equals it does not
     * refetch.
     */
    private String currentUrl;

    private RecyclerView list;
    private SwipeRefreshLayout swipeLayout;
    private CircularProgressView progressView;

    private IranSansButton filtersBtn;

    private TextView title;

    private List<Product> products;
    private ProductsAdapter adapter;

    /**
     * Filters of the latest response, keyed by detail name; each entry has a label and an items
     * object whose keys are the selectable values.
     */
    private JSONObject filtersObject;
    private JSONArray filtersNames;
    /**
     * Value picked for each filter, keyed by filter name. It supplies the query parameters built
     * on a selection and the preselected spinner entry each time the rows are rebuilt.
     */
    private Map<String, String> myFilters;

    private Dialog dlg;

    private LinearLayout container;

    private int category_id;

    /**
     * True while no further page is known; it starts true so scrolling cannot fetch before the
     * first response has set it.
     */
    private Boolean end = true;

    /**
     * Set by onRefresh or a filter choice so the next fetchFeeds empties the list first; a
     * response carrying a next link resets it.
     */
    private boolean clearProducts = false;
    /**
     * Set while a request is out and cleared in every response path, so overlapping fetchFeeds
     * calls return at once.
     */
    private boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_products);
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        Bundle extras = getIntent().getExtras();
        // getExtras is dereferenced directly, so the starting intent must carry extras; a missing
        // category_id reads as 0.
        category_id = extras.getInt("category_id");
        String category_title = extras.getString("category_title");

        url += "?ProductsSearch[category_id]=" + category_id;

        filtersObject = new JSONObject();
        myFilters = new HashMap<>();

        // Must run before the container lookup below, because it creates dlg and sets the layout
        // that holds the container.
        dialogIni();

        container = dlg.findViewById(R.id.container);

        progressView = findViewById(R.id.progress);

        filtersBtn = findViewById(R.id.filters_btn);
        filtersBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.show();
            }
        });

        title = findViewById(R.id.title);
        title.setText(category_title);

        swipeLayout = findViewById(R.id.swipeRefresh);
        swipeLayout.setOnRefreshListener(this);
        // Deferred with post so the first fetch runs after the view is attached and the refresh
        // indicator can be drawn.
        swipeLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeLayout.setRefreshing(true);
                fetchFeeds();
            }
        });

        list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // load the next page once the bottom is reached
                if (!recyclerView.canScrollVertically(1)) {
                    // end being false means a next link is stored in url, so this loads that page;
                    // the loading guard drops repeated scroll events.
                    if (!end) {
                        fetchFeeds();
                    }
                }
            }
        });
        filtersNames = new JSONArray();

        // fetchFeeds only changes this list in place and then notifies the adapter.
        products = new ArrayList<Product>();
        adapter = new ProductsAdapter(G.currentActivity, products);
        list.setAdapter(adapter);
    }

    public void fetchFeeds() {
        if (!isNetworkAvailable())
            return;

        if (loading) {
            return;
        }

        if (clearProducts) {
            products.clear();
            adapter.notifyDataSetChanged();
        }

        swipeLayout.setRefreshing(true);
        loading = true;

        // Kept because url can be replaced before this response arrives.
        final String requestUrl = url;
        StringRequest strReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A filter or refresh chosen while this page loaded has set a new url, which is
                // fetched instead.
                if (!url.equals(requestUrl)) {
                    // Cleared first because fetchFeeds returns at once while loading is set.
                    loading = false;
                    fetchFeeds();
                    return;
                }
                try {
                    progressView.setVisibility(View.VISIBLE);
                    G.checkResponse(response);
                    JSONObject jObj = new JSONObject(response);
                    // Filters arrive with every page, so the dialog rows are removed and rebuilt
                    // from this response.
                    filtersObject = jObj.getJSONObject("filters");
                    filtersNames = filtersObject.names();
                    container.removeAllViews();

                    JSONObject meta = jObj.getJSONObject("meta");
                    JSONObject pagination = jObj.getJSONObject("pagination");
                    currentUrl = pagination.getString("self");

                    int currentPage = meta.getInt("currentPage");
                    int pageCount = meta.getInt("pageCount");

                    // On page 2 of 3 with a next link, url moves to page 3 and end becomes false;
                    // on page 3 of 3 end turns true. More pages but no next link leaves url and
                    // end unchanged.
                    if (currentPage < pageCount) {
                        if (pagination.has("next")) {
                            clearProducts = false;
                            url = pagination.getString("next");
                            end = false;
                        }
                    }
                    else {
                        end = true;
                    }

                    JSONArray items = jObj.getJSONArray("items");

                    for (int i = 0; i < items.length(); i++) {
                        JSONObject obj = items.getJSONObject(i);

                        Product product = new Product();
                        product.id = obj.getInt("id");
                        product.code = obj.getString("code");
                        product.h_plan = obj.getString("h_plan");
                        product.c_plan = obj.getString("c_plan");
                        // details arrives as a string holding JSON, so it is parsed a second time
                        // into an object.
                        product.details = new JSONObject(obj.getString("details"));
                        product.extra = new ArrayList<>();

                        // collect the product details that have a matching filter label
                        Iterator<String> iterator = filtersObject.keys();
                        // For a filter key weight whose details also contain weight, extra gets a
                        // map with label_en weight, label_fa the filter's label and value the
                        // detail's value; details with no filter entry are not copied.
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            JSONObject filterObject = filtersObject.getJSONObject(key);
                            if (product.details.has(key)) {
                                Map<String, String> detail = new HashMap<>();
                                detail.put("label_en", key);
                                detail.put("label_fa", filterObject.getString("label"));
                                detail.put("value", product.details.getString(key));
                                product.extra.add(detail);
                            }
                        }

                        // Skips a product the list already contains, as judged by Product's
                        // equals.
                        if (!products.contains(product))
                            products.add(product);
                    }

                    // Builds one dialog row per filter, each with a spinner listing the filter's
                    // item keys in the order the JSON object yields them.
                    Iterator<String> iterator = filtersObject.keys();
                    while (iterator.hasNext()) {
                        final String key = iterator.next();
                        JSONObject filterObject = filtersObject.getJSONObject(key);
                        View filtersRow = getLayoutInflater().inflate(R.layout.filters_row, null);
                        TextView label = filtersRow.findViewById(R.id.label);
                        label.setText(filterObject.getString("label"));

                        final ArrayList<String> spinnerData = new ArrayList<>();
                        // Stays -1 when no value is recorded for this filter, or when the recorded
                        // value is not among the items; the spinner then stays at its first entry.
                        int selection = -1;
                        int i = 0;
                        JSONObject filterItems = filterObject.getJSONObject("items");
                        Iterator<String> itemIterator = filterItems.keys();
                        while (itemIterator.hasNext()) {
                            String item = itemIterator.next();
                            spinnerData.add(item);
                            // With items a, b and c and myFilters holding b for this key,
                            // selection ends as 1.
                            if (myFilters.containsKey(key)) {
                                if (myFilters.get(key).equals(item)) {
                                    selection = i;
                                }
                            }
                            i++;
                        }

                        final AppCompatSpinner spinner = filtersRow.findViewById(R.id.spinner);
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                                G.currentActivity, R.layout.list_item_spinner, spinnerData);
                        adapter.setDropDownViewResource(R.layout.list_item_spinner_dropdown);
                        spinner.setAdapter(adapter);
                        if (selection != -1)
                            spinner.setSelection(selection);
                        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parentView, View
                                    selectedItemView, int position, long id) {
                                // Read from the spinner, not from position, so the stored value is
                                // the item text that goes into the query.
                                String chosenItem = spinner.getSelectedItem().toString();
                                // The first layout reports the item already shown, which changes
                                // no filter.
                                if (myFilters.containsKey(key) ? chosenItem.equals(myFilters.get(key))
                                        : position == 0)
                                    return;
                                // Choosing the first item of a filter that has no recorded value
                                // returns above, so that item is never stored until another one
                                // has been picked; after that every change is recorded.
                                myFilters.put(key, chosenItem);
                                // rebuild the query from all selected filters
                                url = G.url + "products?ProductsSearch%5Bcategory_id%5D=" + category_id;
                                // Filters with an empty value are left out of the query. Each
                                // value is encoded with Uri.encode, and brackets are written as
                                // %5B and %5D.
                                for (Map.Entry<String, String> entry : myFilters.entrySet()) {
                                    String subKey = entry.getKey();
                                    String subValue = entry.getValue();
                                    if (!subValue.equals("")) {
                                        url += "&ProductsSearch%5B" + subKey + "%5D=" +
                                                Uri.encode(subValue);
                                    }
                                }
                                // Uri.encode leaves parentheses unescaped, so they are replaced by
                                // hand here.
                                url = url.replace("(", "%28");
                                url = url.replace(")", "%29");
                                // With category 5 and color set to red the result is G.url
                                // followed by
                                // products?ProductsSearch%5Bcategory_id%5D=5&ProductsSearch%5Bcolor%5D=red&page=1&.
                                url += "&page=1&";
                                // If a request is still out, fetchFeeds returns at once; that
                                // request's response then sees the changed url and fetches again
                                // with clearProducts still set.
                                if (!url.equals(currentUrl)) {
                                    clearProducts = true;
                                    fetchFeeds();
                                    swipeLayout.setRefreshing(true);
                                    dlg.dismiss();
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parentView) {
                            }

                        });
                        // The row's spinner listener captures key and spinner, so each row updates
                        // only its own filter.
                        container.addView(filtersRow);
                    }

                    container.setVisibility(View.VISIBLE);
                    progressView.setVisibility(View.GONE);

                    // The ArrayAdapter declared in the loop is scoped to its body, so this adapter
                    // is the products list adapter.
                    adapter.notifyDataSetChanged();
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    msg("Error: " + e.getMessage(), Toast.LENGTH_LONG);
                }
                finally {
                    // In finally, so the indicator and the loading flag are reset after success
                    // and after a JSON error alike.
                    swipeLayout.setRefreshing(false);
                    loading = false;

                    // The guide flag is stored with the user record, so once it is saved as 1 the
                    // showcase is not built again on later responses.
                    User user = G.db.getUser();

                    // show the filters guide only once
                    if (user.products_filter_guide == 0) {
                        ViewTarget target = new ViewTarget(filtersBtn);
                        new ShowcaseView.Builder(G.currentActivity)
                                .setContentTitle("برای جستجوی محصولات بر اساس مشخصات فنی اینجا کلیک کنید")
                                .hideOnTouchOutside()
                                .setStyle(R.style.CustomShowcaseTheme)
                                .useDecorViewAsParent()
                                .setTarget(target)
                                .build();
                        user.products_filter_guide = 1;
                        G.db.updateUser(user);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                msg("Error: " + error.getMessage(), Toast.LENGTH_LONG);
                swipeLayout.setRefreshing(false);
                loading = false;

                // No network response at all, or a 401 status, opens InternetActivity and finishes
                // the current activity; any other status only shows the toast.
                NetworkResponse response = error.networkResponse;
                if (response != null && response.statusCode == 401) {
                    Intent intent = new Intent(G.currentActivity, InternetActivity.class);
                    G.currentActivity.startActivity(intent);
                    G.currentActivity.finish();
                }
                else if (response == null) {
                    Intent intent = new Intent(G.currentActivity, InternetActivity.class);
                    G.currentActivity.startActivity(intent);
                    G.currentActivity.finish();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                params.put("Accept", "application/json");
                params.put("apikey", G.key);

                if (G.user != null) {
                    params.put("Authorization", "Bearer " + G.user.token);
                }
                return params;
            }
        };
        G.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Pull to refresh goes back to page one with no filters. Replacing myFilters means the next
     * row rebuild preselects nothing, and clearProducts empties the list.
     */
    @Override
    public void onRefresh() {
        url = G.url + "products?ProductsSearch[category_id]=" + category_id + "&page=1&";
        clearProducts = true;
        myFilters = new HashMap<>();
        fetchFeeds();
    }

    /**
     * Creates the filters dialog once in onCreate. Each response fills the dialog's container with
     * rows, and the close button only dismisses it because every spinner choice fetches on its
     * own.
     */
    private void dialogIni() {
        dlg = new Dialog(this);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dlg.setContentView(R.layout.filters_dialog);

        Button dlgBtn = dlg.findViewById(R.id.dismiss_btn_dlg);
        dlgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
    }
}
