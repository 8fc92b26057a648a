/*
 * Manages saved external-controller settings: loads them from ControllerDao into a ListView,
 * toggles a device's enabled flag on tap, and offers edit and delete from a long-press menu and
 * add from the options menu. Add and edit both open ExtControllerSettingEditActivity with
 * REQUEST_CODE_EDIT. The fields operation and selectedPosition record the kind of change and the
 * row across that round trip. onActivityResult then uses them to build or update the
 * ControllerSetting, save it and reload the list. Button assignments travel as a list ordered by
 * buttonMap, so the list the editor returns must follow the same order.
 */
package com.valranex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.valranex.storage.ControllerDao;
import com.valranex.storage.ControllerSetting;
import com.matsuemulator.psxlite.R;

import java.util.ArrayList;
import java.util.List;

public class ExtControllerSettingActivity extends AppCompatActivity {

	private enum OperationType {
		ADD, UPDATE
	}

	private OperationType operation;
	/**
	 * Key codes of the assignable buttons, in the order used for the lists exchanged with the
	 * editor; set in onCreate.
	 */
	private int[] buttonMap;
	private ControllerDao deviceStore;
	private final int REQUEST_CODE_EDIT = 100;
	private final int MENU_EDIT = 0;
	private final int MENU_DELETE = 1;
	private DeviceListAdapter adapter;
	/**
	 * Row chosen from the context menu; onActivityResult uses it to find the controller being
	 * updated.
	 */
	private int selectedPosition;

	/**
	 * ツールバーを設定
	 */
	private void setupToolbar() {
		Toolbar toolbar= this.findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.action_ext_controller);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	private void deleteDevice(int selectedDeviceNo) {
		// The object is fetched by position before anything is removed; loadDevices afterwards
		// replaces the adapter with a fresh one from the store.
		ControllerSetting obj = adapter.getItem(selectedDeviceNo);
		deviceStore.deleteController(obj);
		adapter.remove(obj);
		loadDevices();
	}

	private void setDeviceEnabled(int selectedDeviceNo, boolean isChecked) {
		// The row's flag was already flipped by the click listener; this saves it and rebuilds the
		// list from the store.
		adapter.getItem(selectedDeviceNo).setEnabled(isChecked);
		deviceStore.saveController(adapter.getItem(selectedDeviceNo));
		loadDevices();
	}

	private void loadDevices() {
		// Each call reads all controllers again and installs a new adapter, so positions match the
		// store's order after every change.
		List<ControllerSetting> devices = deviceStore.getAllControllers();

		// リストビューデータ設定
		adapter = new DeviceListAdapter(this, R.layout.activity_ext_controller_setting_list_item, devices);

		ListView lv = findViewById(R.id.lv_ext_controller);

		lv.setFastScrollEnabled(true);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ListView listView = (ListView) parent;
				ControllerSetting item = (ControllerSetting) listView.getItemAtPosition(position);
				item.setEnabled(!item.isEnabled());
				setDeviceEnabled(position, item.isEnabled());
			}
		});
		registerForContextMenu(lv);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 親クラスの呼び出し
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case REQUEST_CODE_EDIT:
				if (resultCode == Activity.RESULT_OK) {
					ControllerSetting controller;
					// A new controller starts enabled with database id -1; an update takes the
					// existing object at selectedPosition and removes it from the adapter before
					// changing it.
					if (operation == OperationType.ADD) {
						controller = new ControllerSetting();
						controller.setEnabled(true);
						controller.setDatabaseId(-1);
					}
					else {
						controller = adapter.getItem(selectedPosition);
						adapter.remove(controller);
					}
					
					Bundle extras = data.getExtras();
					String name = extras.getString("DEVICE_NAME");
					String descriptor = extras.getString("DEVICE_DESCRIPTOR");
					int player = extras.getInt("PLAYER");
					ArrayList<Integer> buttons = extras.getIntegerArrayList("DEVICE_BUTTONS");
					// Nothing is saved when the button list extra is absent.
					if (buttons != null) {
						controller.setControllerName(name);
						controller.setControllerId(descriptor);
						controller.setPlayer(player);
						// Pairs buttonMap[i] with the i-th returned value; on PSX, buttons.get(0)
						// is stored for key code 0 and buttons.get(2) for 12. The list needs at
						// least buttonMap.length entries or get throws.
						for (int i = 0; i < buttonMap.length; i++) {
							controller.setButton(buttonMap[i], buttons.get(i));
						}
						deviceStore.saveController(controller);

						loadDevices();
					}
				}
				break;
			default:
				break;
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        // The device is looked up before the switch, and its position is kept for
        // onActivityResult.
        ControllerSetting selectedDevice = adapter.getItem(info.position);
        selectedPosition = info.position;
		switch (item.getItemId()) {
			case MENU_EDIT:
				operation = OperationType.UPDATE;
				// ボタン割り当てをリストに変換
				ArrayList<Integer> buttonList = new ArrayList<>(buttonMap.length);
				for (int j = 0; j < buttonMap.length; j++) {
					buttonList.add(j, selectedDevice.getButton(buttonMap[j]));
				}

				Intent intent = new Intent(this, ExtControllerSettingEditActivity.class);
				intent.putExtra("OPERATION_TYPE", "update");
				intent.putExtra("DEVICE_DESCRIPTOR", selectedDevice.getControllerId());
				intent.putExtra("DEVICE_NAME", selectedDevice.getControllerName());
				intent.putExtra("PLAYER", selectedDevice.getPlayer());
				intent.putIntegerArrayListExtra("DEVICE_BUTTONS", buttonList);

				// The result comes back to onActivityResult under REQUEST_CODE_EDIT.
				startActivityForResult(intent, REQUEST_CODE_EDIT);
				break;
			case MENU_DELETE:
				deleteDevice(selectedPosition);
				break;
			default:
				break;
		}
        
        return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ext_controller_setting);
		setupToolbar();

		deviceStore = new ControllerDao(this);
		// loadDevices runs before buttonMap is set; this works because buttonMap is read only
		// after a menu action or an editor result.
		loadDevices();

		// 機種ごとの設定対象ボタンのキーコード
		if ("PSX".equals("WSC")) {
			buttonMap = new int[] {
					0, 1, 2, 4, 5, 6, 7, 23, 22, 18, 19, 21, 20, 8, 9, 10, 11 };
		}
		else if ("PSX".equals("GBA")) {
			buttonMap = new int[] {
					0, 1, 14, 15, 3, 2, 4, 5, 6, 7, 23, 22, 18, 19, 21, 20 };
		}
		else if ("PSX".equals("SNES")) {
			buttonMap = new int[] {
					0, 1, 12, 13, 14, 15, 3, 2, 4, 5, 6, 7, 23, 22, 18, 19, 21, 20 };
		}
		else  if ("PSX".equals("MD")) {
			buttonMap = new int[] {
					0, 1, 24, 12, 13, 25, 3, 2, 4, 5, 6, 7, 23, 22, 18, 19, 21, 20 };
		}
		else if ("PSX".equals("PSX")) {
            buttonMap = new int[] {
                    0, 1, 12, 13, 14, 15, 26, 27, 29, 30, 3, 2, 4, 5, 6, 7, 23, 22, 18, 19, 21, 20
            };
        }
		else {
			buttonMap = new int[] {
					0, 1, 3, 2, 4, 5, 6, 7, 23, 22, 18, 19, 21, 20 };
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(Menu.NONE, MENU_EDIT, Menu.NONE, R.string.string_edit);
		menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.string_delete);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_ext_controller_setting, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen without setting a result and returns false rather than passing
		// the key on.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		switch(item.getItemId()) {
			case android.R.id.home:
				finish();		
				ret = true;
				break;
			case R.id.action_add:
				// Records ADD so that onActivityResult creates a new controller instead of
				// updating the one at selectedPosition.
				operation = OperationType.ADD;
				Intent intent = new Intent(this, ExtControllerSettingEditActivity.class);
				intent.putExtra("OPERATION_TYPE", "add");
				startActivityForResult(intent, REQUEST_CODE_EDIT);
			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}
		return ret;
	}

	private class DeviceListAdapter extends ArrayAdapter<ControllerSetting> {

		private LayoutInflater inflater;

		public DeviceListAdapter(Context context, int textViewResourceId, List<ControllerSetting> objects) {
			super(context, textViewResourceId, objects);

			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ControllerSetting item = getItem(position);

			// Inflates only when no recycled view is given; rows the adapter reports as disabled
			// are painted black and keep their recycled text and switch.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.activity_ext_controller_setting_list_item, null);
			}
			if (!isEnabled(position)) {
				convertView.setBackgroundColor(Color.BLACK);
			}
			else {
				final TextView twName = convertView.findViewById(R.id.tv_ext_controller_name);
				final Switch swActive = convertView.findViewById(R.id.sw_ext_controller_active);

				twName.setText(item.getControllerName());
				swActive.setChecked(item.isEnabled());
			}
			return convertView;
		}
	};

}
