/*
 * Callback through which an image picker reports a tapped grid position to its host.
 */
package com.brirato.vyslib;

// Receives the position picked in an ImagePickerDialog and the dialog's caller id
public interface ImagePickerListener {
    void onItemPicked(int selectedItem, int requestCode);
}
