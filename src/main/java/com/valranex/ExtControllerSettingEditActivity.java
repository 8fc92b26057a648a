/*
 * Lets the user bind a physical controller's keys for the emulator. dispatchKeyEvent takes every
 * non-Back key that comes from a device before the views get it. It passes only fresh key-downs to
 * assignKey. assignKey changes the device fields, nextButton and buttons, and updateViews shows
 * the new state. Save returns the name, the descriptor, the player index and the key codes as an
 * OK result. Cancel returns RESULT_CANCELED, and both buttons close the screen.
 */
package com.valranex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.matsuemulator.psxlite.R;

import java.util.ArrayList;

/**
 * 外部コントローラ編集
 * The first key picks the device (name, descriptor); then each key sets the next button in
 * ExtControllerSettingActivity's PSX buttonMap order.
 */
public class ExtControllerSettingEditActivity extends AppCompatActivity implements View.OnClickListener {

	// Same order as ExtControllerSettingActivity's PSX buttonMap (DEVICE_BUTTONS order).
	private static final String[] BUTTON_NAMES = {
			"A", "B", "X", "Y", "L1", "R1", "L2", "R2", "L3", "R3", "SELECT", "START",
			"UP", "DOWN", "LEFT", "RIGHT", "MENU", "SCREENSHOT", "QUICK SAVE", "QUICK LOAD",
			"FAST FORWARD", "REWIND"
	};

	/**
	 * deviceDescriptor stays null until a device is chosen, and updateViews and assignKey test it
	 * for that.
	 */
	private String deviceName;
	private String deviceDescriptor;
	private ArrayList<Integer> buttons;
	/**
	 * Index into BUTTON_NAMES of the slot the next key fills; at BUTTON_NAMES.length all slots are
	 * set, and later keys from that device are taken but change nothing.
	 */
	private int nextButton;

	private TextView deviceView;
	private TextView buttonView;
	private Spinner playerView;
	private Button saveButton;

	/**
	 * 表示更新
	 */
	private void updateViews() {
		if (deviceDescriptor == null) {
			deviceView.setText(R.string.ext_controller_edit_press_device);
			buttonView.setText("");
		} else {
			deviceView.setText(deviceName);
			if (nextButton < BUTTON_NAMES.length) {
				// For example, nextButton 4 asks for "L1" as button 5 of 22.
				buttonView.setText(getString(R.string.ext_controller_edit_press_button,
						BUTTON_NAMES[nextButton], nextButton + 1, BUTTON_NAMES.length));
			} else {
				buttonView.setText(R.string.ext_controller_edit_done);
			}
		}
		// Save is enabled once a device is known, even when some slots are unset; those are saved
		// as -1.
		saveButton.setEnabled(deviceDescriptor != null);
	}

	/**
	 * キー割り当て
	 * @return true: the key was taken
	 */
	private boolean assignKey(KeyEvent event) {
		InputDevice device = event.getDevice();
		if (device == null) {
			return false;
		}
		// Switching devices resets nextButton but not buttons, so the earlier device's codes stay
		// until they are overwritten.
		if (deviceDescriptor == null || !deviceDescriptor.equals(device.getDescriptor())) {
			// A key of another controller picks that controller and starts over.
			deviceName = device.getName();
			deviceDescriptor = device.getDescriptor();
			nextButton = 0;
		} else if (nextButton < BUTTON_NAMES.length) {
			buttons.set(nextButton, event.getKeyCode());
			nextButton++;
		}
		updateViews();
		return true;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Keys are taken before the views get them, so a controller's buttons don't move focus or
		// press Save/Cancel. Back still closes the screen.
		if (event.getKeyCode() != KeyEvent.KEYCODE_BACK && event.getDevice() != null) {
			// Key-ups and auto-repeats return true without assigning, so holding one key fills
			// only one slot.
			if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
				return assignKey(event);
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_ext_controller_edit_save:
				Intent data = new Intent();
				data.putExtra("DEVICE_NAME", deviceName);
				data.putExtra("DEVICE_DESCRIPTOR", deviceDescriptor);
				// Spinner position 0 is player "1" and 1 is player "2".
				data.putExtra("PLAYER", playerView.getSelectedItemPosition());
				data.putIntegerArrayListExtra("DEVICE_BUTTONS", buttons);
				setResult(Activity.RESULT_OK, data);
				finish();
				break;
			case R.id.btn_ext_controller_edit_cancel:
				setResult(Activity.RESULT_CANCELED);
				finish();
				break;
			default:
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ext_controller_setting_edit);
		setTitle(R.string.action_ext_controller);

		deviceView = findViewById(R.id.tv_ext_controller_edit_device);
		buttonView = findViewById(R.id.tv_ext_controller_edit_button);
		playerView = findViewById(R.id.sp_ext_controller_edit_player);
		saveButton = findViewById(R.id.btn_ext_controller_edit_save);
		saveButton.setOnClickListener(this);
		findViewById(R.id.btn_ext_controller_edit_cancel).setOnClickListener(this);

		ArrayAdapter<String> players = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new String[] {"1", "2"});
		players.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		playerView.setAdapter(players);

		Intent intent = getIntent();
		buttons = new ArrayList<>(BUTTON_NAMES.length);
		for (int i = 0; i < BUTTON_NAMES.length; i++) {
			buttons.add(-1);
		}
		// When the device is preset, a first key from that same device goes straight into slot 0
		// rather than selecting the device.
		if ("update".equals(intent.getStringExtra("OPERATION_TYPE"))) {
			deviceName = intent.getStringExtra("DEVICE_NAME");
			deviceDescriptor = intent.getStringExtra("DEVICE_DESCRIPTOR");
			playerView.setSelection(intent.getIntExtra("PLAYER", 0));
			ArrayList<Integer> stored = intent.getIntegerArrayListExtra("DEVICE_BUTTONS");
			// A shorter stored list leaves the remaining slots at -1, and a longer one is cut at
			// 22 entries.
			for (int i = 0; stored != null && i < stored.size() && i < buttons.size(); i++) {
				buttons.set(i, stored.get(i));
			}
		}
		updateViews();
	}
}
