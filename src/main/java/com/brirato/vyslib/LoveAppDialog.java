package com.brirato.vyslib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.plus.PlusOneButton;

// Dialog for requesting love
public final class LoveAppDialog extends DialogFragment {

    /**
     * Set in onCreateDialog and used in onResume, which runs after it.
     */
    PlusOneButton plusOneButton = null;  // Plus one button

    // New instance with proper arguments
    public static LoveAppDialog newInstance(final Activity activity) {
        LoveAppDialog frag = new LoveAppDialog();
        // Package name is kept in the arguments so onResume can rebuild the URL after recreation.
        String packageName = activity.getPackageName();
        Bundle args = new Bundle();
        args.putString("packagename", packageName);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Dialog GUI
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View background = inflater.inflate(LayoutIds.dialog_loveourapp, null);

        // Apply background Layout
        builder.setView(background);
        plusOneButton = (PlusOneButton) background.findViewById(ViewIds.plus_one_button);

        // Add star click function
        LinearLayout tap = (LinearLayout)background.findViewById(ViewIds.layout_stars);
        // Tapping the star row opens the store page through RateAppClickListener.
        tap.setOnClickListener(new RateAppClickListener(this));

        // Set dialog title, etc
        builder.setTitle(StringIds.dialog_title_love)
                .setNegativeButton(StringIds.dialog_btn_cancel, new LoveAppCancelListener(this));

        // Create the AlertDialog object and return it
        return builder.create();
    }

    // Upon resume, update the plus-one intent for current package id
    @Override
    public final void onResume() {
        // Re-initialized on every resume. The 0 is the activity request code passed to the button.
        super.onResume();
        // Update G+ button state
        if (plusOneButton != null) {
            String sPackageName = getArguments().getString("packagename");
            String sUrl = "https://market.android.com/details?id="+sPackageName;
            plusOneButton.initialize(sUrl, 0);
        }
    }

}
