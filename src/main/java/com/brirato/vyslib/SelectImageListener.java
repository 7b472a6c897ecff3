package com.brirato.vyslib;

import android.view.View;
import android.widget.AdapterView;

// A tap on the picker's grid hands the position and the caller id to the host
final class SelectImageListener implements AdapterView.OnItemClickListener {
    final ImagePickerDialog dialog;
    final int callerId;

    SelectImageListener(ImagePickerDialog dialog, int callerId) {
        this.dialog = dialog;
        this.callerId = callerId;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        dialog.listener.onItemPicked(position, callerId);
    }
}
