/*
 * Shows and changes the folder for save data, kept in the default SharedPreferences under
 * settings_other_save_data_path_key, where an empty string means the default directory from
 * PlatformConfig.getRomDirectory(). The text in pathView doubles as the starting point of the
 * folder chooser. onFolderSelection saves a new path only after a writability probe succeeds, and
 * the reset button stores the empty string again. A native ad is inserted at the top on create and
 * rebuilt on each configuration change.
 */
package com.valranex;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.folderselector.FolderChooserDialog;
import com.valranex.ads.NativeAdBanner;
import com.valranex.utility.PlatformConfig;
import com.valranex.utility.Utility;
import com.google.android.gms.ads.AdSize;
import com.matsuemulator.psxlite.R;

import java.io.File;

public class SaveFolderSelectActivity extends AppCompatActivity implements View.OnClickListener, FolderChooserDialog.FolderCallback {

	private TextView pathView;
	private NativeAdBanner adBanner;
	/**
	 * Default SharedPreferences, set in onCreate before any button can reach it.
	 */
	private SharedPreferences prefs;

	/**
	 * 上部のバナーを表示.
	 * Show Top Native Express Ad.
	 */
	private void updateAd() {
		LinearLayout topLinearLayout = findViewById(R.id.topLinearLayout);
		if (topLinearLayout != null) {
			SaveDataManager saveDataManager = new SaveDataManager(this);
			// Ads appear only while the warning level is zero or below.
			if (saveDataManager.getAdWarningLevel() <= 0) {
				// Removing the old banner first leaves a single banner in the layout after a
				// configuration change.
				if(adBanner != null){
					topLinearLayout.removeView(adBanner.getView());
				}

				AdSize adSize;
				String adid;

				if (Utility.isTablet(this)) {
					if (isPortrait()) {
						adSize = new AdSize(AdSize.FULL_WIDTH, 320);
						adid = getString(R.string.admob_native_large_id);
					} else {
						adSize = new AdSize(AdSize.FULL_WIDTH, 132);
						adid = getString(R.string.admob_native_middle_id);
					}
				} else {
					if (isPortrait()) {
						adSize = new AdSize(AdSize.FULL_WIDTH, 250);
						adid = getString(R.string.admob_native_large_id);
					} else {
						adSize = new AdSize(AdSize.FULL_WIDTH, 80);
						adid = getString(R.string.admob_native_small_id);
					}
				}
				adBanner = new NativeAdBanner(this, adid, adSize, "SaveFolderSelectActivity");
				topLinearLayout.addView(adBanner.getView(), 3);
				adBanner.loadAd();
			}
		}
	}

	/**
	 * ツールバーのセットアップ.
	 */
	private void setupToolbar() {
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.setTitle(R.string.settings_other_save_data_path);
			bar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * イベントリスナー登録.
	 */
	private void bindButtons() {
		Button userSelectButton = findViewById(R.id.button_user_select);
		if(userSelectButton != null){
			userSelectButton.setOnClickListener(this);
		}

		Button buttonReset = findViewById(R.id.button_reset_default);
		if (buttonReset != null ) {
			buttonReset.setOnClickListener(this);
		}
	}

	/**
	 * ユーザー指定のフォルダを選択.
	 */
	private void chooseFolder() {
		// The dialog opens at the path currently displayed, which is either the saved folder or
		// the default.
		String lastPath = pathView.getText().toString();
		// show(this) works because this activity implements FolderCallback, which receives
		// onFolderSelection and onFolderChooserDismissed.
		new FolderChooserDialog.Builder(this)
				.chooseButton(R.string.md_choose_label)
				.initialPath(lastPath)
				.tag("optional-identifier")
				.show(this);
	}

	/**
	 * 保存フォルダをリセット.
	 */
	private void resetFolder() {
		SharedPreferences.Editor editor = prefs.edit();
		// Stores an empty string rather than removing the key; onCreate reads an empty value as
		// unset and shows the default.
		editor.putString("settings_other_save_data_path_key", "");
		editor.apply();
		String rootPath = PlatformConfig.getRomDirectory();
		pathView.setText(rootPath);
	}

	/**
	 * 縦向きかどうか.
	 * @return 結果
	 */
	private boolean isPortrait() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	@Override
	public void onFolderSelection(FolderChooserDialog dialog, File folder) {

		String folderPath = folder.getAbsolutePath();
		boolean isWritable;
		// A folder counts as writable if mkdirs succeeds: a missing folder is created outright,
		// and an existing one gets a probe subfolder permission_test that is deleted again.
		try{
			File testFolder = new File(folderPath);
			if(!testFolder.exists()){
				isWritable = testFolder.mkdirs();
			}else{
				File testFile = new File(folderPath+"/permission_test");
				isWritable = testFile.mkdirs();
				if(isWritable){
					testFile.delete();
				}
			}
		}catch(SecurityException e){
			// A SecurityException from the file calls counts as not writable.
			e.printStackTrace();
			isWritable = false;
		}

		// Only a writable folder is saved and displayed; otherwise a toast reports it and the
		// previous path stays.
		if(isWritable){
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("settings_other_save_data_path_key", folderPath);
			editor.apply();
			pathView.setText(folderPath);
		}else{
			Toast.makeText(getApplicationContext(),getString(R.string.string_select_save_folder_no_writeable),Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onFolderChooserDismissed(FolderChooserDialog dialog) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button_user_select:
				chooseFolder();
				break;
			case R.id.button_reset_default:
				resetFolder();
				break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (PlatformConfig.shouldShowAds(this)) {
			updateAd();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_save_folder_select);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		setupToolbar();

		pathView = findViewById(R.id.tv_save_folder_path);
		String defaultPath = PlatformConfig.getRomDirectory();

		//prefから取得。未設定または存在しない場合はデフォルトパスを表示
		String savePath = prefs.getString("settings_other_save_data_path_key", "");
		File file = new File(savePath);

		// A saved path that no longer exists shows the default instead, but the stored preference
		// itself is left unchanged.
		if (savePath.equals("") || !file.exists()) {
			pathView.setText(defaultPath);
		}else{
			pathView.setText(savePath);
		}

		if (PlatformConfig.shouldShowAds(this)) {
			updateAd();
		}

		// Buttons are bound last, once prefs and pathView are ready.
		bindButtons();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){

		boolean ret = false;

		if(keyCode== KeyEvent.KEYCODE_BACK){
			finish();
		}else{
			ret=super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}
}
