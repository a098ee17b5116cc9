/*
 * Shows a grid of promoted apps from a list of AppItem. Each row has an icon loaded over the
 * network and a title. onCreateViewHolder inflates row_grid_item into an AppViewHolder, and
 * onBindViewHolder fills that holder from the item at its position. Tapping the icon opens the
 * item's url with an ACTION_VIEW intent through the stored context.
 */
package com.renvirix.ShreeKrishnaRingtones.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.renvirix.ShreeKrishnaRingtones.R;
import com.renvirix.ShreeKrishnaRingtones.ui.AddActivity;
import com.renvirix.ShreeKrishnaRingtones.utils.AppItem;
import com.renvirix.ShreeKrishnaRingtones.utils.NetUtils;

import java.util.ArrayList;

public class AppsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * The adapter keeps the caller's list by reference, and getItemCount reads its size on each
     * call.
     */
    private ArrayList<AppItem> items;

    public AppsAdapter(ArrayList<AppItem> items, Context context) {

        this.items = items;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_grid_item, parent, false);
        return new AppViewHolder(view);
    }


    /**
     * The casts to AppViewHolder hold because onCreateViewHolder builds that type for every view
     * type. The icon address is NetUtils.baseUrl, then /more_apps/, then the item's icon value,
     * and the placeholder drawable shows until Glide finishes loading.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        Glide.with(context)
                .load(NetUtils.baseUrl + "/more_apps/" + items.get(position).icon)
                .placeholder(R.drawable.placeholder)
                .into(((AppViewHolder) holder).icon);

        ((AppViewHolder) holder).title.setText(items.get(position).title);

        ((AppViewHolder) holder).icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the hosting context is AddActivity, its resumed flag is cleared before the
                // other app is opened.
                if (context instanceof AddActivity) {
                    ((AddActivity) context).resumed = false;
                }
                // The position is read again at tap time instead of using the bound position, so a
                // row that has moved since binding still opens its own item's url.
                context.startActivity(new Intent(
                        Intent.ACTION_VIEW, Uri.parse(items.get(holder.getAdapterPosition()).url)));
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private class AppViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView title;

        AppViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.ImgGameItemImage);
            title = itemView.findViewById(R.id.TxtGameItemText);
        }


    }
}
