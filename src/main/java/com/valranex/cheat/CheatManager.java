package com.valranex.cheat;

import android.content.Context;

import com.valranex.SaveDataManager;
import com.valranex.input.EmuRunner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * ROMごとのチート管理
 * The cheats of one ROM are kept as a JSON array of {name, code, enabled} in the ROM's cheat
 * file, so codes of several lines survive as they are.
 */
public class CheatManager {

	public enum CheatMode {
		USER_ADD,
		USER_UPDATE,
		USER_DELETE
	}

	// Parallel lists: one entry per cheat, same index in each.
	public ArrayList<String> names = new ArrayList<>();
	public ArrayList<String> codes = new ArrayList<>();
	public ArrayList<Boolean> enabledList = new ArrayList<>();

	private String filePath;
	private boolean active;

	/**
	 * @param context コンテキスト
	 * @param romPath ROMファイルパス
	 */
	public CheatManager(Context context, String romPath) {
		if (romPath != null) {
			filePath = new SaveDataManager(context).getSaveFilePath(romPath, SaveDataManager.SaveDataType.KEY_CHEAT_DATA, 0);
		}
	}

	/**
	 * 編集モード設定
	 * @param active true: load every cheat and write each change to the file
	 */
	public void setActive(boolean active) {
		this.active = active;
		if (active) {
			load(false);
		}
	}

	/**
	 * チートファイル読み込み
	 * @param onlyEnabled true: only the cheats switched on
	 */
	public void load(boolean onlyEnabled) {
		names.clear();
		codes.clear();
		enabledList.clear();
		if (filePath == null || !new File(filePath).exists()) {
			return;
		}
		try (InputStream in = new FileInputStream(filePath)) {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) > 0) {
				buf.write(b, 0, n);
			}
			JSONArray array = new JSONArray(new String(buf.toByteArray(), StandardCharsets.UTF_8));
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				boolean enabled = obj.optBoolean("enabled", false);
				if (onlyEnabled && !enabled) {
					continue;
				}
				names.add(obj.optString("name", ""));
				codes.add(obj.optString("code", ""));
				enabledList.add(enabled);
			}
		} catch (IOException | JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * チート追加・更新
	 * Every line of the code must be accepted by the core (null or empty answer: rejected) and is
	 * kept as the core returns it;
	 * blank lines are dropped.
	 * @param name チート名
	 * @param code チートコード(複数行可)
	 * @param active true:ON false:OFF
	 * @param index 更新・削除対象index
	 * @param mode 編集モード
	 * @return true:OK false:NG
	 */
	public boolean add(String name, String code, boolean active, int index, CheatMode mode) {
		if (mode == CheatMode.USER_DELETE) {
			delete(index);
			return true;
		}
		StringBuilder checked = new StringBuilder();
		for (String line : code.split("\\r?\\n")) {
			if (line.trim().isEmpty()) {
				continue;
			}
			String result = EmuRunner.checkCheatCode(line.trim());
			if (result == null || result.isEmpty()) {
				return false;
			}
			if (checked.length() > 0) {
				checked.append(System.getProperty("line.separator"));
			}
			checked.append(result);
		}
		if (checked.length() == 0) {
			return false;
		}
		if (mode == CheatMode.USER_ADD) {
			names.add(name);
			codes.add(checked.toString());
			enabledList.add(active);
		} else {
			names.set(index, name);
			codes.set(index, checked.toString());
			enabledList.set(index, active);
		}
		save();
		return true;
	}

	/**
	 * チート削除
	 * @param index 対象index
	 */
	public void delete(int index) {
		names.remove(index);
		codes.remove(index);
		enabledList.remove(index);
		save();
	}

	/**
	 * チートのON/OFF設定
	 * @param index 対象index
	 * @param enabled true:ON false:OFF
	 */
	public void setEnabled(int index, boolean enabled) {
		enabledList.set(index, enabled);
		save();
	}

	private void save() {
		if (!active || filePath == null) {
			return;
		}
		try (OutputStream out = new FileOutputStream(filePath)) {
			JSONArray array = new JSONArray();
			for (int i = 0; i < names.size(); i++) {
				JSONObject obj = new JSONObject();
				obj.put("name", names.get(i));
				obj.put("code", codes.get(i));
				obj.put("enabled", enabledList.get(i).booleanValue());
				array.put(obj);
			}
			out.write(array.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException | JSONException e) {
			e.printStackTrace();
		}
	}
}
