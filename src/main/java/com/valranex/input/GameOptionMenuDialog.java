/*
 * Shows a borderless, full-screen menu of in-game actions on a transparent background and reports
 * the tapped item to a registered listener. The host sets the listener and, before the view is
 * built, the mode. onCreateDialog configures the window. onCreateView inflates the items and wires
 * them all to one shared click handler. In BIOS mode it also removes the screenshot, load, save,
 * cheat, reset and change-disk items.
 */
package com.valranex.input;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.matsuemulator.psxlite.R;

public class GameOptionMenuDialog extends DialogFragment {
    /**
     * Static, so the value is shared by every instance of the dialog and stays set after a dialog
     * is gone. onCreateView reads it, so setMode must come before the view is built. It must not
     * be given null, because mode.equals would then throw.
     */
    private static String mode = "";
    private GameOptionMenuListener listener;

    /**
     * Optional; when it is unset, tapping an item only closes the dialog.
     */
    public void setListener(GameOptionMenuListener listener) {
        this.listener = listener;
    }

    public void setMode(String type) {
        mode = type;
    }

    /**
     * Receives the view id of the tapped item, one of the R.id.item_playing_menu_* ids, so
     * implementations compare against those ids.
     */
    public interface GameOptionMenuListener {
        void onOptionSelected(int id);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog optionMenuDialog = new Dialog(getActivity());
        optionMenuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        optionMenuDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        optionMenuDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Touching outside the menu or pressing back closes it without calling the listener.
        optionMenuDialog.setCanceledOnTouchOutside(true);
        optionMenuDialog.setCancelable(true);
        return optionMenuDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_game_option_menu, null);
        LinearLayout topLayout = view.findViewById(R.id.layout_top);
        // One handler serves every item: it forwards the clicked view's id and then dismisses, so
        // the menu closes after each choice whether or not a listener is set.
        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onOptionSelected(v.getId());
                }
                dismiss();
            }
        };
        view.findViewById(R.id.item_playing_menu_screen_shot).setOnClickListener(clickListener);
        view.findViewById(R.id.item_playing_menu_change_disk).setOnClickListener(clickListener);
        view.findViewById(R.id.item_playing_menu_load).setOnClickListener(clickListener);
        view.findViewById(R.id.item_playing_menu_save).setOnClickListener(clickListener);
        view.findViewById(R.id.item_playing_menu_cheat).setOnClickListener(clickListener);
        view.findViewById(R.id.item_playing_menu_controller).setOnClickListener(clickListener);
        view.findViewById(R.id.item_playing_menu_reset).setOnClickListener(clickListener);
        view.findViewById(R.id.item_playing_menu_exit).setOnClickListener(clickListener);
        if (!"PSX".equals("PSX")) {
            TextView changeDiskBtn = view.findViewById(R.id.item_playing_menu_change_disk);
            topLayout.removeView(changeDiskBtn);
        }
        // Only the mode test varies here. With mode BIOS, six of the eight wired items are taken
        // out of layout_top, which leaves controller and exit.
        if ("PSX".equals("PSX") && mode.equals("BIOS")) {
            TextView screenShotBtn = view.findViewById(R.id.item_playing_menu_screen_shot);
            topLayout.removeView(screenShotBtn);
            TextView loadBtn = view.findViewById(R.id.item_playing_menu_load);
            topLayout.removeView(loadBtn);
            TextView saveBtn = view.findViewById(R.id.item_playing_menu_save);
            topLayout.removeView(saveBtn);
            TextView cheatBtn = view.findViewById(R.id.item_playing_menu_cheat);
            topLayout.removeView(cheatBtn);
            TextView resetBtn = view.findViewById(R.id.item_playing_menu_reset);
            topLayout.removeView(resetBtn);
            TextView changeDiskBtn = view.findViewById(R.id.item_playing_menu_change_disk);
            topLayout.removeView(changeDiskBtn);
        }
        return view;
    }

}
