/*
 * Inflates a dashboard tile without attaching it to the parent and keeps its image and title views
 * as fields, so adapters don't search the view tree on every bind.
 */
package com.mivorio.dev661033.app727779.databinding;

import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivorio.dev661033.app727779.R;

/** The binding of a dashboard tile (R.layout.dashboard_item). */
public class ItemBinding extends ViewDataBinding {
    public final ConstraintLayout itemRoot;
    public final ImageView itemImage;
    public final TextView itemTitle;

    private ItemBinding(ConstraintLayout root) {
        super(root);
        itemRoot = root;
        // The casts assume the layout holds these ids with these view types; a missing id leaves
        // the field null.
        itemImage = (ImageView) root.findViewById(R.id.item_image);
        itemTitle = (TextView) root.findViewById(R.id.item_title);
    }

    public static ItemBinding inflate(LayoutInflater inflater, ViewGroup parent) {
        // The attach flag is false because the recycler view adds the row itself. The cast fails
        // if the layout's root is not a ConstraintLayout.
        return new ItemBinding((ConstraintLayout) inflater.inflate(R.layout.dashboard_item, parent, false));
    }
}
