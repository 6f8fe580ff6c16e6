/*
 * Feeds a list of settings items into a RecyclerView, with one inflated row per item showing its
 * icon and title. RecyclerView calls onCreateViewHolder and onBindViewHolder, which hand off to
 * createHolder and bindItem. A tap on a row reaches the listener registered through
 * setOnItemClickListener, carrying the row's position. The constructor keeps the caller's list by
 * reference, so that list sets the item count.
 */
package com.elvonia.core.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvonia.core.AppResources;

import java.util.ArrayList;

public class SettingsAdapter extends RecyclerView.Adapter {
 private Context context;
    private ArrayList<SettingsFragment.SettingsItem> items;
    private SettingsFragment.OnItemClickListener listener;

    public SettingsAdapter(Context context, ArrayList<SettingsFragment.SettingsItem> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Taps made before a listener is registered are dropped, and the view argument is not passed
     * on.
     */
    private void onItemClick(int position, View view) {
        if (listener != null) {
            listener.onItemSelected(position);
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return this.createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder is the only source of holders for this adapter.
        this.bindItem((SettingsAdapter.ItemHolder)holder, position);
    }

    public void setOnItemClickListener(SettingsFragment.OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Reads the item at position twice, once for the icon and once for the title.
     */
    public void bindItem(final SettingsAdapter.ItemHolder holder, final int position) {
        holder.iconView.setImageResource(this.items.get(position).getIconRes());
        holder.nameView.setText(this.items.get(position).getTitle());
        // The listener is set on nameView's root view and captures the position at bind time. Each
        // rebind replaces it with a listener for the new position.
        holder.nameView.getRootView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SettingsAdapter.this.onItemClick(position, view);

            }
        });
    }

    public SettingsAdapter.ItemHolder createHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(AppResources.LayoutResources.setting_item_view, parent, false);
        // The qualified this.new ties the inner ItemHolder to this adapter instance.
        return this.new ItemHolder(v);
    }

    /**
     * Looks up the icon and title views once per inflated row, so binding does not search the
     * layout again.
     */
    public class ItemHolder extends RecyclerView.ViewHolder {
        public ImageView iconView;
        public TextView nameView;

        public ItemHolder(View view) {
            super(view);
            this.iconView = view.findViewById(AppResources.IdResources.setting_icon);
            this.nameView = view.findViewById(AppResources.IdResources.setting_name);
        }
    }
}
