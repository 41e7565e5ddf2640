/*
 * Called by ItemAdapter with the clicked tile's root view and that tile's holder.
 */
package com.mivorio.dev661033.app727779;

import android.view.View;

public interface ItemClickListener {
    void onItemClick(View view, ItemViewHolder viewHolder);
}
