/*
 * Manages an emulator's per-game files under one base directory: save data, save states and their
 * preview images, box art and screenshots, plus a SQLite list of known ROM paths and a few private
 * preference values. The constructor picks the base directory once, and every path method appends
 * a subfolder such as "save/", "state/" or "autostate/" to it. The writers (saveStateImage,
 * saveBoxArt) and readers (findStateImage, getBoxArtPath, deleteSaveData) build the same names by
 * separate code, so both sides must change together. Each database method opens its own helper and
 * closes the handle it opened.
 */
package com.valranex;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.valranex.main.RomEntry;
import com.valranex.utility.PlatformConfig;
import com.valranex.utility.Utility;
import com.valranex.video.InputConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

public class SaveDataManager
{
    /**
     * Collects matches into one TreeSet that lives as long as the instance and is shared by every
     * recursive call, so a reused instance would also return earlier results; getSaveFilePath
     * makes a new one for each search. File orders by pathname, so results come back sorted by
     * path.
     */
    private class FileFinder {
        private TreeSet	foundFiles = new TreeSet();

        /**
         * Throws IllegalArgumentException when fpath is not a directory. Matches from subfolders
         * reach the result through the shared set, not through the return value of the recursive
         * call, which is ignored.
         */
        public File[]	listFiles(String fpath, String filter, int fileKind, boolean subTree, int nDay)
        {
			File	folder = new File(fpath);
			
			if (!folder.isDirectory())
				throw new IllegalArgumentException("引数で指定されたパス["
							+ folder.getAbsolutePath() + "]はディレクトリではありません。");
				
			File []files = folder.listFiles();
			
			for (int i = 0; i < files.length; i++) {
				File	file = files[i];
				addFiles(fileKind, filter, foundFiles, file, nDay);
				// The entry is offered to addFiles before recursing, so with a kind that admits
				// directories a folder is listed as well as searched.
				if (subTree && file.isDirectory()) {
					String	subFolderPath = file.getAbsolutePath();
					listFiles(subFolderPath, filter, fileKind, subTree, nDay);
				}
			}
			return (File[])foundFiles.toArray(new File[foundFiles.size()]);
		}
		
        /**
         * Turns a simple wildcard name into a regular expression: the listed metacharacters are
         * escaped first, then "*" becomes ".*". Because "." is escaped before "*" is replaced, the
         * dot added by ".*" stays a wildcard; e.g. "game_*.state2" becomes game_.*\.state2. A null
         * name means no filter. The search is recursive and keeps files only.
         */
        public File[]	findFiles(String fpath, String fname)
        {
			if (fname != null) {
				fname = fname.replace(".", "\\.");
				fname = fname.replace("[", "\\[");
				fname = fname.replace("]", "\\]");
				fname = fname.replace("(", "\\(");
				fname = fname.replace(")", "\\)");
				fname = fname.replace("+", "\\+");
				fname = fname.replace("{", "\\{");
				fname = fname.replace("}", "\\}");
				fname = fname.replace("$", "\\$");
				fname = fname.replace("*", ".*");
			}
			
			// 2: ファイルのみ対象
			return listFiles(fpath, fname, 2, true, 0);
		}
		
		/**
		 * fileKind 2 keeps only files and 3 only directories; any other value keeps both. The
		 * filter must match the whole name through String.matches, so the pattern for ".state2"
		 * does not accept a name ending in ".state20".
		 */
		private void	addFiles(int fileKind,
							String filter, TreeSet treeFiles, File file, int nDay)
		{
			switch (fileKind) {
				case 2: // ファイルのみ
					if (!file.isFile()) return;
					break;
				case 3: // ディレクトリのみ
					if (!file.isDirectory()) return;
					break;
			}
				
			if (filter != null) {
				if (!file.getName().matches(filter)) return;
			}
				
			// nDay 0 turns the age test off. Days are compared as yyyyMMdd strings, which sort in
			// the same order as the dates, so time of day is ignored. With nDay 3 a file is kept
			// if it was modified on or after the day three days ago; with -3 it is kept if
			// modified on or before that day.
			if (nDay != 0) {
				Date	lastModifyDate = new Date(file.lastModified()); 
				SimpleDateFormat	simpleFileDateFormat = new SimpleDateFormat("yyyyMMdd");
				String	fileDate = simpleFileDateFormat.format(lastModifyDate);
				// トリガー指定時刻
				long	backMillisecond = Math.abs(nDay) * (24L * 60 * 60 * 1000);
				Date	triggerDate = new Date(System.currentTimeMillis() - backMillisecond); 
				SimpleDateFormat	simpleTriggerDateFormat = new SimpleDateFormat("yyyyMMdd");
				String	triggerDateStr = simpleTriggerDateFormat.format(triggerDate);
				
				if (nDay > 0) {
					if (fileDate.compareTo(triggerDateStr) < 0) return;
				} else {
					if (fileDate.compareTo(triggerDateStr) > 0) return;
				}
			}
				
			treeFiles.add(file);
		}
	}

	/**
	 * Returns true only when path is not null, the file exists and File.delete succeeds; otherwise
	 * false.
	 */
	public boolean deleteFile(String path) 
	{
		boolean done = false;
		if (path == null) {
			return done;
		}
		File file = new File(path);
		if (file.exists()) {
			done = file.delete();
		}

		return done;
	}

    /**
     * Selects the subfolder, extension and naming rule that getSaveFilePath applies.
     */
    public enum SaveDataType {
    	KEY_STATE_SAVE_DATA,
    	KEY_SAVE_DATA,
    	KEY_CHEAT_DATA,
    	KEY_PLAY_BACK_STATE_SAVE_DATA,
    	KEY_RTC_DATA,
    	KEY_WSC_EEPDATA,
    	KEY_MCD_DATA
    }
	
    private Context context;
    private InputConfig videoSettings;
    /**
     * Name of the private preferences file for the ad, BIOS and ROM-directory values; the default
     * shared preferences read in the constructor and in getSaveFilePath are a separate store.
     */
    private final String prefsName = "prefs_user_settings";
    
    private String basePath;  
    
    /**
     * The custom location comes from the default shared preferences and is used only if it is
     * non-empty and exists; "/" is appended because every path below adds a subfolder name
     * straight after basePath. Otherwise PlatformConfig.getRomDirectory supplies the base.
     */
    public SaveDataManager(final Context context) 
    {
        this.context = context;
        videoSettings = new InputConfig(this.context);
        
        SharedPreferences prefs = PreferenceManager.
        			getDefaultSharedPreferences(this.context);
		String customPath = prefs.getString("settings_other_save_data_path_key", "");
		File customSaveDataPath = new File(customPath);
		if ((customPath.equals("") == false) && (customSaveDataPath.exists() == true)) {
			basePath = customPath + "/";	
		} else {
			basePath = PlatformConfig.getRomDirectory();	
		}
    }

// DB関連
	private class RomDatabaseHelper extends SQLiteOpenHelper 
	{
	    /**
	     * Schema version 8; any other version stored on the device runs onUpgrade.
	     */
	    RomDatabaseHelper(Context context) 
	    {
	        super(context, "database.db", null, 8);
	    }

	    @Override
	    public void onCreate(SQLiteDatabase db) 
	    {
	        // rom_path is the primary key, so one row exists per canonical path.
	        db.execSQL("create table rom_list(" +
        			"rom_path TEXT PRIMARY KEY," +
        			"bookmark INTEGER);");	        	        
	    }

	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	    {
	        // Upgrading drops the table and recreates it empty, so a version change discards the
	        // whole ROM list.
	        db.execSQL("drop table if exists rom_list");
	        onCreate(db);
	    }
	} // end inner class

    public enum ImageFormat {
        JPEG,
        PNG
    }

//
//  private method
//

	private boolean romExists(final String romPath) 
	{
    	boolean exists = false;
    	// Uses a separate helper instance, so closing its database here does not close the handle
    	// that addRom still holds.
    	RomDatabaseHelper dbHelper = new RomDatabaseHelper(context);
    	SQLiteDatabase db = dbHelper.getReadableDatabase();

    	// The path is bound as a parameter, so quotes or other SQL characters in a file name are
    	// passed as data.
    	String sql = "select * from rom_list where rom_path=?;";
        if (db != null) {
	    	Cursor cursor = db.rawQuery(sql, new String[] { romPath });
	    	
            
	    	if (cursor.moveToFirst()) {
	    		exists = true;
	    	}
				
	    	db.close();
	    	cursor.close();
		}
    	 
    	return exists;
    }
    
	/**
	 * Column 0 is read as rom_path, its first column. The entry's name is the last path segment,
	 * and its box art field is the slot 0 state image, or null if none exists; e.g.
	 * "/roms/game.gba" looks for basePath + "autostate/game.gba.jpg.state0".
	 */
	private List<RomEntry> queryRoms(String sql) 
	{
		List<RomEntry> result = new ArrayList<>();
    	RomDatabaseHelper dbHelper = new RomDatabaseHelper(context);
    	SQLiteDatabase db = dbHelper.getReadableDatabase();    	    	 

        if (db != null) {
	    	Cursor cursor = db.rawQuery(sql, null);
		
	    	while (cursor.moveToNext()) {
				RomEntry entryRom = new RomEntry();

				String path = cursor.getString(0);
				File filePath = new File(path);
				entryRom.setPath(path);
				entryRom.setName(filePath.getName());
				entryRom.boxArtUrl = findStateImage(entryRom.getName(), 0/*Auto Save*/);
				
				result.add(entryRom);
	    	}
				
			db.close();
	    	cursor.close();
		}

		return result;
    }

    /**
     * Returns true when something already exists at the path; otherwise the result of mkdirs,
     * which is false if the folders could not be created.
     */
    private boolean ensureDirectory(String path) 
    {
       	File dir;
       	try {
       	    dir = new File(path);
       	} catch (SecurityException e) {
       		e.printStackTrace();
       		return false;
       	}      
		if (dir.exists()) {
		    return true;
		} else {
		    return dir.mkdirs();
		}					
   }

    /**
     * ロムリストファイルを追加する。
     */
	public long addRom(final File file) throws IOException 
	{
		// Returns the new row id, or -1 when the canonical path is already listed or no database
		// was opened. The canonical path makes different spellings of the same file share one key.
		long result = -1;
		
		RomDatabaseHelper dbHelper = new RomDatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

		ContentValues values = new ContentValues();
		
		
		String romPath = file.getCanonicalPath();
		values.put("rom_path", romPath);
		values.put("bookmark", Boolean.FALSE);

        if (db != null) {
		    if (!romExists(romPath)) {
				result = db.insert("rom_list", null, values);
		    }
				
			db.close();
		}

		return result;
	}

    /**
     * 各画面サイズ用の表示設定を取得する。
     *
     * @param screenSize StandardとFullが設定可能
     * @param orientation PortraitとLandscapeが設定可能
     *
     * @return LayoutRect
     */
    public InputConfig.LayoutRect getVideoConfig(InputConfig.ScaleMode screenSize,
            InputConfig.Orientation orientation) 
    {
    	return videoSettings.getVideoConfig(screenSize, orientation);
    }

    /**
     * セーブファイル用の同名ビットマップファイルを取得する。
     *
     * @param saveFileName セーブファイル名
     * @param nSlot セーブスロット番号
     *
     * @return ビットマップファイル名
     */
	public String findStateImage(String saveFileName, int nSlot) 
	{
		// Slot 0 is the auto state and lives in "autostate/"; every other slot lives in "state/".
		String autoStatePath = basePath + "autostate/"; 
		if (nSlot != 0) {		
			autoStatePath = basePath + "state/";
		}

		// Built the same way as saveStateImage's path, so a slot's image is found only while both
		// use "autostate/" for slot 0, "state/" otherwise, and the suffix ".jpg.state" plus the slot
		// number; e.g. "game.gba" slot 2 maps to state/game.gba.jpg.state2.
		String stateFilePath = autoStatePath + saveFileName + ".jpg" + ".state" + nSlot;
		File file = new File(stateFilePath);
		// null tells callers such as queryRoms that no preview exists for this slot.
		if (file.exists() == false) {
			stateFilePath = null;
		} 

        return stateFilePath;
	}

    /**
     * 要求された名前のビットマップファイルを保存する。
     *
     * @param fileName ビットマップファイル名
     * @param bmp ビットマップ
     */
	public String saveBoxArt(String fileName, Bitmap bmp) 
    {
        // Returns null only when the folder cannot be created; an IOException while writing is
        // printed and the path is still returned.
        String filePath;
		String autoSavePath = basePath + "autostate/";
		if (!ensureDirectory(autoSavePath)) {
			return null;
		}
       
        // The extension is removed here but not in saveStateImage, so box art for "game.gba" is
        // game.jpg.boxart; getBoxArtPath must strip it the same way to find it.
        filePath = autoSavePath + Utility.removeExtension(fileName) + ".jpg" + ".boxart";
 
        try (FileOutputStream fileStream = new FileOutputStream(filePath)) {

        	// JPEG at quality 100; the ".boxart" suffix, not the format, is what getBoxArtPath
        	// looks for.
        	bmp.compress(Bitmap.CompressFormat.JPEG, 100, fileStream);

            fileStream.flush();
        } catch (IOException e) {
            e.printStackTrace(); 
        }
		 
		return filePath;
	}

    /**
     * セーブスロット用のビットマップファイルを保存する。
     *
     * @param fileName ビットマップファイル名
     * @param bmp ビットマップ
     * @param nSlot セーブスロット番号
     */
	public String saveStateImage(String fileName, android.graphics.Bitmap bmp, final int nSlot) 
	{
        // Unlike saveBoxArt, fileName keeps its extension here, so callers must pass the same bare
        // name that findStateImage and deleteSaveData later use.
        String filePath;          
		String stateSavePath = basePath + "autostate/";
		if (nSlot != 0) {
			stateSavePath = basePath + "state/";
		}
		if (!ensureDirectory(stateSavePath)) {
			return null;
		}
       
        filePath = stateSavePath + fileName + ".jpg" + ".state" + nSlot;
 
        try (FileOutputStream fileStream = new FileOutputStream(filePath)) {
            
        	bmp.compress(Bitmap.CompressFormat.JPEG, 100, fileStream);			

            fileStream.flush();
        } catch (IOException e) {
            e.printStackTrace(); 
        }
		 
		return filePath;
	}

    /**
     * 要求された名前の画像ファイルを保存する。
     *
     * @param fileName 画像ファイル名
     * @param bmp ビットマップ
     * @param fmt 画像形式
     */
	public String saveImage(String fileName, android.graphics.Bitmap bmp, 
			ImageFormat fmt) 
	{
        // Writes under "others/" with the first free index from 0 to 999; e.g. if shot-0.png and
        // shot-1.png exist, shot-2.png is written. If all 1000 names are taken the loop ends with
        // count 1000 and "-1000" is used. Any format other than PNG is written as JPEG.
        String filePath;          
        
		String imagePath = basePath + "others/";   
		if (!ensureDirectory(imagePath)) {
			return null;
		}
       
	    imagePath += fileName;
	    
		Bitmap.CompressFormat fmtBmp;
		String fmtExt;
		if (fmt == ImageFormat.PNG) {
			fmtBmp = Bitmap.CompressFormat.PNG;
			fmtExt = ".png";
		} else {
			fmtBmp = Bitmap.CompressFormat.JPEG;
			fmtExt = ".jpg";
		}
       
       	int count = 0;
       	int i = 0;
       	while (i < 1000) { 
       		if (new File(imagePath + "-" + count + fmtExt).exists() == false)
				break;
			count ++;
			i ++;	
		}
	       
        filePath = imagePath + "-" + count + fmtExt;

        try (FileOutputStream fileStream = new FileOutputStream(filePath)) {
			
        	bmp.compress(fmtBmp, 100, fileStream);
			
            fileStream.flush();
        } catch (IOException e) {
            e.printStackTrace(); 
        }
		 
		return filePath;
	}

    /**
     * 要求された名前のセーブファイルを取得する。
     *
     * @param fileName ビットマップファイル名
     * @param key セーブデータの種類
     * @param nSlot セーブスロット番号
     */
	public String getSaveFilePath(String fileName, SaveDataType key, int nSlot) 
	{
		// Maps a ROM file name to its save file for the given kind; most kinds use the name after
		// Utility.removeExtension plus the kind's extension, e.g. KEY_SAVE_DATA gives "save/" +
		// stripped name + ".sav". The target folder is created as a side effect, and null is
		// returned if that fails.
		String saveDirPath;
	    String ext = "";
	    String td = "";
	    File file = new File(fileName);
	    
        switch (key) {
	    	case KEY_SAVE_DATA:
		    	saveDirPath = basePath + "save/"; 
		    	ext = ".sav";
	    		break;
	    	case KEY_MCD_DATA:
		    	saveDirPath = basePath + "save/"; 
		    	ext = ".mcr";
	    		break;
	    	case KEY_RTC_DATA:
		    	saveDirPath = basePath + "save/";   
		    	ext = ".rtc";
	    		break;
	    	case KEY_CHEAT_DATA:
		    	saveDirPath = basePath + "cheat/";
	    		ext = ".cheat";
	    		break;
	    	case KEY_STATE_SAVE_DATA:
				if (nSlot == 0) {
					// オートステート.
			    	saveDirPath = basePath + "autostate/"; 
			    	ext = ".state";
				} else {
			    	saveDirPath = basePath + "state/"; 
			    	ext = ".state" + nSlot;
					// For numbered slots "_*" marks the name as a pattern, which the search below
					// resolves to an existing timestamped file or a new timestamp.
					td = "_*";		
				}
				break;
	    	case KEY_PLAY_BACK_STATE_SAVE_DATA:
		    	saveDirPath = basePath + "autostate/playBack/";
 
	    		ext = ".state";
	    		break;
	    	case KEY_WSC_EEPDATA:
	    		saveDirPath = basePath + "save/";
	    		ext = ".dat";
	    		break;
	    	default:
	    		return null;
		}
		
        String saveFilePath;
        
		if (!ensureDirectory(saveDirPath)) {
			return null;
		}
       
		// Playback states use the stripped name with no extension, so ext is unused here, and
		// deleteSaveData removes this file's whole parent folder.
		if (key == SaveDataType.KEY_PLAY_BACK_STATE_SAVE_DATA) {
		    saveFilePath = saveDirPath + Utility.removeExtension(file.getName());	
		} else if (key == SaveDataType.KEY_WSC_EEPDATA) {		                  
			// One shared "eeprom.dat" is used whatever the game.
			saveFilePath = saveDirPath +  "eeprom" + ext;	    			
		} else if (key == SaveDataType.KEY_MCD_DATA) {
		
	        SharedPreferences prefs = PreferenceManager.
        		getDefaultSharedPreferences(context);
				                  
   			// "individual" gives each game its own stem + "_mcd" name, any other value one shared
   			// "mcd" name; no ".mcr" is added here, and deleteSaveData appends the card number and
   			// extension.
   			String memCardMode = prefs.getString("list_memory_card_mode_key", "individual");			
   			if (memCardMode.equals("individual") == true) {
		    	saveFilePath = saveDirPath + Utility.removeExtension(file.getName()) + "_mcd";	    			
		    } else {
	    		saveFilePath = saveDirPath +  "mcd";	    					    			
		    }
		} else {		    	
			saveFilePath = saveDirPath + 
	    			Utility.removeExtension(file.getName()) + td + ext;
		}

		// Searches "state/" and its subfolders for stem_*.stateN. With several matches the first
		// in path order wins, because the TreeSet sorts by path.
		if (td.equals("_*") == true) {
			FileFinder		find = new FileFinder();
			File[]	tmpSaveFiles = find.findFiles(saveDirPath, 
							Utility.removeExtension(file.getName()) + "_*" + ext);	
			if (tmpSaveFiles.length != 0) {
				saveFilePath = tmpSaveFiles[0].getAbsolutePath();
			} else {
				// "/", ":" and " " in the current date and time are replaced so the stamp can sit
				// in a file name.
				td = "_" + Utility.getCurrentDateTime().
						   replaceAll("/", "-").
						   replaceAll(":", "-").
						   replaceAll(" ", "_");
						   
				// セーブ年日時のタイムスタンプをといっかく追加.
				saveFilePath = saveDirPath + 
	    			Utility.removeExtension(file.getName()) + td + ext;
			}
		}	  
		       
		return saveFilePath;
	}

    /**
     * 登録されているROMリストを取得する。
     *
     * @return ROMリスト
     */
	public List<RomEntry> getRomList() throws IOException
	{
		// Sorted by path ascending; each entry also triggers a file check for its slot 0 preview.
		return queryRoms("select * from rom_list " +
		                 "ORDER BY rom_path ASC;");
	}

    /**
     * 広告クリック回数を設定する。
     *
     * @param count クリック回数
     */
	public void setAdClickCount(final int count) 
	{
		// Without a context nothing is stored. apply writes in the background, so a read right
		// after sees the new value in memory before it is on disk.
		if (context == null) {
			return;
		}
		SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	    SharedPreferences.Editor edit = preferences.edit();
	    edit.putInt("AD_CLICK_COUNT", count);
	    edit.apply();	
	}
	
    /**
     * 直前の広告クリック日時を設定する。
     *
     * @param time 広告をクリックした日時
     */
	public void setAdClickLastTime(final long time) 
	{
		if (context == null) {
			return;
		}
		SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	    SharedPreferences.Editor edit = preferences.edit();
	    edit.putLong("AD_CLICK_LAST_TIME", time);
	    edit.apply();	
	}
	
    /**
     * 各画面サイズ用の表示設定を変更する。
     *
     * @param screenSize StandardモードかFullモード
     * @param orientation PortraitモードかLandscapeモード
     * @param visible 表示するか
     * @param scaleFactor 表示倍率
     * @param left 矩形の左
     * @param top 矩形の上
     * @param right 矩形の右
     * @param bottom 矩形の下
     * @param scale スケール・アス・イズ倍率
     */
	public void setVideoSettings(
    		InputConfig.ScaleMode screenSize,
            InputConfig.Orientation orientation,
            boolean visible, int scaleFactor,
            int left, int top,
            int right, int bottom,
            float scale) 
	{
	    // Delegates to the InputConfig created in the constructor, which stores the values.
	    videoSettings.setVideoSettings(screenSize, orientation, visible, scaleFactor, 
                left, top, right, bottom, scale);	
	}

    /**
     * 広告を非表示に設定する。
     *
     * @param isAdHide true：非表示 、 false：表示
     */	
	public void setAdHidden(boolean isAdHide)
	{
		if (context == null) {
			return;
		}
		SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	    SharedPreferences.Editor edit = preferences.edit();
	    edit.putBoolean("PURCHASED_ITEM_AD_HIDE", isAdHide);
	    edit.apply();
	}	

    /**
     * ROMリストファイルを削除する。
     */	
	public long removeRom(final File file) throws IOException 
	{
		// Returns the number of rows deleted (0 if the path was not listed), or -1 when no
		// database was opened. The canonical path must match what addRom stored.
		long result = -1;
		
    	RomDatabaseHelper dbHelper = new RomDatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
		String romPath = file.getCanonicalPath();		
        
        if (db != null) {
			result = db.delete("rom_list", "rom_path=?", new String[] { romPath });
			db.close();
		}

		return result;
	}

    /**
     * 要求された名前のビットマップファイルを取得する。
     *
     * @param fileName ビットマップファイル名
     *
     * @return ビットマップファイルのパス（存在しない場合はnull）
     */	
	public String getBoxArtPath(String fileName) 
	{
	    // Rebuilds the saveBoxArt name from the same stripped file name; null means no box art has
	    // been saved.
	    String filePath;
	     
        String autoSavePath = basePath + "autostate/";

       	filePath= autoSavePath + Utility.removeExtension(fileName) + ".jpg" + ".boxart";
       	File file = new File(filePath);
       	
       	if (file.exists() == false) {
       		filePath = null;
		}
		   
		return filePath;
	}

    /**
     * セーブデータを削除する。
     *
     * @param fileName SRAMデータファイル
     * @param key セーブデータの種類
     * @param nSlot セーブスロット番号
     *
     */		
	public String deleteSaveData(String fileName, SaveDataType key, int nSlot) 
	{
	    // Relies on getSaveFilePath, which also creates the folder; for a numbered slot with no
	    // existing file it returns a fresh timestamped name, so nothing is deleted.
	    String filePath;
		        
        filePath = getSaveFilePath(fileName, key, nSlot);
        		        
		if (filePath == null) {
			return null;
		}
		   
       	File file = new File(filePath);
		if (key == SaveDataType.KEY_PLAY_BACK_STATE_SAVE_DATA) {
			// The parent is "autostate/playBack/", so the playback states of every game are
			// removed, not only this one's.
			Utility.deleteRecursively(file.getParentFile());    
		} else if (key == SaveDataType.KEY_MCD_DATA) {  

			// The two memory cards sit beside the returned base, e.g. save/game_mcd1.mcr and
			// save/game_mcd2.mcr.
			String tmpFilePath0 = filePath + "1.mcr";
			String tmpFilePath1 = filePath + "2.mcr";
			
			File file0 = new File(tmpFilePath0);
			if (file0.exists() == true) {
				file0.delete();
			}
			
			File file1 = new File(tmpFilePath1);
			if (file1.exists() == true) {
				file1.delete();
			}
			
			// The returned value is then a pattern such as save/game_mcd*.mcr, not a real file.
			filePath = filePath + "*" + ".mcr";
		} else {
			if (file.exists()) {
				file.delete();
			}
		}
		
		// A state's preview image is stored apart from the state data and is removed here too; it
		// is looked up under the bare file name, as saveStateImage named it.
		if (key == SaveDataType.KEY_STATE_SAVE_DATA) {
			String stateImagePath = findStateImage(new File(fileName).getName(), nSlot);
			if (stateImagePath != null) {
				file = new File(stateImagePath);
				if (file.exists()) {
					file.delete();
				}
			}
		}
		   
		return filePath;
	}

    /**
     * DBを全て初期化する。
     */		
	public void clearDatabase() 
	{
    	// Deletes the database file itself; the next helper use recreates an empty table through
    	// onCreate.
    	RomDatabaseHelper dbHelper = new RomDatabaseHelper(context);
        String databaseName = dbHelper.getDatabaseName();
        context.deleteDatabase(databaseName);
	}

    /**
     * 広告の警告レベルを設定する。
     *
     * @param adWarningLevel 警告レベル
     */		
	public void setAdWarningLevel(final int adWarningLevel)
	{
		if (context == null) {
			return;
		}
		SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	    SharedPreferences.Editor edit = preferences.edit();
	    edit.putInt("AD_WARNING_LEVEL", adWarningLevel);
	    edit.apply();	
	}

    /**
     * 設定をリセットする。
     */		
	public void resetVideoSettings() 
	{
		// Delegates to InputConfig, which holds the stored layout values.
		videoSettings.resetVideoSettings();	
	}

    /**
     * ユーザーのROMディレクトリを設定する。
     *
     * @param romDirectory ROM検索先
     */				
	public void setUserRomDirectory(String romDirectory)
	{
		if (context == null) {
			return;
		}
		SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	    SharedPreferences.Editor edit = preferences.edit();
	    edit.putString("USER_ROM_DIRECTORY", romDirectory);
	    edit.apply();	
	}

    /**
     * ユーザーのROMディレクトリを取得する。
     *
     *  @return ROM検索先
     */						
	public String getUserRomDirectory()
	{
		SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		// "default" is returned when no directory has been stored.
		return preferences.getString("USER_ROM_DIRECTORY", "default");
	}	

    /**
     * ユーザーのBIOSファイルを設定する。
     *
     * @param biosFile ユーザーのBIOSファイル名
     */				
	public void setBiosFile(String biosFile)
	{
		if (context == null) {
			return;
		}
		SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	    SharedPreferences.Editor edit = preferences.edit();
	    edit.putString("BIOS_FILE", biosFile);
	    edit.apply();	
	}

    /**
     * ユーザーのBIOSファイルを取得する。
     *
     *  @return ユーザーのBIOSファイル名
     */						
	public String getBiosFile()
	{
		// Returns "" without a context and "none" when no BIOS file has been stored, so callers
		// can tell the two cases apart.
		if (null == context) {
			return "";	
		}
		SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		return preferences.getString("BIOS_FILE", "none");
	}	

    /**
     * 広告クリック回数を取得する。
     *
     *  @return クリック回数
     */						
	public int getAdClickCount()
	{
		SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		// 0 when no count has been stored.
		return preferences.getInt("AD_CLICK_COUNT", 0);
	}

    /**
     * 直前のクリック日時を取得する。
     *
     *  @return クリック日時
     */						
	public long getAdClickLastTime()
	{
		SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		// 0 when no click time has been stored.
		return preferences.getLong("AD_CLICK_LAST_TIME", 0);
	}

    /**
     * 広告の警告レベルを取得する。
     *
     *  @return 警告レベル
     */						
	public int getAdWarningLevel()
	{
		SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		// 0 when no level has been stored.
		return preferences.getInt("AD_WARNING_LEVEL", 0);
	}

    /**
     * 広告を非表示に設定されているかの取得をする。
     *
     *  @return true 非表示、false 表示
     */						
	public boolean isAdHidden()
	{
		SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		// Ads count as shown (false) until setAdHidden stores true.
		return preferences.getBoolean("PURCHASED_ITEM_AD_HIDE", false);
	}	
		
}
