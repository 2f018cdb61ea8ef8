/*
 * Shows an album's title, artist and artwork in an alert and sends a playlistcontrol command for
 * the album id when Play or Add is tapped. All inputs live in the fragment's argument Bundle, so
 * the two newInstance forms differ only in who builds it. Commands go through whatever SqueezeCmd
 * ServerManager holds at the moment of the tap, and no result comes back to the dialog.
 */
package com.garmerex.android.squeezectrl.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.garmerex.android.squeezectrl.ServerManager;
import com.garmerex.android.squeezectrl.SqueezeCtrl;
import com.garmerex.android.squeezectrl.server.SqueezeCmd;

import java.io.Serializable;

/**
 * Album info from the jukebox grid or the cover: artwork (an image URL or a drawable id), album
 * and artist. Play loads the album on the current player and Add appends it.
 */
public class AlbumPopup extends DialogFragment {

    public static AlbumPopup newInstance(String album, String artist, Object artwork, String albumId) {
        Bundle args = new Bundle();
        args.putString("album", album);
        args.putString("artist", artist);
        // The cast means artwork must be Serializable or null; a boxed Integer resource id and a
        // String URL both qualify.
        args.putSerializable("artwork", (Serializable) artwork);
        args.putString("albumId", albumId);
        return newInstance(args);
    }

    /**
     * args: albumId, album, artist, artwork.
     */
    public static AlbumPopup newInstance(Bundle args) {
        AlbumPopup popup = new AlbumPopup();
        popup.setArguments(args);
        return popup;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = requireArguments();
        ImageView cover = new ImageView(requireContext());
        cover.setAdjustViewBounds(true);
        // Bundle.get returns the stored object without a type, which lets one key carry either
        // form of artwork.
        Object artwork = args.get("artwork");
        // A Number is taken as a drawable resource id, and any other non-null value as an image
        // URL through toString. With null, no image is set and the view stays empty.
        if (artwork instanceof Number) {
            cover.setImageResource(((Number) artwork).intValue());
        } else if (artwork != null) {
            SqueezeCtrl.imageLoader.displayImage(artwork.toString(), cover, SqueezeCtrl.imageOptions);
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(args.getString("album"))
                .setMessage(args.getString("artist"))
                .setView(cover)
                .setPositiveButton("Play", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The album id is read from the arguments at tap time; a missing albumId
                        // becomes the text album_id:null in the command.
                        send("load", args.getString("albumId"));
                    }
                })
                .setNeutralButton("Add", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        send("add", args.getString("albumId"));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * Builds the command parameters as cmd:<cmd> and album_id:<id>; for example, "add" with id
     * "42" gives cmd:add and album_id:42. When ServerManager has no SqueezeCmd, the tap is
     * silently ignored.
     */
    private static void send(String cmd, String albumId) {
        SqueezeCmd squeezeCmd = ServerManager.getSqueezeCmd();
        if (squeezeCmd != null) {
            squeezeCmd.sendCommand(null, "playlistcontrol", "cmd:" + cmd, "album_id:" + albumId);
        }
    }
}
