/*
 * Keeps a tile's generated binding so that onBindViewHolder reaches its views without lookups. The
 * binding's root becomes the holder's itemView.
 */
package com.mivorio.dev661033.app727779;

import android.support.v7.widget.RecyclerView;

import com.mivorio.dev661033.app727779.databinding.ItemBinding;

public class ItemViewHolder extends RecyclerView.ViewHolder {
    public final ItemBinding binding;

    public ItemViewHolder(ItemBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
    }
}
