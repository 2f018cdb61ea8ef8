/*
 * newInstance stores the title and entry list as fragment arguments, so the framework can rebuild
 * the dialog after recreation. onCreateDialog reads them back into a plain item list. The tapped
 * position goes out as the "index" extra of a local JUMPLIST_SELECT broadcast; no scrolling
 * happens here, and the list closes after the tap, as alert item lists do.
 */
package com.garmerex.android.squeezectrl.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

/**
 * The jukebox grid's index (first letters of artists or albums). A pick sends
 * AlbumGridFragment.JUMPLIST_SELECT {index}, which scrolls the grid there.
 */
public class AlbumJumpPopup extends DialogFragment {

    public static AlbumJumpPopup newInstance(String label, ArrayList<String> entries) {
        AlbumJumpPopup popup = new AlbumJumpPopup();
        Bundle args = new Bundle();
        args.putString("label", label);
        args.putStringArrayList("entries", entries);
        popup.setArguments(args);
        return popup;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = requireContext();
        // If newInstance was given no list, "entries" is null and toArray throws.
        ArrayList<String> entries = requireArguments().getStringArrayList("entries");
        return new AlertDialog.Builder(context)
                .setTitle(requireArguments().getString("label"))
                .setItems(entries.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // index is the position in entries; for example, tapping the third entry
                        // sends 2, so the receiver must read it against the same list order.
                        LocalBroadcastManager.getInstance(context).sendBroadcast(
                                new Intent("com.garmerex.android.squeezectrl.AlbumGridFragment.JUMPLIST_SELECT")
                                        .putExtra("index", which));
                    }
                })
                .create();
    }
}
