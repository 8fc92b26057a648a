/*
 * Takes a file path from the "FILE" intent extra and shows it. When the user taps the select
 * button, it either decodes an ECM file or extracts a 7z archive on a background thread, while a
 * non-cancelable spinner dialog covers the screen. Any output files it finds are registered
 * through SaveDataManager.addRom, and fileAdded records whether at least one was added. After a
 * successful run, a dialog asks whether to delete the source file; the back key, the toolbar home
 * button and both dialog buttons all end through finishWithResult, which returns fileAdded to
 * MainActivity. A native ad is loaded at startup and again on each configuration change when
 * PlatformConfig allows ads.
 */
package com.valranex;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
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

import com.valranex.ads.NativeAdBanner;
import com.valranex.utility.PlatformConfig;
import com.valranex.utility.Utility;
import com.google.android.gms.ads.AdSize;
import com.matsuemulator.psxlite.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileDecActivity extends AppCompatActivity implements View.OnClickListener {

    private final String logTag = FileDecActivity.class.getSimpleName();

    private Handler handler;
    private ProgressDialog progressDialog;
    /**
     * Set to true by the worker thread once any addRom call succeeds. It is read on the UI thread
     * by finishWithResult and stays false if nothing was added.
     */
    private boolean fileAdded;
    private String filePath;
    /**
     * Kept so that a reload can remove the previous banner view before inserting a new one.
     */
    private NativeAdBanner nativeAd;
    /**
     * Collects matching files for collectFile. It is recreated before each traversal, so results
     * from an earlier run do not carry over.
     */
    private List<File> extractedFiles;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_file_dec);

        handler = new Handler();

        setupToolbar();

        Intent intent = getIntent();
        filePath = intent.getStringExtra("FILE");

        // Cleared here so that a fresh activity reports no additions until the worker succeeds.
        fileAdded = false;

        TextView filePathTextView = findViewById(R.id.tv_file_path);
        filePathTextView.setText(filePath);

        if(PlatformConfig.shouldShowAds(this)){
            loadNativeAd();
        }

        setupSelectButton();
    }

    @Override
    public void onClick(View v) {

        // Only the select button is handled here, and each tap starts a separate extraction run.
        switch (v.getId()){
            case R.id.button_user_select:

                unzipFile(filePath);

                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Reloading picks the ad height and unit that match the new orientation.
        if(PlatformConfig.shouldShowAds(this)){
            loadNativeAd();
        }
    }

    private void loadNativeAd() {
        final LinearLayout layout = findViewById(R.id.topLinearLayout);
        if(layout != null) {
            SaveDataManager dataManager = new SaveDataManager(this);
            int adWarningLevel = dataManager.getAdWarningLevel();
            // Any positive warning level stops here, before the old banner is removed, so whatever
            // banner is already shown stays in place.
            if(adWarningLevel > 0){
                return;
            }

            // Without this removal, each reload would stack another banner in the layout.
            if(nativeAd != null){
                layout.removeView(nativeAd.getView());
            }

            AdSize size;
            String adId;
            // Heights by device and orientation: tablet landscape 320 (large unit), tablet
            // portrait 132 (middle), phone landscape 250 (large), phone portrait 80 (small).
            if (Utility.isTablet(this)) {
                if (isLandscape()) {
                    size = new AdSize(AdSize.FULL_WIDTH, 320);
                    adId = getString(R.string.admob_native_large_id);
                } else {
                    size = new AdSize(AdSize.FULL_WIDTH, 132);
                    adId = getString(R.string.admob_native_middle_id);
                }
            } else {
                if (isLandscape()) {
                    size = new AdSize(AdSize.FULL_WIDTH, 250);
                    adId = getString(R.string.admob_native_large_id);
                } else {
                    size = new AdSize(AdSize.FULL_WIDTH, 80);
                    adId = getString(R.string.admob_native_small_id);
                }
            }

            nativeAd = new NativeAdBanner(this, adId, size, "FileDecActivity");
            // The banner is inserted as the fifth child of the layout, so the layout must already
            // hold at least four children.
            int index = 4;
            layout.addView(nativeAd.getView(), index);
            nativeAd.loadAd();
        }
    }

    private void unzipFile(String targetPath) {
        File targetFile = new File(targetPath);
        String filenameExtractBase = Utility.removeExtension(targetFile.getName());

        String basePath = Utility.getParentPath(targetPath);

        boolean isEcm = Utility.isEcm(targetPath);

        String destinationPath;

        // An archive is extracted into a sibling folder named after the file as
        // Utility.removeExtension returns it. If that folder already exists, it is reused.
        if (isEcm == false) {
            destinationPath = basePath + "/" + filenameExtractBase;
            File baseDirFile = new File(destinationPath);
            if (baseDirFile.exists() == false) {
                boolean createdDir = baseDirFile.mkdirs();
                // If the folder cannot be created, the method stops before any dialog or thread
                // starts and shows only the error toast.
                if (createdDir == false) {
                    Log.d(logTag, "failed make dirs: " + destinationPath);
                    Toast.makeText(
                            this,
                            getString(R.string.string_unzip_error_message),
                            Toast.LENGTH_LONG).show();
                    return;
                }
            }
        } else {
            // ECM output is one file written next to the input, at the input path minus its
            // extension.
            destinationPath = Utility.removeExtension(targetPath);
        }

        // プログレスバーを表示
        showProgressDialog(targetPath);

        //スレッド化して展開
        final String path = targetPath;
        final String outputPath = destinationPath;

        // Captured so the thread and posted runnables can use the activity as a Context.
        FileDecActivity activity = this;

        // Decoding and extraction block, so they run off the UI thread. The handler created in
        // onCreate carries results back.
        Thread thread = new Thread() {
            @Override
            public void run() {
                int retval;
                if (isEcm) {
                    retval = Utility.decodeEcm(path, outputPath);
                } else {
                    retval = Utility.extract7z(path, outputPath);
                }
                // A return value of zero means success; any other value takes the error branch
                // below.
                if (retval == 0) {
                    SaveDataManager dataManager = new SaveDataManager(activity);
                    //解凍したファイルを追加
                    if (isEcm) {
                        // The decoded file is registered only if it counts as a supported ROM; the
                        // false flag differs from the true used in collectFile.
                        if (PlatformConfig.isSupportedRom(outputPath, false)) {
                            try {
                                dataManager.addRom(new File(outputPath));
                                fileAdded = true;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        //対応ファイルを再帰的に探索
                        extractedFiles = new ArrayList<>();
                        collectFile(new File(outputPath));
                        // Each file is added on its own, so an IOException for one file does not
                        // stop the rest. fileAdded becomes true if any of them succeeds.
                        for (File file : extractedFiles) {
                            try {
                                dataManager.addRom(file);
                                fileAdded = true;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Dialog changes must happen on the main thread, so dismissal and the delete
                    // prompt are posted to the handler.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                            //アーカイブファイル削除ダイアログを表示
                            showDeleteDialog(path);
                        }
                    });
                } else {
                    // On failure, the spinner closes and a toast is shown, but no delete prompt
                    // appears and the activity stays open. A folder created earlier is left in
                    // place.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(
                                    activity,
                                    getString(R.string.string_unzip_error_message),
                                    Toast.LENGTH_LONG).show();
                            dismissProgressDialog();
                        }
                    });
                }

            }
        };
        thread.start();
    }

    /**
     * Directories always return an empty string; a regular file returns its absolute path only if
     * it matches. Each level adds its direct children's matches, so matches at any depth are
     * collected once. The return value for the starting file itself is ignored by the caller.
     */
    private String collectFile(File file){
        if(file.isDirectory()){
            File[] files = file.listFiles();
            // listFiles returns null when the directory cannot be read, and that subtree is then
            // skipped.
            if(files == null){
                return "";
            }
            for(File f : files){
                String result = collectFile(f);
                if(!result.equals("")){
                    extractedFiles.add(new File(result));
                }
            }
            return "";
        }

        // A file is accepted if it is a supported ROM (checked with the true flag) or an ECM file.
        if (PlatformConfig.isSupportedRom(file.getAbsolutePath(), true)
                || Utility.isEcm(file.getAbsolutePath())) {
            return file.getAbsolutePath();
        }else{
            return "";
        }
    }

    private void finishWithResult(){
        // RESULT_OK is sent even when nothing was added; MainActivity has to check the
        // NEW_FILE_ADDED flag.
        Intent result = new Intent(getApplicationContext(), MainActivity.class);
        result.putExtra("NEW_FILE_ADDED", fileAdded);
        setResult(RESULT_OK, result);
        finish();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            // The back key is consumed here and finishes with a result instead of using the
            // default behavior.
            case KeyEvent.KEYCODE_BACK:
                finishWithResult();
                break;
            // Every other key gets the default handling.
            default:
                return super.onKeyDown(keyCode, event);
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            // The toolbar up arrow behaves the same way as the back key.
            case android.R.id.home:
                finishWithResult();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.string_unzip_title);
            // The home arrow enabled here is what produces the android.R.id.home item handled in
            // onOptionsItemSelected.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void showProgressDialog(String path) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.string_unzip_title));
        String message = path + "\n\r\n\r" + getString(R.string.string_unzip_message);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The dialog cannot be cancelled, so the user cannot dismiss it while the worker thread is
        // still running.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        // The null check covers calls made before any extraction has started.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void setupSelectButton() {
        Button pathButton = findViewById(R.id.button_user_select);
        if (pathButton != null) {
            pathButton.setOnClickListener(this);
        }
    }

    //アーカイブファイルの削除をユーザーに行うか確認する
    private void showDeleteDialog(final String path) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.string_unzip_delete_file_title));
        builder.setMessage(getString(R.string.string_unzip_delete_file_message));
        // The dialog cannot be cancelled, so the user must choose a button, and both buttons
        // finish the activity.
        builder.setCancelable(false);
        builder.setNegativeButton(getString(R.string.string_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                finishWithResult();
            }
        });
        builder.setPositiveButton(getString(R.string.string_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                File deleteTarget = new File(path);

                // If the source file is already gone, both deletion and save-data removal are
                // skipped.
                if (deleteTarget.exists()) {
                    boolean result = deleteTarget.delete();
                    // A failed delete only shows a toast; the entry is still removed from save
                    // data afterwards.
                    if (result == false) {
                        String mes = path + getString(R.string.string_delete_error_message);
                        Toast.makeText(FileDecActivity.this, mes, Toast.LENGTH_LONG).show();
                    }
                    SaveDataManager dataManager = new SaveDataManager(FileDecActivity.this);
                    try {
                        // This removes the save-data entry for the source archive or ECM file
                        // itself, not for the extracted output.
                        dataManager.removeRom(deleteTarget);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                dialog.dismiss();

                finishWithResult();
            }
        });
        builder.show();
    }

    private boolean isLandscape() {
        // Used only to choose the ad size in loadNativeAd.
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
