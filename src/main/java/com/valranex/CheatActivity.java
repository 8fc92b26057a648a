/*
 * Lets the user view, add, edit, delete and toggle cheat codes for the ROM whose path arrives in
 * the launching intent, with CheatManager holding the data. CheatManager exposes the lists names,
 * codes and enabledList, which line up by index. refreshCheatList rebuilds the whole ListView from
 * them after each add, update or delete, so list positions double as CheatManager indexes. An edit
 * is passed through shared state: the options menu or context menu sets selectedIndex and editMode
 * before showEditDialog opens, and saveCheat reads both when OK is pressed. Leaving by the back
 * key or the home arrow returns RESULT_OK to the caller.
 */
package com.valranex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.valranex.ads.BannerAd;
import com.valranex.ads.SmartBanner;
import com.valranex.cheat.CheatManager;
import com.valranex.utility.PlatformConfig;
import com.valranex.utility.Utility;
import com.google.android.gms.ads.AdSize;
import com.matsuemulator.psxlite.R;

import java.util.ArrayList;
import java.util.List;

public class CheatActivity extends AppCompatActivity {
	
	private BannerAd adBanner;
	/**
	 * Position of the cheat chosen from the context menu; starts at 0 and is read by saveCheat as
	 * the index to update.
	 */
	private int selectedIndex;
	private CheatManager cheatManager;
	/**
	 * The kind of change saveCheat passes to CheatManager.add; onCreate and the add menu set
	 * USER_ADD, and the context menu sets USER_UPDATE or USER_DELETE.
	 */
	private CheatManager.CheatMode editMode;

	/**
	 * Item ids for the long-press context menu, matched in onContextItemSelected.
	 */
	final int MENU_EDIT = 0;
	final int MENU_DELETE = 1;

	/**
	 * チート編集保存
	 * @param name チート名
	 * @param code チートコード
	 * @return true:OK false:NG
	 */
	private Boolean saveCheat(String name, String code){
		// A new cheat starts enabled; an update keeps the on/off state the cheat at selectedIndex
		// already had, so editing a disabled cheat leaves it disabled.
		Boolean active;
		if(editMode == CheatManager.CheatMode.USER_ADD){
			active = true;
		} else {
			active  = cheatManager.enabledList.get(selectedIndex);
		}
		// When CheatManager.add rejects the entry the list is not rebuilt, and false tells the
		// dialog to stay open and show an error toast.
		if(cheatManager.add(name, code, active, selectedIndex, editMode)){
			refreshCheatList();
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * 広告バナーを読み込む。
	 */
	private void loadBannerAd(){
		LinearLayout content = findViewById(R.id.main_layout);
		if(content != null) {
			// A warning level above zero picks BannerAd; the literal string comparison in the
			// condition is false, so the level alone decides. Otherwise a SmartBanner loads the
			// banner unit named in resources.
			int warningLev = new SaveDataManager(this).getAdWarningLevel();
			if(warningLev > 0 || "ADMOB".equals("ADFURIKUN")) {
				adBanner = new BannerAd(this, Utility.isTablet(this));
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, adBanner.getHeight());
				// Inserted at child index 1 of main_layout, so the layout must already hold at
				// least one child.
				content.addView(adBanner.getAdView(), 1, lp);
			}
			else {
				SmartBanner smartBanner = new SmartBanner(this, getString(R.string.admob_banner_id), AdSize.SMART_BANNER, "CheatActivity");
				content.addView(smartBanner.getView(), 1);
				smartBanner.loadAd();
			}
		}
	}
	
	/**
	 * チートを削除
	 * @param index 対象index
	 */
	private void deleteCheat(int index){
		// Removes the cheat from CheatManager first, then rebuilds the list so positions again
		// match CheatManager indexes.
		cheatManager.delete(index);
		refreshCheatList();
	}

	/**
	 * チートのON/OFFを設定
	 * @param index 対象index
	 * @param active true:ON false:OFF
	 */
	private void setCheatEnabled(int index, Boolean active ){
		// Only CheatManager is updated here; the click listener redraws the visible row itself.
		cheatManager.setEnabled(index, active);
	}
	
	/**
	 * ツールバーを設定
	 */
	private void setupToolbar(){
		Toolbar toolbar = this.findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null){
			actionBar.setTitle(R.string.action_cheat);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * チート編集ダイアログを表示
	 */
	private void showEditDialog(String name, String code){
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		final EditText etName = new EditText(this);
		final EditText etCode = new EditText(this);
		TextView twName = new TextView(this);
		TextView twCode = new TextView(this);

		etName.setText(name);
		etName.setInputType(InputType.TYPE_CLASS_TEXT);
		// A null code, as when adding, leaves the field empty so the sample code hint shows.
		if(code != null) {
			etCode.setText(code);
		}
		etCode.setHint(PlatformConfig.getCheatCodeSample());
		twName.setText(R.string.action_cheat_name);
		twCode.setText(R.string.action_cheat_code);
		
		layout.addView(twName);
		layout.addView(etName);
		layout.addView(twCode);
		layout.addView(etCode);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.string_edit);
        builder.setPositiveButton(android.R.string.ok, null);
		builder.setView(layout);
		builder.setNeutralButton(R.string.action_help, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showHelpDialog();
			}
		});
		builder.setNegativeButton(R.string.string_cancel, new DialogInterface.OnClickListener() {
			 
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		// The positive button gets no listener here, replacing the earlier one; its real handler
		// is attached after show so that a failed save does not dismiss the dialog.
		builder.setPositiveButton(R.string.string_ok, null);
		final AlertDialog dialog = builder.show();
		// getButton only returns the button once the dialog has been shown, which is why this
		// follows builder.show().
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = etName.getText().toString();
				String code = etCode.getText().toString();
				// On failure the dialog stays open with the typed text so the user can correct it.
				if (saveCheat(name, code) == false) {
					Toast toast
							= Toast.makeText(getApplicationContext(), R.string.action_cheat_add_error, Toast.LENGTH_LONG);
					toast.show();
				} else {
					dialog.dismiss();
				}
			}
		});
	}
	
	/**
	 * 結果を設定して終了
	 */
	private void finishWithResult(){
		// The result intent carries no extras; the caller only learns that the screen closed with
		// RESULT_OK.
		Intent intent = new Intent();
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	/**
	 * チート一覧を表示
	 */
	private void refreshCheatList(){	
		List <CheatItem> items = new ArrayList<>();
		// Relies on names, codes and enabledList having the same length and order; a shorter codes
		// or enabledList would throw here.
		for(int i=0; i<cheatManager.names.size(); i++){
			CheatItem item = new CheatItem();
			item.setName(cheatManager.names.get(i));
			item.setCode(cheatManager.codes.get(i));
			item.setEnabled(cheatManager.enabledList.get(i));
			items.add(item);
		}
		
		// A new adapter replaces the old one on every refresh, and the listeners below are set
		// again each time.
		CheatListAdapter adapter = new CheatListAdapter(this, R.layout.activity_cheat_list_item, items);
		
		ListView lv = findViewById(R.id.lv_cheat);
		if(lv != null) {
			lv.setFastScrollEnabled(true);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new ListView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					ListView listView = (ListView) parent;
					CheatItem item = (CheatItem) listView.getItemAtPosition(position);
					// Flips the row's state and mirrors it into CheatManager at the same position;
					// for example, tapping row 2 while it is on calls setEnabled(2, false).
					item.setEnabled(!item.getEnabled());
					setCheatEnabled(position, item.getEnabled());

					CheatListAdapter adapter = (CheatListAdapter) listView.getAdapter();
					// Removing and reinserting the same item at its position, then notifying,
					// makes the ListView redraw that row with the new switch state.
					adapter.remove(item);
					adapter.insert(item, position);
					adapter.notifyDataSetChanged();
				}
			});
			registerForContextMenu(lv);
		}
	}

	/**
	 * ヘルプダイアログを表示
	 */
	private void showHelpDialog(){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.action_help);
		alertDialogBuilder.setMessage(PlatformConfig.getCheatHelpMessage());
		alertDialogBuilder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		alertDialogBuilder.create();
		alertDialogBuilder.show();
	}

	/**
	 * リストビューに一覧を表示するためのアダプタ
	 */
	private class CheatListAdapter extends ArrayAdapter<CheatItem> {
        private LayoutInflater inflater;
        
		@SuppressWarnings("unused")
		public CheatListAdapter(Context context, int textViewResourceId, List<CheatItem> objects) {
            super(context, textViewResourceId, objects);
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	// Reuses convertView when the ListView passes one and inflates the row layout only for
        	// new rows.
        	final CheatItem item = getItem(position);
        	if(convertView == null){
        		convertView = inflater.inflate(R.layout.activity_cheat_list_item, null);
        	}
        	// Rows the adapter reports as disabled only get a black background and keep whatever
        	// the recycled view held; enabled rows get name, code and switch from the CheatItem.
        	if(!isEnabled(position)) {
        		convertView.setBackgroundColor(Color.BLACK);
        	}
        	else {
				final TextView twName = convertView.findViewById(R.id.tv_cheat_name);
				final TextView twCode = convertView.findViewById(R.id.tv_cheat_code);
				final Switch swActive = convertView.findViewById(R.id.sw_cheat_active);
				twName.setText(item.getName());
				twCode.setText(item.getCode());
				swActive.setChecked(item.getEnabled());
			}
        	
        	return convertView;
        }
    };
	
    /**
     * アイテムのデータクラス
     */
    private class CheatItem {
		
		/**
		 * Per-row copy filled from CheatManager in refreshCheatList; its setters change only this
		 * object, not CheatManager.
		 */
		private String name;
		private String code;
		private Boolean enabled;
		
		public String getName(){
			return this.name;
		}

		public void setEnabled(Boolean enabled){
			this.enabled = enabled;
		}

		public void setName(String name){
			this.name = name;
		}

		public String getCode(){
			return this.code;
		}
		
		public void setCode(String code){
			this.code = code;
		}

		public Boolean getEnabled() { return this.enabled; }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cheat);
		setupToolbar();
		
		// Ads load only when PlatformConfig allows them; onResume and onDestroy repeat the same
		// check.
		if(PlatformConfig.shouldShowAds(this) == true) {
			loadBannerAd();		
		}		

		Intent intent = getIntent();
		// Handed to CheatManager as is; getStringExtra gives null when the launcher left the extra
		// out.
		String romPath = intent.getStringExtra("ROM_FILE_PATH");
		// Defaults that give saveCheat a valid mode and index before any menu is used.
		selectedIndex = 0;
		editMode = CheatManager.CheatMode.USER_ADD;
		
		cheatManager = new CheatManager(this, romPath);
		cheatManager.setActive(true);
		// Must follow the CheatManager construction, since the list is read from it.
		refreshCheatList();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_cheat, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		switch(item.getItemId()) {
			case R.id.action_add:
				// Adding ignores selectedIndex's enabled state, because saveCheat makes a new
				// cheat active without reading enabledList.
				editMode = CheatManager.CheatMode.USER_ADD;
				String name1 = getString(R.string.action_cheat_name_new);
				showEditDialog(name1, null);
				ret = true;
				break;
			case R.id.action_help:
				showHelpDialog();
				ret = true;
				break;
			case android.R.id.home:
				finishWithResult();
				ret = true;
				break;
			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}
		return ret;
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(Menu.NONE, MENU_EDIT, Menu.NONE, R.string.string_edit);
		menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.string_delete);
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        // The long-pressed row's position is stored for saveCheat before either action runs, and
        // name and code are read for every item, including delete.
        selectedIndex = info.position;
        String name = cheatManager.names.get(selectedIndex);
        String code = cheatManager.codes.get(selectedIndex);
		switch (item.getItemId()) {
			case MENU_EDIT:
				editMode = CheatManager.CheatMode.USER_UPDATE;
				showEditDialog(name, code);
				break;
			case MENU_DELETE:
				editMode = CheatManager.CheatMode.USER_DELETE;
				deleteCheat(selectedIndex);
				break;
			default:
				break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	finishWithResult();
            // Returns false after finishing so the back key still falls through to the system. Any
            // other key gets the default handling.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
	
	@Override
	public void onResume() {
		super.onResume();
		// adBanner stays null when the SmartBanner path was taken or ads are off, so only a
		// BannerAd is resumed here.
		if(PlatformConfig.shouldShowAds(this) == true) {
			if(adBanner != null){
				adBanner.resume();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Same null guard as in onResume; only a BannerAd created in loadBannerAd is destroyed.
		if(PlatformConfig.shouldShowAds(this) == true) {
			if(adBanner != null){
				adBanner.destroy();
			}
		}
	}
}
