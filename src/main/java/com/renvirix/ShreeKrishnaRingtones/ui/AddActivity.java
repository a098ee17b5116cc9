/*
 * Builds one AppItem per entry of three parallel resource arrays (titles, icon names, URLs) and
 * shows them in a three-column grid through AppsAdapter. It passes itself to the adapter and keeps
 * the resumed flag in step with its own lifecycle.
 */
package com.renvirix.ShreeKrishnaRingtones.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.renvirix.ShreeKrishnaRingtones.R;
import com.renvirix.ShreeKrishnaRingtones.adapters.AppsAdapter;
import com.renvirix.ShreeKrishnaRingtones.utils.AppItem;

import java.util.ArrayList;

/**
 * The grid of promoted apps, listed in the bundled arrays.
 */
public class AddActivity extends AppCompatActivity {

    /** True while this screen is resumed; AppsAdapter clears it before opening an app's URL. */
    public boolean resumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add);
        Resources res = getResources();
        String[] titles = res.getStringArray(R.array.more_app_titles);
        String[] icons = res.getStringArray(R.array.more_app_icons);
        String[] urls = res.getStringArray(R.array.more_app_urls);
        ArrayList<AppItem> items = new ArrayList<>();
        // The count comes from the titles array alone, so the icon and URL arrays must have at
        // least as many entries, or an ArrayIndexOutOfBoundsException is thrown here.
        for (int i = 0; i < titles.length; i++) {
            items.add(new AppItem(icons[i], titles[i], urls[i]));
        }
        RecyclerView recycler = findViewById(R.id.recyclerApps);
        recycler.setLayoutManager(new GridLayoutManager(this, 3));
        recycler.setAdapter(new AppsAdapter(items, this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause(), so the flag is already false while the pause is carried
        // out.
        resumed = false;
        super.onPause();
    }
}
