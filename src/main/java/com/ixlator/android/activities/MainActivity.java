/*
 * Builds the home screen from shared state in G. It parses the category JSON in G.data into a
 * two-column grid and sends a non-empty product code to SearchActivity. It fills a navigation
 * drawer whose rows map by position onto three screens. Before returning it opens any pending
 * G.alert once, clearing the field first, and shows a notice when G.lastVersion is above the
 * installed version code. New screens are started through G.currentActivity, which
 * ActivityEnhanced sets to this activity in onCreate.
 */
package com.ixlator.android.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixlator.android.R;
import com.ixlator.android.adapters.CategoriesAdapter;
import com.ixlator.android.structure.Category;
import com.ixlator.android.structure.DrawerItem;
import com.ixlator.android.utilities.ActivityEnhanced;
import com.ixlator.android.utilities.G;

import java.util.ArrayList;
import java.util.List;

/**
 * Home screen: the top categories that SplashActivity put into G.data, a search by product code
 * and a drawer to the alerts, the news and the contact form.
 */
public class MainActivity extends ActivityEnhanced {
    private RecyclerView list;
    private CategoriesAdapter adapter;
    /**
     * Parsed once in onCreate from G.data and handed to the grid's adapter.
     */
    private List<Category> categories;
    private EditText code;
    private DrawerLayout drawerLayout;
    private ListView drawerList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Forces right-to-left layout for the whole window, and GravityCompat.START used for the
        // drawer below resolves against this direction.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        // The anonymous TypeToken subclass keeps the generic ArrayList<Category> type, so Gson
        // builds Category objects rather than plain maps.
        categories = new Gson().fromJson(G.data, new TypeToken<ArrayList<Category>>() {}.getType());
        list = findViewById(R.id.list);
        list.setLayoutManager(new GridLayoutManager(this, 2));
        adapter = new CategoriesAdapter(G.currentActivity, categories);
        list.setAdapter(adapter);

        code = findViewById(R.id.code);
        findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // matches("") is true only for the empty string, so a code made only of spaces
                // still starts a search.
                if (code.getText().toString().matches("")) {
                    msg("پر کردن تمامی فیلدهای الزامی است", Toast.LENGTH_LONG);
                    return;
                }
                Intent intent = new Intent(G.currentActivity, SearchActivity.class);
                intent.putExtra("code", code.getText().toString());
                G.currentActivity.startActivity(intent);
            }
        });

        drawerLayout = findViewById(R.id.drawer_layout);
        findViewById(R.id.menu_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        });

        // Order must match the three drawer rows added below: position 0 opens AlertsActivity, 1
        // PostCategoriesActivity and 2 ContactActivity. A row added without a screen here throws
        // ArrayIndexOutOfBoundsException when tapped.
        final Class<?>[] screens = { AlertsActivity.class, PostCategoriesActivity.class, ContactActivity.class };
        List<DrawerItem> items = new ArrayList<>();
        items.add(drawerItem(R.drawable.ic_alerts, "پیام شرکت"));
        items.add(drawerItem(R.drawable.ic_posts, "اخبار"));
        items.add(drawerItem(R.drawable.ic_contact, "تماس با ما"));

        drawerList = findViewById(R.id.drawer_list);
        drawerList.setAdapter(new ArrayAdapter<DrawerItem>(this, R.layout.drawer_item, items) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                // Reuses a recycled row when one is given and inflates only otherwise; either way
                // the icon and title are rebound for this position.
                if (view == null)
                    view = getLayoutInflater().inflate(R.layout.drawer_item, parent, false);
                ((ImageView) view.findViewById(R.id.icon)).setImageResource(getItem(position).icon);
                ((TextView) view.findViewById(R.id.title)).setText(getItem(position).title);
                return view;
            }
        });
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Closes the drawer before leaving, so it is not still open when the user comes
                // back.
                drawerLayout.closeDrawers();
                G.currentActivity.startActivity(new Intent(G.currentActivity, screens[position]));
            }
        });

        // The alert that Splash found unread opens once.
        if (G.alert != null) {
            // The alert travels as JSON in the "data" extra.
            Intent intent = new Intent(G.currentActivity, AlertActivity.class);
            intent.putExtra("data", new Gson().toJson(G.alert));
            // Cleared before starting, so a later onCreate of this screen does not open the same
            // alert again.
            G.alert = null;
            startActivity(intent);
        }

        try {
            // Compares the server's last version with this install's versionCode: lastVersion 7
            // against versionCode 6 shows the notice, while equal values do not.
            if (G.lastVersion > getPackageManager().getPackageInfo(getPackageName(), 0).versionCode)
                msg("نسخه جدید نرم افزار منتشر شده است", Toast.LENGTH_LONG);
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup throws, the trace is logged and no notice is shown.
            e.printStackTrace();
        }
    }

    /**
     * Builds one drawer row from an icon resource and its title.
     */
    private DrawerItem drawerItem(int icon, String title) {
        DrawerItem item = new DrawerItem();
        item.icon = icon;
        item.title = title;
        return item;
    }
}
