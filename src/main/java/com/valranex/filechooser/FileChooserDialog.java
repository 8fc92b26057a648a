package com.valranex.filechooser;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.matsuemulator.psxlite.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * フォルダを辿ってファイルを選ぶダイアログ.
 * Lists ".." and the folders and files of one folder; a folder opens its own list, a file with one
 * of the given extensions (compared case sensitively) is handed to the listener.
 */
public class FileChooserDialog {

	/**
	 * ファイル選択時の通知.
	 */
	public interface FileSelectListener {
		void onFileSelected(String file);
	}

	private final Activity activity;
	private final FileSelectListener listener;
	private final List<String> extensions;
	private File folder;

	/**
	 * @param folder 最初に開くフォルダ
	 * @param extensions 表示する拡張子 (カンマ区切り、例 "bin,Bin,BIN")
	 */
	public FileChooserDialog(Activity activity, FileSelectListener listener, String folder, String extensions) {
		this.activity = activity;
		this.listener = listener;
		this.folder = new File(folder);
		this.extensions = Arrays.asList(extensions.split(","));
	}

	/**
	 * 現在のフォルダの一覧を表示.
	 */
	public void show() {
		final List<File> entries = new ArrayList<>();
		List<String> names = new ArrayList<>();

		File parent = folder.getParentFile();
		if (parent != null) {
			entries.add(parent);
			names.add("..");
		}

		List<File> folders = new ArrayList<>();
		List<File> files = new ArrayList<>();
		// listFiles returns null for a folder that can't be read; only ".." is listed then.
		File[] children = folder.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					folders.add(child);
				} else if (extensions.contains(getExtension(child.getName()))) {
					files.add(child);
				}
			}
		}
		Comparator<File> byName = new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				return f1.getName().compareToIgnoreCase(f2.getName());
			}
		};
		Collections.sort(folders, byName);
		Collections.sort(files, byName);
		for (File f : folders) {
			entries.add(f);
			names.add(f.getName() + "/");
		}
		for (File f : files) {
			entries.add(f);
			names.add(f.getName());
		}

		new AlertDialog.Builder(activity)
				.setTitle(folder.getAbsolutePath())
				.setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						File picked = entries.get(which);
						if (picked.isDirectory()) {
							folder = picked;
							show();
						} else {
							listener.onFileSelected(picked.getAbsolutePath());
						}
					}
				})
				.setNegativeButton(activity.getString(R.string.string_cancel), null)
				.show();
	}

	private static String getExtension(String name) {
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}
}
