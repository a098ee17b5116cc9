/*
 * Pages through a list of drawable resource ids, one image per page. A long press on a page asks
 * for confirmation in a dialog and then sets that image as the device wallpaper. instantiateItem
 * inflates each page, adds it to the pager itself and returns the page view as its key. That is
 * why isViewFromObject compares by identity and destroyItem removes that same object.
 */
package com.renvirix.ShreeKrishnaRingtones.adapters;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.renvirix.ShreeKrishnaRingtones.R;

import java.io.IOException;
import java.util.ArrayList;

public class ImagePagerAdapter extends PagerAdapter {

    /**
     * The empty list is replaced in the constructor by the caller's list, which is kept by
     * reference.
     */
    private ArrayList<Integer> images = new ArrayList<>();
    private Context context;

    public ImagePagerAdapter(Context context, ArrayList<Integer> images) {
        this.context = context;
        this.images = images;
    }

    @Override
    public int getCount() {
        return images.size();
    }


    /**
     * The pager expects this method to add the page to the parent itself, so inflation passes
     * false and addView follows.
     */
    @Override
    public Object instantiateItem(ViewGroup parent, final int position) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.imageitem, parent, false);
        final ImageView imgImage = v.findViewById(R.id.ImgImage);
        imgImage.setImageResource(images.get(position));

        imgImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                new AlertDialog.Builder(context)
                        .setMessage("Set as wallpaper?")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The wallpaper is set from the same resource id the page shows.
                                // On IOException only the stack trace is printed and no toast
                                // appears.
                                WallpaperManager myWallpaperManager = WallpaperManager.getInstance(context);
                                try {
                                    myWallpaperManager.setResource(images.get(position));
                                    Toast.makeText(context, "Wallpaper changed successfully", Toast.LENGTH_SHORT).show();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
                // Returning true consumes the long press so it is not handled further.
                return true;
            }
        });
        parent.addView(v);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup parent, int position, Object object) {
        // The cast expects the root of the imageitem layout to be a LinearLayout, matching the
        // view that instantiateItem returned.
        parent.removeView((LinearLayout) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

}
