/*
 * Opens the input a server item loop needs and turns the answer into command parts. showForItems
 * looks at the first loop item: a "slider" key makes an InputDialog showing a SeekBar, and any
 * other loop becomes a SelectionDialog of the items' texts. processExtras is a static helper for
 * receivers of these results. The slider's state lives only in the arguments, which onCreateDialog
 * reads back.
 */
package com.garmerex.android.squeezectrl.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmerex.android.squeezectrl.SqueezeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Input for a server item loop: a slider item (one with "slider", "min", "max", "initial") gets
 * this slider dialog, any other loop a SelectionDialog. The slider answers with
 * SliderDialog.POSITIVE_RETURN {action: the slider's own action, item, value}.
 */
public class InputDialog extends DialogFragment {

    public static void showForItems(FragmentManager fragmentManager, Object[] items,
                                    HashMap<String, Object> menuItem, Bundle extras,
                                    String callbackId) {
        // A null or empty loop shows nothing.
        if (items == null || items.length == 0) {
            return;
        }
        // The dialog title is the menu item's "text", or none when no menu item is given.
        String title = menuItem != null ? (String) menuItem.get("text") : null;
        // Only the first item decides; a slider loop uses that item alone and ignores the rest.
        if (items[0] instanceof Map && ((Map<?, ?>) items[0]).containsKey("slider")) {
            InputDialog dialog = new InputDialog();
            Bundle args = new Bundle();
            args.putString("callbackId", callbackId);
            args.putString("title", title);
            // Copied into a HashMap so the argument is serializable.
            args.putSerializable("slider", new HashMap<>((Map<?, ?>) items[0]));
            args.putSerializable("item", menuItem);
            dialog.setArguments(args);
            dialog.show(fragmentManager, "slider_dialog");
        } else {
            // The display texts and the values list come from the same array in the same order, so
            // the index SelectionDialog sends picks the matching item.
            String[] display = new String[items.length];
            for (int i = 0; i < items.length; i++) {
                display[i] = String.valueOf(((Map<?, ?>) items[i]).get("text"));
            }
            SelectionDialog.newInstance(callbackId, title, display,
                    new ArrayList<>(Arrays.asList(items)), extras).show(fragmentManager, "selection_dialog");
        }
    }

    /**
     * Turns a dialog result into the command parts its receivers use. "action" is the one given
     * or else the item's go (or do) action, copied, with the value put in its params: in place of
     * a "__TAGGEDINPUT__" param, or under the name a "valtag" param gives. A "__INPUT__" param, or
     * a value with no such param, goes to "actionParams" to be appended to the command.
     */
    @SuppressWarnings("unchecked")
    public static void processExtras(Bundle args) {
        Object action = args.get("action");
        Object item = args.get("item");
        // A given action wins; otherwise the item's actions map supplies "go", or "do" when "go"
        // is absent.
        if (action == null && item instanceof Map && ((Map<?, ?>) item).get("actions") instanceof Map) {
            Map<?, ?> actions = (Map<?, ?>) ((Map<?, ?>) item).get("actions");
            action = actions.get("go") != null ? actions.get("go") : actions.get("do");
        }
        // With no usable action the bundle is left as it was, with no "action" and no
        // "actionParams" added.
        if (!(action instanceof Map)) {
            return;
        }
        // New maps are made for the action and its params, so the item's stored maps are never
        // changed.
        HashMap<String, Object> newAction = new HashMap<>((Map<String, Object>) action);
        HashMap<String, Object> params = new HashMap<>();
        if (newAction.get("params") instanceof Map) {
            params.putAll((Map<String, Object>) newAction.get("params"));
        }
        Object value = args.get("value");
        ArrayList<Object> actionParams = new ArrayList<>();
        boolean used = false;
        // Loops over a copy of the keys because "__INPUT__" keys are removed during the loop.
        // Example: params {cmd: "x", term: "__TAGGEDINPUT__"} with value "abc" give {cmd: "x",
        // term: "abc"} and an empty actionParams. With {q: "__INPUT__"} instead, q is dropped and
        // actionParams becomes ["abc"]. Several "__INPUT__" keys are added in HashMap order.
        for (String key : new ArrayList<>(params.keySet())) {
            if ("__TAGGEDINPUT__".equals(params.get(key))) {
                params.put(key, value);
                used = true;
            } else if ("__INPUT__".equals(params.get(key))) {
                params.remove(key);
                actionParams.add(value);
                used = true;
            }
        }
        // Example: params {valtag: "volume"} with value "30" become {volume: "30"}.
        if (params.get("valtag") instanceof String) {
            params.put((String) params.remove("valtag"), value);
            used = true;
        }
        // A value that matched no placeholder is appended; a null value adds nothing.
        if (!used && value != null) {
            actionParams.add(value);
        }
        newAction.put("params", params);
        args.putSerializable("action", newAction);
        args.putSerializable("actionParams", actionParams);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = requireContext();
        final Bundle args = requireArguments();
        // The slider's min, max and initial default to 0, 100 and min.
        final Map<?, ?> slider = (Map<?, ?>) args.getSerializable("slider");
        final int min = SqueezeUtils.asInt(slider.get("min"), 0);
        final SeekBar seekBar = new SeekBar(context);
        // The SeekBar always starts at 0, so the range is shifted by min. With min 10, max 50 and
        // initial 30, the bar gets max 40 and progress 20, and OK sends "30" (20 + 10).
        seekBar.setMax(SqueezeUtils.asInt(slider.get("max"), 100) - min);
        seekBar.setProgress(SqueezeUtils.asInt(slider.get("initial"), min) - min);
        return new AlertDialog.Builder(context)
                .setTitle(args.getString("title"))
                .setView(seekBar)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Unlike processExtras, this prefers "do" over "go".
                        Map<?, ?> actions = (Map<?, ?>) slider.get("actions");
                        Object action = actions == null ? null
                                : actions.get("do") != null ? actions.get("do") : actions.get("go");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(
                                new Intent("com.garmerex.android.squeezectrl.dialog.SliderDialog.POSITIVE_RETURN")
                                        .addCategory(args.getString("callbackId"))
                                        .putExtra("action", action == null ? null : new HashMap<>((Map<?, ?>) action))
                                        .putExtra("item", args.getSerializable("item"))
                                        .putExtra("value", String.valueOf(seekBar.getProgress() + min)));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
