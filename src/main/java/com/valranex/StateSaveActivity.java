/*
 * Shows a grid of sixteen state-save slots for the ROM whose path arrives in the ROM_FILE_PATH
 * intent extra. onCreate builds one RomEntry per slot from SaveDataManager: a screenshot path
 * looked up by ROM file name, the save file path or a placeholder text, and for slots 1 to 15 a
 * date and time taken from the save file name. The list goes to StateSaveAdapter in a grid of two
 * or four columns. A banner is added above the grid when PlatformConfig allows ads.
 */
package com.valranex;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.valranex.ads.BannerAd;
import com.valranex.ads.SmartBanner;
import com.valranex.main.RomEntry;
import com.valranex.statesave.StateSaveAdapter;
import com.valranex.utility.PlatformConfig;
import com.valranex.utility.Utility;
import com.google.android.gms.ads.AdSize;
import com.matsuemulator.psxlite.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StateSaveActivity extends AppCompatActivity  {

	private BannerAd adBanner;
	private SaveDataManager settings;

	private void setupToolbar() {
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.setTitle(R.string.action_state_save);
			bar.setDisplayHomeAsUpEnabled(true);
		}
	}

	private void showSlots(List<RomEntry> romEntries) {
		RecyclerView recyclerView = findViewById(R.id.recyclerView);

		int columnNum;
		// Two columns in portrait, four in landscape.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			columnNum = 2;
		}else {
			columnNum = 4;
		}

		recyclerView.setLayoutManager(new GridLayoutManager(this, columnNum));
		recyclerView.setHasFixedSize(true);
		recyclerView.setAdapter(new StateSaveAdapter(this, romEntries));
	}

	/**
	 * Bare file name of the ROM path, which is what findStateImage receives.
	 */
	private static String getFileName(String fullPath) {
		return new File(fullPath).getName();
	}

	private String stripExtension(String s) {
		String basename;
		int pos = s.lastIndexOf('.');
		// A dot at position 0 is not taken as an extension, so .sav stays whole while slot_1.sav
		// becomes slot_1.
		if ((pos != -1) && (pos != 0)) {
			basename = s.substring(0, pos);
		}
		else {
			basename = s;
		}
		return basename;
	}

	private void setupBanner() {
		LinearLayout linearLayout = findViewById(R.id.main_layout);
		if (linearLayout != null) {
			// With a warning level above zero, a BannerAd sized by device class is used and kept
			// in adBanner; otherwise a smart banner is created and loaded without being stored in
			// a field.
			if (settings.getAdWarningLevel() > 0 || "ADMOB".equals("ADFURIKUN")) {
				adBanner = new BannerAd(this, Utility.isTablet(this));
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, adBanner.getHeight());
				// Index 1 places the banner right after the first child of main_layout.
				linearLayout.addView(adBanner.getAdView(), 1, params);
			}else {
				String adid = getString(R.string.admob_banner_id);
				AdSize adSize = AdSize.SMART_BANNER;
				SmartBanner smartBanner = new SmartBanner(this, adid, adSize, "StateSaveActivity");
				linearLayout.addView(smartBanner.getView(), 1);
				smartBanner.loadAd();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_state_save);
		setupToolbar();

		settings = new SaveDataManager(this);
		if (PlatformConfig.shouldShowAds(this)) {
			setupBanner();
		}

		Intent intent = getIntent();
		String filePath = intent.getStringExtra("ROM_FILE_PATH");

		List<RomEntry> items = new ArrayList<>();


		String romFileName = getFileName(filePath);
		// Slot 0 is labelled as the quick save, and slots 1 to 15 are numbered.
		for (int i = 0; i < 16; i++) {
			RomEntry romEntry = new RomEntry();
			if (i == 0) {
				romEntry.setName("Slot0(Quick save)");
			}else {
				romEntry.setName("Slot" + i);
			}

			String stateImagePath = settings.findStateImage(romFileName, i);
			romEntry.boxArtUrl = stateImagePath;

			Boolean result;
			String path = settings.getSaveFilePath(filePath, SaveDataManager.SaveDataType.KEY_STATE_SAVE_DATA, i);
			File file = null;
			// A null path and a missing file both show the no-save text in place of the path.
			if (path == null) {
				result = false;
				path = getString(R.string.string_save_no_exist);
				romEntry.setPath(path);
			}else {
				file = new File(path);
				result = file.exists();
				if (!result) {
					path = getString(R.string.string_save_no_exist);
				}
				romEntry.setPath(path);
			}
			// Slot 0 never gets a timestamp; other slots get one only when their file exists,
			// which also means file is not null here.
			if (i != 0 && result) {
				String saveFileName = stripExtension(file.getName());

				String dateTime = "";

				try{
					// The last two parts split on underscores are read as date and time, so
					// name_a-b-c_x-y-z gives a/b/c x:y:z.
					String name[] = saveFileName.split("_");
					String time = name[name.length - 1];
					String date = name[name.length - 2];
					time = time.replaceAll("-", ":");
					date = date.replaceAll("-", "/");
					dateTime = date + " " + time;
				}catch (IndexOutOfBoundsException e){
				}
				// If the name has fewer than two parts, the indexing throws and dateTime stays
				// empty.
				romEntry.setSubtitle(dateTime);
			}else {
				romEntry.setSubtitle("");
			}
			items.add(romEntry);
		}
		showSlots(items);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (PlatformConfig.shouldShowAds(this)) {
			// adBanner is null unless setupBanner took the BannerAd path.
			if (adBanner != null) {
				adBanner.destroy();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch(item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (PlatformConfig.shouldShowAds(this)) {
			if (adBanner != null) {
				adBanner.resume();
			}
		}
	}
}
