package com.brirato.vyslib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public final class MoreAppsDialog extends DialogFragment {
    /**
     * Set from the host each time the dialog attaches, so a recreated dialog serves its new host.
     */
    MoreAppsListener listener;      // Use this instance of the interface to deliver action events
    // Imported from calling Activity
    private int[] imageIds;
    private int[] adNames;

    // Operation
    private ImageView adImage;
    private TextView progressText;
    private TextView adTitleText;
    int adCount;
    int currentIndex;
    private int imageSize;

    // Construct and return instance
    public static MoreAppsDialog newInstance(Activity activity, int[] imageIds, int[] adNames) {
        MoreAppsDialog frag = new MoreAppsDialog();
        // Verify that the host activity implements the callback interface
        try {
            frag.listener = (MoreAppsListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement Dialog_MoreApps_Listener");
        }

        Bundle args = new Bundle();
        args.putIntArray("imageids", imageIds);
        args.putIntArray("adnames", adNames);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (MoreAppsListener) activity;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public final void showAd(int index) {
        // Requires 0 <= index < adCount, with adNames at least as long as imageIds. imageSize and
        // the views are set in onCreateDialog, so call this only after it.
        int imageid = imageIds[index];
        Bitmap b = BitmapLoader.loadResourceBitmap(this.getResources(), imageid, imageSize, imageSize, Bitmap.Config.RGB_565);
        adImage.setImageBitmap(b);
        // 1-based, e.g. index 0 of 5 shows "1 of 5".
        String progStr = (index+1)+" of "+adCount;
        progressText.setText(progStr);
        adTitleText.setText(adNames[index]);
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get extras
        int nCallerID = getArguments().getInt("callerid");
        imageIds = getArguments().getIntArray("imageids");
        adNames = getArguments().getIntArray("adnames");
        // adCount follows imageIds; adNames must have at least as many entries.
        adCount = imageIds.length;

        // Set progress to 0 upon opening
        currentIndex = 0;

        // Dialog GUI
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View moreapps = inflater.inflate(LayoutIds.dialog_moreapps, null);

        // Apply background Layout
        builder.setView(moreapps);

        // Image View
        adImage = (ImageView)moreapps.findViewById(ViewIds.adimage);
        // 256dp converted to pixels for the current density, used as the square load limit.
        imageSize = (int) PlatformUtils.dpToPx(256.0f, getResources());

        progressText = (TextView)moreapps.findViewById(ViewIds.textview_progress);
        adTitleText = (TextView)moreapps.findViewById(ViewIds.textview_adtitle);

        // Show first ad in sequence
        showAd(0);

        // Set dialog title, etc
        builder.setTitle(getString(StringIds.dialog_title_moreapps))
                .setNegativeButton(StringIds.dialog_btn_next, new NextListener(this))
                .setPositiveButton(StringIds.dialog_btn_download, new DownloadClickListener(this));

        // Create the AlertDialog object and return it
        AlertDialog adddialog = builder.create();
        // show() comes first so getButton returns real buttons. Replacing their click listeners
        // stops the automatic dismiss after Next or Download.
        adddialog.show();
        adddialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new DownloadButtonListener(this,adddialog));
        adddialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new NextButtonListener(this,adddialog));
        return adddialog;
    }
}
