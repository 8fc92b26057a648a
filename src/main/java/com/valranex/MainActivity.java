/*
 * Shows the registered game images and lets the user add a single file, pick a folder, or scan
 * storage for candidates. It also hands off to other screens for playing, decoding archives and
 * settings. Each change to the registry goes through romManager and ends in reloadRomList, which
 * refills the recycler view and restores the scroll position that onDestroy saved. Long work, such
 * as unzipping and the recursive scan, runs on plain threads that report back through handler, so
 * view updates are posted to the main thread. Replies from started screens come back to
 * onActivityResult, told apart by the three request codes.
 */
package com.valranex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.folderselector.FileChooserDialog;
import com.afollestad.materialdialogs.folderselector.FolderChooserDialog;
import com.valranex.ads.BannerAd;
import com.valranex.ads.SmartBanner;
import com.valranex.main.MainRecyclerView;
import com.valranex.main.RomEntry;
import com.valranex.utility.PlatformConfig;
import com.valranex.utility.Utility;
import com.google.android.gms.ads.AdSize;
import com.matsuemulator.psxlite.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * ROM選択/設定画面（メイン）のActivityクラス
 */
public class MainActivity extends AppCompatActivity
        implements FileChooserDialog.FileCallback, FolderChooserDialog.FolderCallback {

    private final String tag = MainActivity.class.getSimpleName();
    /**
     * Holds the game registry and the remembered user folder. It is created in onCreate before
     * setupBannerAd, which reads its ad warning level.
     */
    private SaveDataManager romManager;
    /**
     * Spinner for the storage scan. startRomSearch creates it lazily and reuses it on later scans,
     * and the search thread dismisses it when the walk completes.
     */
    private ProgressDialog progressDialog;
    /**
     * Each showUnzipProgress call replaces this, so dismissUnzipProgress only closes the dialog
     * for the latest archive.
     */
    private ProgressDialog unzipDialog;
    /**
     * Candidates from the current scan. startRomSearch swaps in a fresh list, searchRomFiles
     * appends to it, and its size feeds the progress message.
     */
    private List<File> romFiles;
    /**
     * Built in onCreate on the main thread, so Runnables that worker threads post here run where
     * views may be touched.
     */
    private Handler handler;
    private MainRecyclerView recyclerView;
    private BannerAd bannerAd;
    /**
     * Both hostActivity and context are set to this at the end of onCreate, and the file-selection
     * and last-play handlers read them.
     */
    private Activity hostActivity;
    private Context context;

    /**
     * The three request codes must stay distinct, because onActivityResult switches on them to
     * decide how to refresh.
     */
    private final int requestGameCode = 123;
    private final int requestFileDecCode = 456;
    private final int requestPreferenceCode = 789;

    // 最初の起動かどうかを判定するための変数
    private boolean initialized;

    /**
     * create this activity
     * @param savedInstanceState saved instance state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The handler is created before anything that could start a worker thread.
        handler = new Handler();
        setupToolbar();
        // romManager must exist before setupBannerAd, which calls getAdWarningLevel on it.
        romManager = new SaveDataManager(this);
        if (PlatformConfig.shouldShowAds(this)) {
            setupBannerAd();
        }
        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // With readAgain set to true, the defaults are applied on every create. Values the user
        // has already stored are not overwritten.
        PreferenceManager.setDefaultValues(this, PlatformConfig.getPreferenceResource(),
                true);
        // recyclerView is looked up here so that the first reloadRomList in onResume has a view to
        // fill.
        setupRecyclerView();
        setupLastPlayButton();
        // initialized is cleared here and set by the first onResume. The initial list load and the
        // empty-list notice therefore happen once per instance, not on every return to this
        // screen.
        initialized = false;
        hostActivity = this;
        context = this;
    }

    /**
     * create options menu
     * @param menu menu
     * @return successful or not
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * handle Activity finishing
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (recyclerView != null) {
            // The position is stored under ALL_LIST_VIEW_POSITION, and reloadRomList reads it back
            // after each refill. apply writes it in the background.
            int scrollPosition = recyclerView.getScrollPosition();
            SharedPreferences sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("ALL_LIST_VIEW_POSITION", scrollPosition);
            editor.apply();
        }

        // 広告
        if (PlatformConfig.shouldShowAds(this)) {
            // bannerAd stays null when ads are off or when the SmartBanner branch was taken,
            // because that banner is not kept in a field.
            if (bannerAd != null) {
                bannerAd.destroy();
            }
        }
    }

    /**
     * event handler for select menu item
     * @param item selected item
     * @return proceed event
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass only sees the item when handleMenuItem reports it unhandled.
        return handleMenuItem(item) || super.onOptionsItemSelected(item);
    }

    /**
     * handle resuming this activity
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!initialized) {
            initialized = true;

            // ROM選択画面を読み込み
            int numFile = reloadRomList();
            Log.d(tag, "initial Db loaded");

            // ファイルが一つもなければ通知表示
            if (numFile == 0) {
                // The isFinishing guard keeps the notice from being shown on an activity that is
                // already closing.
                if (!isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.action_first_message_title))
                            .setMessage(getString(R.string.action_first_message))
                            .setPositiveButton(getString(R.string.string_ok), null)
                            .setCancelable(false)
                            .show();
                }
            }
        }

        // 広告
        if (PlatformConfig.shouldShowAds(this)) {
            if (bannerAd != null) {
                bannerAd.resume();
            }
        }
    }

    /**
     * ROMファイル選択ボタン押下時の処理
     * @param dialog ダイアログ
     * @param file 選択されたファイル
     */
    @Override
    public void onFileSelection(FileChooserDialog dialog, File file) {
        String filePath = file.getAbsolutePath();
        String folderPath = Utility.getParentPath(filePath);
        String removedExtensionPath = Utility.removeExtension(file.getName());
        // The chosen file's parent becomes the user folder, which both chooser dialogs use as
        // their starting path.
        romManager.setUserRomDirectory(folderPath);
        Log.d(tag, "selected file : " + filePath);

        // Checks run in this order: supported image, then 7z or ECM, then zip. A name that matches
        // more than one rule takes the first branch.
        if (PlatformConfig.isSupportedRom(filePath, true)) {
            // ROM flag
            try {
                romManager.addRom(new File(filePath));
                reloadRomList();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else if (Utility.is7z(filePath) || Utility.isEcm(filePath)) {
            // 7zまたはECMの場合はfiledecダイアログを呼び出す
            Intent intent = new Intent(context, FileDecActivity.class);
            // FileDecActivity receives the path under FILE. Its reply returns under
            // requestFileDecCode, and the list is reloaded only if NEW_FILE_ADDED is true.
            intent.putExtra("FILE", filePath);
            hostActivity.startActivityForResult(intent, requestFileDecCode);
        } else if (Utility.isZip(filePath)) {
            // archive flag
            if ("PSX".equals("PSX")) {
                // ファイル解凍処理
                showUnzipProgress(filePath);
                final File zipFile = new File(filePath);
                // The archive is extracted into a folder beside it, named after the archive with
                // the extension removed by Utility.removeExtension.
                final String savePath = folderPath + "/" + removedExtensionPath;
                final File saveDirectory = new File(savePath);
                Thread unzipThread = new Thread() {
                    public void run() {
                        // unzipAll runs on this worker thread. Registering the result and
                        // reloading the list are posted to the main thread because reloadRomList
                        // touches views.
                        final String gamePath = Utility.unzipAll(zipFile, saveDirectory);
                        // Only a non-empty path returned by unzipAll is registered. Otherwise
                        // nothing is added.
                        if (!gamePath.equals("")) {
                            handler.post(new Runnable() {
                                public void run() {
                                    try {
                                        romManager.addRom(new File(gamePath));
                                        reloadRomList();
                                    } catch (IOException ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        }
                        // The spinner is dismissed whether or not a game path came back.
                        dismissUnzipProgress();
                    }
                };
                unzipThread.start();
            } else if (Utility.isZip(filePath)) {
                try {
                    romManager.addRom(new File(filePath));
                    reloadRomList();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * ROM保存フォルダ選択完了ボタン選択時の処理
     * @param dialog ダイアログ
     * @param folder 選択されたフォルダ
     */
    @Override
    public void onFolderSelection(FolderChooserDialog dialog, File folder) {
        String filePath = folder.getAbsolutePath();
        // Picking a folder both remembers it and starts a scan of that folder alone. A completed
        // scan replaces the whole registry with what it finds there.
        romManager.setUserRomDirectory(filePath);
        Log.d(tag, "selected folder : " + filePath);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The toolbar subtitle shows only the folder's last name component, not the full path.
            actionBar.setSubtitle(folder.getName());
        }

        ArrayList<File> folderList = new ArrayList<>();
        folderList.add(folder);
        startRomSearch(folderList);
    }

    /**
     * ファイル選択ダイアログを閉じた時の処理
     * @param dialog ダイアログ
     */
    @Override
    public void onFileChooserDismissed(FileChooserDialog dialog) {
    }

    /**
     * フォルダ選択ダイアログを閉じた時の処理
     * @param dialog ダイアログ
     */
    @Override
    public void onFolderChooserDismissed(FolderChooserDialog dialog) {
    }

    /**
     * 他の画面から戻った時の処理
     * @param requestCode request code
     * @param resultCode result code
     * @param data intent data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed replies are ignored in all three cases.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case requestGameCode:
                    // After a game session the rows are refreshed in place instead of being
                    // reloaded from romManager.
                    recyclerView.refresh();
                    break;
                case requestFileDecCode:
                    // When it reports RESULT_OK, FileDecActivity must return an Intent that
                    // carries extras, because getExtras is used without a check.
                    Bundle extras = data.getExtras();
                    if (extras.getBoolean("NEW_FILE_ADDED")) {
                        reloadRomList();
                    }
                    break;
                case requestPreferenceCode:
                    reloadRomList();
                    break;
            }
        }
    }

    /**
     * ボタン選択時の処理
     * @param item 選択された項目
     * @return 処理の続行
     */
    private boolean handleMenuItem(MenuItem item) {
        // Every listed menu id counts as handled, and only the default branch passes the item on
        // to the superclass.
        boolean handled = true;

        switch (item.getItemId()) {
            // The toolbar's up arrow closes this screen.
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_rom_search:
                if (!isFinishing()) {
                    showSearchDialog();
                }
                break;
            case R.id.menu_rom_add:
                showFileChooserDialog();
                break;
            case R.id.menu_rom_directory:
                showSaveFolderDialog();
                break;
            case R.id.menu_help:
                openHelp();
                break;
            case R.id.menu_preference:
                Intent intent = new Intent(this, DisplayPreferenceActivity.class);
                startActivityForResult(intent, requestPreferenceCode);
                break;
            default:
                handled = false;
        }
        return handled;
    }

    /**
     * ツールバーの設定
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title and up arrow are set only if the support toolbar was actually installed.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.rom_select);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * バナー広告
     */
    private void setupBannerAd() {
        LinearLayout linearLayout = findViewById(R.id.linearLayout_main);
        if (linearLayout != null) {
            // A positive ad warning level selects BannerAd with an explicit height, which is
            // stored for resume and destroy. Otherwise a SmartBanner is added and loaded but not
            // kept.
            if (romManager.getAdWarningLevel() > 0 || "ADMOB".equals("ADFURIKUN")) {
                bannerAd = new BannerAd(this, Utility.isTablet(this));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, bannerAd.getHeight());
                // The banner goes in at child index 1, right after the layout's first child.
                linearLayout.addView(bannerAd.getAdView(), 1, params);
            } else {
                SmartBanner smartBanner = new SmartBanner(this, getString(R.string.admob_banner_id),
                        AdSize.SMART_BANNER, "MainActivity");
                View adView = smartBanner.getView();
                linearLayout.addView(adView, 1);

                smartBanner.loadAd();
            }
        }
    }

    /**
     * フォルダ選択ダイアログを表示
     */
    private void showSaveFolderDialog() {
        String dir = romManager.getUserRomDirectory();
        // Both the value default and the empty value fall back to the external storage root.
        if (dir.equals("default")) {
            dir = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else if (dir.equals("")) {
            dir = Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        new FolderChooserDialog.Builder(this)
                .chooseButton(R.string.string_select_save_folder)
                .initialPath(dir)
                .tag("optional-identifier")
                .show(this);
    }

    /**
     * ファイル選択ダイアログを表示
     */
    private void showFileChooserDialog () {
        // This uses the same fallback as showSaveFolderDialog, so both choosers start from the
        // same place.
        String dir = romManager.getUserRomDirectory();
        if (dir.equals("default")) {
            dir = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else if (dir.equals("")) {
            dir = Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        // With no MIME type the library's chooser lists folders only, so every file type is allowed.
        new FileChooserDialog.Builder(this)
                .initialPath(dir)
                .mimeType("*/*")
                .tag("optional-identifier")
                .show(this);
    }

    /**
     * アーカイブ展開時のダイアログ表示
     * @param filePath アーカイブファイル
     */
    private void showUnzipProgress(String filePath) {
        unzipDialog = new ProgressDialog(this);
        unzipDialog.setTitle((getString(R.string.string_unzip_title)));
        // The archive path comes first, then a blank line, then the localized message.
        unzipDialog.setMessage(filePath + "\n\r\n\r" + getString(R.string.string_unzip_message));
        unzipDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The dialog is not cancelable, so the user cannot close it while extraction is still
        // running.
        unzipDialog.setCancelable(false);
        unzipDialog.show();
    }

    /**
     * ROM検索時のダイアログ表示
     * @param directories ROM検索対象フォルダのリスト
     */
    private void startRomSearch(ArrayList<File> directories) {
        // Each directory in the list is walked in turn, and results accumulate in romFiles across
        // all of them.
        final ArrayList<File> paths = directories;
        romFiles = new ArrayList<>();

        final Thread searchThread = new Thread() {
            @Override
            public void run() {
                int index;
                // Each root is searched depth-first by searchRomFiles before the next root starts.
                for (index = 0; index < paths.size(); index++) {
                    File dir = paths.get(index);
                    searchRomFiles(dir);
                }
                // A cancelled search leaves the list as it was.
                if (isInterrupted()) {
                    return;
                }
                // ROMが見つからなかった場合に警告を通知
                if (romFiles.size() == 0) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The message is built as a header, each searched path indented by two
                            // spaces, a blank line, and then the platform's not-found text.
                            String text = getString(R.string.string_search_rom_path) + "\n\r";
                            for (File path : paths) {
                                text = text + "  " + path.getAbsolutePath() + "\n\r";
                            }

                            text = text + "\n\r";

                            text = text + getString(PlatformConfig.getRomNotFoundMessage());
                            new AlertDialog.Builder(MainActivity.this)
                                    .setTitle(getString(R.string.string_not_found_rom))
                                    .setMessage(text)
                                    .setCancelable(false)
                                    .setPositiveButton(getString(R.string.string_ok), null)
                                    .setNeutralButton(getString(R.string.string_manual_add_game),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface,
                                                                    int i) {
                                                    showFileChooserDialog();
                                                }
                                            })
                                    .setNegativeButton(getString(R.string.action_help),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface,
                                                                    int i) {
                                                    openHelp();
                                                }
                                            })
                                    .show();
                        }
                    });
                }
                // The registry is replaced by this scan's results, not merged with earlier
                // entries.
                romManager.clearDatabase();

                for (Iterator<File> i = romFiles.iterator(); i.hasNext();) {
                    File f = i.next();
                    String p = f.getAbsolutePath();
                    try {
                        // A file that fails to register is logged and skipped, and the rest are
                        // still added.
                        romManager.addRom(new File(p));
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                // The reload is posted because it updates the recycler view, which belongs to the
                // main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        reloadRomList();
                    }
                });
                progressDialog.dismiss();
            }
        };

        // The dialog is created once and reused, and its title, message and cancel button are
        // reset on each scan.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setTitle((getString(R.string.action_rom_search)));
        progressDialog.setMessage(getString(R.string.action_rom_search_message));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        // Cancel also interrupts the thread, which notices this at its next directory pause.
        progressDialog.setButton(getString(R.string.string_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.cancel();
                        // The walk stops at its next folder, and the list is left as it was.
                        searchThread.interrupt();
                    }
                });
        // The dialog is shown before the thread starts, so the thread's progress posts and its
        // final dismiss find it already open.
        progressDialog.show();

        searchThread.start();
    }

    /**
     * ROM検索
     * @param file ROM検索対象パス
     */
    private void searchRomFiles(File file) {
        // Directories are walked recursively, and each directory posts one progress update.
        if (file.isDirectory()) {
            // listFiles can return null, for example for an unreadable directory. That case is
            // checked below and simply yields no children.
            File[] files = file.listFiles();
            final File f = file;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String message = getString(R.string.action_rom_search_message)
                            + "\n\n"
                            + getString(R.string.action_rom_search_result)
                            + romFiles.size()
                            + "\n"
                            + getString(R.string.action_rom_search_path)
                            + f.getParent();
                    // The message shows the count found so far and the parent of the directory
                    // being entered. Entering /a/b, for example, shows /a.
                    progressDialog.setMessage(message);
                }
            });
            try {
                // This 10 ms pause per directory is also the only place where a cancel is noticed,
                // so the walk stops at directory granularity.
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                // Cancelled: the flag is kept, so every other folder stops here too.
                Thread.currentThread().interrupt();
                return;
            }
            if (files != null) {
                for (File child : files) {
                    searchRomFiles(child);
                }
            }
        } else {
            String filePath = file.getAbsolutePath();
            // Supported images and ECM files are always added. 7z archives are added only when
            // containsValidEntry accepts them.
            if (PlatformConfig.isSupportedRom(filePath, true)) {
                // ROM flag
                romFiles.add(file);
            } else if (Utility.isEcm(filePath)) {
                // ECMの場合はリストに加えるのみ
                romFiles.add(file);
            } else if (Utility.is7z(filePath)) {
                // 7zファイル
                if (Utility.containsValidEntry(file)) {
                    romFiles.add(file);
                }
            } else if (Utility.isZip(filePath)) {
                // archive flag
                if (!"PSX".equals("PSX")) {
                    if (Utility.findRomInZip(file) != null) {
                        romFiles.add(file);
                    }
                }
            }
        }
    }

    /**
     * アーカイブ展開のダイアログを閉じる
     */
    private void dismissUnzipProgress() {
        // unzipDialog is null until the first archive is extracted.
        if (unzipDialog != null) {
            unzipDialog.dismiss();
        }
    }

    /**
     * 最終プレイゲームの起動ボタンを設定
     */
    private void setupLastPlayButton() {
        // 最終プレイ位置
        FloatingActionButton fab = findViewById(R.id.fab_last_play);
        if (fab != null) {
            final Activity activity = this;
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 前回プレイしたゲームをロードする
                    SharedPreferences sharedPreferences =
                            PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    // LAST_PLAY_GAME is read when the button is clicked, not at setup, so the
                    // latest saved game is used. The empty default means there is no saved entry,
                    // and the click does nothing.
                    String currentFile = sharedPreferences.getString(
                            "LAST_PLAY_GAME", "");

                    Log.d(tag, "last play file: " + currentFile);
                    if (!currentFile.equals("")) {
                        Intent dispatchIntent = new Intent(activity, GameStartActivity.class);

                        // ファイル名指定
                        dispatchIntent.putExtra("ROM_FILE", currentFile);

                        // The game screen replies under requestGameCode, and onActivityResult
                        // refreshes the list when it reports RESULT_OK.
                        hostActivity.startActivityForResult(dispatchIntent, requestGameCode);
                    }
                }
            });
        }
    }

    /**
     * RecyclerViewの設定
     */
    private void setupRecyclerView() {
        recyclerView = findViewById(R.id.recycler_view);
        // Drag flags of 0 disable reordering, so onMove is never used. A swipe in either direction
        // removes the row.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(
                0, ItemTouchHelper.RIGHT|ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                  RecyclerView.ViewHolder target) {
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                int position = viewHolder.getAdapterPosition();
                // The swiped row's adapter position is passed to the view's removeItem.
                recyclerView.removeItem(position);
            }
        });
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * 検索方法選択画面
     */
    private void showSearchDialog() {
        final ArrayList<String> items = new ArrayList<>();
        items.add(getString(R.string.string_external_storage));
        items.add(getString(R.string.string_internal_storage));
        // Both sources start checked, and checkedItems mirrors that as indices 0 and 1.
        boolean[] checked = {true, true};
        final ArrayList<Integer> checkedItems = new ArrayList<>();
        checkedItems.add(0);
        checkedItems.add(1);

        new AlertDialog.Builder(MainActivity.this)
                .setTitle(getString(R.string.action_rom_search_dialog))
                .setMultiChoiceItems(items.toArray(new String[items.size()]),
                        checked,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                if (isChecked) {
                                    checkedItems.add(which);
                                } else {
                                    // The Integer cast calls remove(Object), which removes the
                                    // value. Without it, remove(int) would remove by list position
                                    // and could drop the wrong source.
                                    checkedItems.remove((Integer) which);
                                }
                            }
                        }
                )
                .setPositiveButton(getString(R.string.string_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        ArrayList<File> paths = new ArrayList<>();
                        // Index 0 may add several removable-storage roots, and index 1 adds the
                        // external storage root. The order follows the order in which boxes were
                        // ticked.
                        for (int j: checkedItems) {
                            switch (j) {
                                case 0:
                                    for (String path: Utility.getRemovableStoragePaths(MainActivity.this)) {
                                        paths.add(new File(path));
                                    }
                                    break;
                                case 1:
                                    paths.add(new File(
                                            Environment.getExternalStorageDirectory().
                                                    getAbsolutePath()));
                                    break;
                                default:
                                    break;
                            }
                        }
                        // If nothing is ticked, no paths are collected and no scan starts.
                        if (paths.size() > 0) {
                            startRomSearch(paths);
                        }
                    }
                })
                .setNegativeButton(getString(R.string.string_cancel), null)
                .show();
    }

    /**
     * ヘルプ画面
     */
    private void openHelp() {
        Intent intent = new Intent(this, HelpActivity.class);
        startActivity(intent);
    }

    /**
     * ROMリストの更新
     */
    private int reloadRomList() {
        int numFile = 0;
        try {
            // An IOException here leaves the list as it was and returns 0.
            List<RomEntry> romList = romManager.getRomList();
            recyclerView.setRomList(this, romList);
            numFile = romList.size();

            // 位置復帰
            SharedPreferences sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(this);
            int scrollPos = sharedPreferences.getInt(
                    "ALL_LIST_VIEW_POSITION", 0);
            // The saved scroll position is restored after every reload, not just the first one.
            recyclerView.setScrollPosition(scrollPos);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return numFile;
    }
}
