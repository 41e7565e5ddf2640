/*
 * Supplies the ItemBindingUtils that ItemAdapter asks for on every bind.
 */
package com.mivorio.dev661033.app727779;

public interface ItemBindingProvider {
    ItemBindingUtils getItemBindingUtils();
}
