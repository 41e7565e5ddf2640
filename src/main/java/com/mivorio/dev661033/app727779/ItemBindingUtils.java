/*
 * Implementations write one title into a tile's inflated binding views.
 */
package com.mivorio.dev661033.app727779;

import com.mivorio.dev661033.app727779.databinding.ItemBinding;

/** Fills a tile's binding. */
public interface ItemBindingUtils {
    void bind(ItemBinding binding, String title);
}
