/*
 * Binds a tile by setting its title text only; the image view keeps whatever it had when inflated.
 */
package com.mivorio.dev661033.app727779;

import com.mivorio.dev661033.app727779.databinding.ItemBinding;

public class ItemBindingUtilsImpl implements ItemBindingUtils {
    @Override
    public void bind(ItemBinding binding, String title) {
        binding.itemTitle.setText(title);
    }
}
