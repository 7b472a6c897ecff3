package com.brirato.nicehair;

import android.content.DialogInterface;
import android.widget.Toast;

import com.brirato.vyslib.PlatformUtils;

import java.io.File;

/* package */ final class SavePhotoListener implements DialogInterface.OnClickListener {

    final ActivityEditor editor;
    final File photoFile;

    /* package */ SavePhotoListener(final ActivityEditor editor, final File photoFile) {
        this.editor = editor;
        this.photoFile = photoFile;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // The toast with the saved path appears only when saveBitmap returns true.
                // Otherwise, and for the negative button, the dialog closes with no message here.
                if (editor.saveBitmap(photoFile)) {
                    PlatformUtils.showToast(editor.getString(R.string.msg_photosaved) + photoFile.toString(), Toast.LENGTH_LONG, editor);
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                break;
        }
    }
}
