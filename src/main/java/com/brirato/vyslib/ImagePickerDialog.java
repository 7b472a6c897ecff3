/*
 * Shows a grid of image thumbnails in an AlertDialog for the host activity to pick from.
 * createInstance stores the file list, title, caller id, grid shape and scale type in the fragment
 * arguments. onCreateDialog reads these back to build the ThumbnailAdapter grid and to wire
 * SelectImageListener and CancelListener, both given this fragment and the caller id. The host
 * must implement ImagePickerListener; the cast is checked both at creation and on each attach.
 */
package com.brirato.vyslib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

public final class ImagePickerDialog extends DialogFragment {
    /**
     * Set from the host each time the picker attaches, so a recreated picker serves its new host.
     */
    ImagePickerListener listener;      // Use this instance of the interface to deliver action events

    public static ImagePickerDialog newInstance(Activity activity, String[] sfiles, String sTitle) {
        return createInstance(activity, sfiles, sTitle, ImageView.ScaleType.CENTER_CROP);
    }

    private static ImagePickerDialog createInstance(Activity activity, String[] sfiles, String sTitle, ImageView.ScaleType scaleType) {
        ImagePickerDialog frag = new ImagePickerDialog();
        // Verify that the host activity implements the callback interface
        try {
            // Casting here makes a host that lacks the interface fail at creation with a
            // descriptive message, not later when the picker attaches.
            frag.listener = (ImagePickerListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement DialogListenerImagePicker");
        }

        Bundle args = new Bundle();
        // Caller id 4000 is passed to both click handlers, so the host can tell which picker a
        // result came from.
        args.putInt("callerid", 4000);
        args.putString("dialogtitle", sTitle);
        args.putStringArray("filelist", sfiles);
        args.putInt("nCols", 2);
        args.putInt("gridWidthDP", 100);
        args.putInt("gridHeightDP", 100);
        // The scale type is stored as its enum ordinal in an int; onCreateDialog turns it back
        // with values()[ordinal].
        args.putInt("scaletype", scaleType.ordinal());
        frag.setArguments(args);
        return frag;
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (ImagePickerListener) activity;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Lets the dialog window size itself to its content.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Populate with extras
        String[] sfiles = getArguments().getStringArray("filelist");
        String sTitle = getArguments().getString("dialogtitle");
        int nCallerID = getArguments().getInt("callerid", 0);
        // The defaults (3 columns, 150 dp) apply only when an argument is missing; createInstance
        // always supplies 2 and 100.
        int nCols = getArguments().getInt("nCols", 3);
        int nGridWidthDP = getArguments().getInt("gridWidthDP", 150);
        int nGridHeightDP = getArguments().getInt("gridHeightDP", 150);
        int nScaleType = getArguments().getInt("scaletype");
        ImageView.ScaleType theScaleType = ImageView.ScaleType.values()[nScaleType];

        // Dialog GUI
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dfilelist = inflater.inflate(LayoutIds.dialog_imagegrid, null);

        builder.setView(dfilelist);

        // Dialog list view
        GridView gridview = (GridView) dfilelist.findViewById(ViewIds.grid_view_images);
        gridview.setNumColumns(nCols);
        gridview.setColumnWidth(nGridWidthDP);
        gridview.setAdapter(new ThumbnailAdapter(getActivity(), sfiles, nGridWidthDP, nGridHeightDP, theScaleType));
        gridview.setOnItemClickListener(new SelectImageListener(this, nCallerID));

        builder.setTitle(sTitle)
                .setNegativeButton(StringIds.dialog_btn_cancel, new CancelListener(this, nCallerID));

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
