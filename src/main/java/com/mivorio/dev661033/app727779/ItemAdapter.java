/*
 * Shows a titles array as tiles. Each new holder inflates an ItemBinding, sets the image's aspect
 * ratio and gets a click listener that passes the holder on. Binding asks the provider for its
 * ItemBindingUtils each time and hands it one title. Item ids are positions.
 */
package com.mivorio.dev661033.app727779;

import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivorio.dev661033.app727779.databinding.ItemBinding;

/** The dashboard's tiles: one a title, bound through the provider's ItemBindingUtils. */
public class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder> {
    private final ItemClickListener clickListener;
    private final ItemBindingProvider bindingProvider;
    /** The tile image's width to height, such as "16:9". */
    private final String imageRatio;
    private String[] titles = new String[0];

    public ItemAdapter(ItemClickListener clickListener, ItemBindingProvider bindingProvider, String imageRatio) {
        this.clickListener = clickListener;
        this.bindingProvider = bindingProvider;
        this.imageRatio = imageRatio;
        // RecyclerView only allows this before the adapter has observers, so it sits in the
        // constructor, before setAdapter.
        setHasStableIds(true);
    }

    public void setTitles(String[] titles) {
        // The array is stored as passed. Later changes to its contents show only after another
        // notify, and a null array would make getItemCount throw.
        this.titles = titles;
        notifyDataSetChanged();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemBinding binding = ItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent);
        ((ConstraintLayout.LayoutParams) binding.itemImage.getLayoutParams()).dimensionRatio = imageRatio;
        final ItemViewHolder holder = new ItemViewHolder(binding);
        binding.getRoot().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click handler receives the holder rather than a fixed position, so it can
                // read the holder's current position when the click happens.
                clickListener.onItemClick(view, holder);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // The provider is asked for its utils on every bind, so a changed implementation takes
        // effect on the next bind.
        bindingProvider.getItemBindingUtils().bind(holder.binding, titles[position]);
    }

    @Override
    public long getItemId(int position) {
        // Position ids stay stable only while titles are not reordered or inserted, because
        // setTitles replaces the whole list.
        return position;
    }

    @Override
    public int getItemCount() {
        return titles.length;
    }
}
