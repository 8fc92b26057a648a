/*
 * Lets the user pick a BIOS image, either by browsing with a file chooser or by a background scan
 * of external and removable storage, and stores the chosen path through SaveDataManager, where the
 * string "none" means no BIOS is set. Both routes pass each candidate through isValidBios, which
 * here requires a file of exactly 512 KiB with a four-byte ASCII signature in its header; the scan
 * first filters names with isBiosCandidate. The scan thread fills the shared files list and then
 * posts to handler, so the list is read and the dialogs are shown on the main thread. onCreate
 * must run first because it sets handler, the extension fields and biosPathView, which the click
 * handlers use.
 */
package com.valranex;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.valranex.ads.NativeAdBanner;
import com.valranex.filechooser.FileChooserDialog;
import com.valranex.utility.PlatformConfig;
import com.valranex.utility.Utility;
import com.google.android.gms.ads.AdSize;
import com.matsuemulator.psxlite.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PsxFileSelectActivity extends AppCompatActivity implements View.OnClickListener {

	private final String TAG = PsxFileSelectActivity.class.getSimpleName();
	private TextView biosPathView;
	/**
	 * Results of the current auto search: replaced by a new list at the start of each search,
	 * filled by the scan thread and read afterwards on the main thread.
	 */
	private List<File> files;
	/**
	 * Comma-separated list of case variants of the extension, handed to FileChooserDialog as its
	 * filter.
	 */
	private String extensionFilter;
	/**
	 * Single extension that isBiosCandidate compares ignoring case during the scan.
	 */
	private String extension;
	/**
	 * Created in onCreate on the main thread, so Runnables posted from the scan thread or from
	 * dialog callbacks run there and may touch views.
	 */
	private Handler handler;
	/**
	 * Banner currently in the layout, kept so that updateAd can remove it before inserting a
	 * replacement.
	 */
	private NativeAdBanner adBanner;

	/**
	 * 上部のバナーを表示.
	 * Show Top Native Express Ad.
	 */
	private void updateAd() {
		LinearLayout topLinearLayout = findViewById(R.id.topLinearLayout);
		if (topLinearLayout != null) {
			// Ads are shown only while the warning level from SaveDataManager is zero or below.
			if (new SaveDataManager(this).getAdWarningLevel() <= 0) {
				// Removing the previous banner first means a rotation replaces the banner instead
				// of adding a second one.
				if(adBanner != null){
					topLinearLayout.removeView(adBanner.getView());
				}

				AdSize adSize;
				String adid;

				// Height in dp and ad unit depend on device class and orientation, always at full
				// width: tablets get 320 in portrait or 132 in landscape, phones get 250 in
				// portrait or 80 in landscape.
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
				adBanner = new NativeAdBanner(this, adid, adSize, "PsxFileSelectActivity");
				// Inserted at child index 3 of the top layout, so that layout must already hold at
				// least three children.
				topLinearLayout.addView(adBanner.getView(), 3);
				adBanner.loadAd();
			}
		}
	}

	/**
	 * 指定したファイルからBIOSとして正しいファイルを再帰的に探索.
	 */
	private void scanFiles(File file) {
		// Depth-first walk: directories recurse into every child, and plain files go through the
		// cheap name check before the file is opened.
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			Log.d(TAG, "search directory = " + file.getAbsolutePath());

			try{
				// Pauses 10 ms for each directory visited; this runs on the scan thread, so the
				// main thread is not held up.
				Thread.sleep(10);
			}catch (InterruptedException e){
				e.printStackTrace();
			}
			// listFiles returns null for a directory it cannot read, and such a directory is
			// skipped.
			if (children != null) {
				for (File child : children) {
					scanFiles(child);
				}
			}
		} else {
			if (isBiosCandidate(file.getName())) {
				if(isValidBios(file.getAbsolutePath())) {
					// Runs on the scan thread; files is read on the main thread only after the
					// whole scan ends, through the posted Runnable.
					files.add(file);
				}
			}
		}
	}

	/**
	 * ファイルが対象のBIOSかどうか確認.
	 * @param fileName ファイル名
	 * @return 結果
	 */
	private boolean isBiosCandidate(String fileName) {
		boolean result = false;

		//まずは拡張子チェック
		String candidateExtension = Utility.getExtension(fileName);
		// The extension must equal extension ignoring case, so an upper-case and a lower-case bin
		// name both get past this step.
		if (candidateExtension.equalsIgnoreCase(extension)) {
			String candidateName = Utility.removeExtension(fileName);

			// The length check guards substring(0, 4): a base name like SCPH1001 passes because
			// its first four characters equal scph ignoring case, while a two-character name is
			// rejected before substring is reached.
			if (candidateName.length() >= 4) {
				if ("PSX".equals("PSX")) {
					result = candidateName.substring(0, 4).equalsIgnoreCase("scph");
				}else {
					result = candidateName.equalsIgnoreCase("disksys");
				}
			}
		}
		return result;
	}

	/**
	 * ツールバーのセットアップ.
	 */
	private void setupToolbar() {
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.setTitle(R.string.settings_core_bios_select_file);
			bar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * 正しいBiosかを判定.
	 * @param path ファイルパス
	 * @return 結果
	 */
	private boolean isValidBios(String path) {
		boolean result;

		if ("PSX".equals("PSX")) {
			result = isValidBiosFile(path);
		}else {
			result = isValidBiosSize(path);
		}
		return result;
	}
	/**
	 * イベントリスナー登録.
	 */
	private void bindButtons() {
		// Each button is wired only if the layout has it; onClick then dispatches on the view id.
		Button autoButton = findViewById(R.id.button_auto_search);
		if(autoButton != null){
			autoButton.setOnClickListener(this);
		}
		Button userSelectButton = findViewById(R.id.button_user_select);
		if(userSelectButton != null){
			userSelectButton.setOnClickListener(this);
		}

		Button userClearButton = findViewById(R.id.button_user_clear);
		if(userClearButton != null){
			userClearButton.setOnClickListener(this);
		}
	}

	/**
	 * 正しいBiosファイルかを判定.
	 * @param path ファイルパス
	 * @return 結果
	 */
	private boolean isValidBiosFile(String path) {
		boolean result = false;

		File file = new File(path);
		// length() is 0 for a missing file, so the file must both exist and be exactly 512 * 1024
		// = 524288 bytes long.
		long length = file.length();

		if (file.exists() && length == 512 * 1024) {
			result = true;
		}

		if (result) {
			//ほんとにBIOSファイルかここでベリファイする
			byte header[] = new byte[512];
			// Only the first 512 bytes are read, because the signature sits at offsets 264 to 267;
			// if opening or reading throws, header keeps its zero bytes and the check below
			// rejects the file.
			try {
				FileInputStream fi = new FileInputStream(path);
				BufferedInputStream bi = new BufferedInputStream(fi);
				bi.read(header);
				bi.close();
				fi.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// All four bytes must match the expected ASCII characters; a single mismatch turns the
			// result to false.
			if (header[264] != 'S' ||
					header[265] != 'o' ||
					header[266] != 'n' ||
					header[267] != 'y') {
				result = false;
			}
		}
		return result;
	}

	/**
	 * ユーザー指定のBIOSを選択.
	 */
	private void chooseBios() {
		//すでに選択されているファイルが存在した場合、対応したフォルダを開く
		final SaveDataManager saveDataManager = new SaveDataManager(this);

		final String lastBios = saveDataManager.getBiosFile();

		String biosFolderPath;
		if (lastBios.equals("none")) {
			biosFolderPath = "/";
		}else {
			File biosFile = new File(lastBios);
			// Opens in the folder of the last chosen BIOS, with a trailing slash; with the
			// sentinel none it opens at the root /.
			biosFolderPath = biosFile.getParent() + "/";
		}

		FileChooserDialog dialog = new FileChooserDialog(this, new FileChooserDialog.FileSelectListener() {
			@Override
			public void onFileSelected(final String file) {

				Log.d(TAG, "bios selected file : " + file);
				final String text;
				// A hand-picked file is checked the same way as an auto-search hit; an invalid
				// file is not saved, and only the toast reports it.
				boolean result = isValidBios(file);
				if (result) {
					text = "[BIOS file] " + file;
					saveDataManager.setBiosFile(file);
					// The view text is read back from SaveDataManager, so the display shows what
					// was actually stored.
					handler.post(new Runnable() {
						@Override
						public void run() {
							final String firmwareFilePath = saveDataManager.getBiosFile();
							biosPathView.setText(firmwareFilePath);
						}
					});
				} else {
					text = getString(R.string.settings_core_bios_is_not_collect);
				}

				Toast toast = Toast.makeText(PsxFileSelectActivity.this, text, Toast.LENGTH_LONG);
				toast.show();
			}
		}, biosFolderPath, extensionFilter);

		dialog.show();
	}

	/**
	 * 正しいBiosファイルサイズかを判定.
	 * @param path ファイルパス
	 * @return 結果
	 */
	private boolean isValidBiosSize(String path) {
		boolean result = false;
		File file = new File(path);
		long length = file.length();
		if (file.exists() && length == 8 * 1024) {
			result = true;
		}
		return result;
	}

	/**
	 * 自動でBIOSを検索.
	 */
	private void autoSearchBios() {
		MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
		builder.title(R.string.settings_core_bios_searching);
		builder.content(R.string.settings_core_bios_searching_message);
		// Indeterminate progress dialog that cannot be cancelled, so it stays up until the scan
		// thread posts its dismissal.
		builder.progress(true, 0);
		builder.cancelable(false);
		final MaterialDialog dialog = builder.build();
		dialog.show();
		// A fresh list for each search keeps hits from an earlier search out of this one.
		files = new ArrayList<>();

		Thread thread = new Thread(){
			public void run() {

				File sdcard = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
				// Scans primary external storage first and then each removable volume reported by
				// Utility, all on this background thread.
				scanFiles(sdcard);

				List<String> removableDirs = Arrays.asList(Utility.getRemovableStoragePaths(PsxFileSelectActivity.this));

				for(String dir : removableDirs){
					File removableDir = new File(dir);
					scanFiles(removableDir);
				}

				handler.post(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();

						if (files.size() > 0) {
							// Items are absolute paths in the order found, so the chosen index
							// maps straight back into files.
							String[] items = new String[files.size()];
							for (int i = 0; i < files.size(); i++) {
								Log.d(TAG, "found bios file = " + files.get(i));
								items[i] = files.get(i).getAbsolutePath();
							}

							MaterialDialog.Builder builder = new MaterialDialog.Builder(PsxFileSelectActivity.this);
							builder.title(R.string.settings_core_bios_chooser);
							builder.cancelable(false);
							builder.items(items);

							// Index -1 starts with nothing selected; a which below 0 means no
							// choice, and then nothing is saved.
							builder.itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
								@Override
								public boolean onSelection(MaterialDialog dialog, View v, int which, CharSequence text) {
									if (which >= 0) {
										final String selectedItem = files.get(which).getAbsolutePath();
										Log.d(TAG, "selected item = " + selectedItem);

										SaveDataManager dataManager = new SaveDataManager(PsxFileSelectActivity.this);
										//選択したBIOSファイルを保存
										dataManager.setBiosFile(selectedItem);
										handler.post(new Runnable() {
											@Override
											public void run() {
												biosPathView.setText(selectedItem);
											}
										});
										String message = "[BIOS file] " + selectedItem;

										Toast toast = Toast.makeText(PsxFileSelectActivity.this, message, Toast.LENGTH_LONG);
										toast.show();
									}
									return true;
								}
							});
							builder.positiveText(R.string.string_ok);
							builder.show();
						}else {
							String toastText = getString(R.string.settings_core_bios_not_found);
							Toast toast = Toast.makeText(PsxFileSelectActivity.this,
									toastText,
									Toast.LENGTH_LONG);
							toast.show();
						}
					}
				});

			}
		};
		thread.start();
	}

	/**
	 * 縦向きかどうか.
	 * @return 結果
	 */
	private boolean isPortrait() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * ファームウエアをクリア.
	 */
	private void clearBios() {
		SaveDataManager saveDataManager = new SaveDataManager(this);
		// Stores the sentinel none, which onCreate and chooseBios read as no BIOS chosen.
		saveDataManager.setBiosFile("none");
		biosPathView.setText(getString(R.string.settings_core_bios_select_file_user_selected));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button_user_select:
				chooseBios();
				break;
			case R.id.button_auto_search:
				autoSearchBios();
				break;
			case R.id.button_user_clear:
				clearBios();
				break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Rebuilds the banner so that its height and ad unit follow the new orientation.
		if (PlatformConfig.shouldShowAds(this)) {
			updateAd();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_psx_file_select);
		// Created before bindButtons, so no click or scan result can reach a null handler.
		handler = new Handler();
		setupToolbar();

		if ("PSX".equals("PSX")) {
			// The chooser gets the list of case variants, while extension is the single value that
			// the scan compares ignoring case.
			extensionFilter = "bin,Bin,BIN,bIn,biN";
			extension = "bin";
		}else {
			extensionFilter = "rom,Rom,ROM,rOm,roM";
			extension = "rom";
			TextView textView = findViewById(R.id.tv_bios_select_file_message0);
			textView.setText(getString(R.string.settings_core_bios_select_file_message0_for_nes));
		}

		biosPathView = findViewById(R.id.tv_bios_file);
		SaveDataManager saveDataManager = new SaveDataManager(this);
		String biosFile = saveDataManager.getBiosFile();
		// With the sentinel none the view keeps the text from the layout.
		if (!biosFile.equals("none")) {
			biosPathView.setText(biosFile);
		}

		if (PlatformConfig.shouldShowAds(this)) {
			updateAd();
		}

		// Buttons are bound last, once handler, the extension fields and biosPathView are ready.
		bindButtons();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Back finishes and returns false; every other key gets the default handling.
		boolean result = false;

		if(keyCode==KeyEvent.KEYCODE_BACK){
			finish();
		}else{
			result=super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// The toolbar home arrow finishes the activity; other items fall through to the
		// superclass.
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
