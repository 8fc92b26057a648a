/*
 * Backs the main game list in a RecyclerView, keeping entries in a SortedList ordered by sort key
 * and showing each row's title with stored box art, a state image or a bundled placeholder. A
 * click on a row records its index in selectedPosition, which the context menu, removal, box art
 * download and refreshBoxArt then read, so a click must come before those actions. Tapping the
 * image starts the game, or for some archive types a decompression screen, both for a result on
 * the host activity. Box art search and download run on a worker thread, and saving and display
 * happen back on the UI thread.
 */
package com.valranex.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v7.util.SortedList;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.valranex.FileDecActivity;
import com.valranex.GameStartActivity;
import com.valranex.SaveDataManager;
import com.valranex.input.EmuRunner;
import com.valranex.utility.CpuFeatures;
import com.valranex.utility.PlatformConfig;
import com.valranex.utility.Utility;
import com.jaredrummler.fastscrollrecyclerview.FastScrollRecyclerView;
import com.matsuemulator.psxlite.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements SectionedAdapter so the fast-scroll bar can show a bubble label for each position
 * through getSectionName.
 */
public class RomListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements FastScrollRecyclerView.SectionedAdapter {
    private final String logTag = "MainRecyclerViewAdapter";
    /**
     * Stays sorted at all times, and its callback forwards each insert, removal, move and change
     * to this adapter, so code here must not send those notifications a second time.
     */
    private SortedList<RomEntry> items;
    private LayoutInflater inflater;
    private Context context;
    private Activity activity;
    /**
     * Index into items of the row last clicked, set only by the click listeners built in
     * onBindViewHolder and read by the menu, removal, download and refresh paths.
     */
    private int selectedPosition;
    /**
     * Holds "simple_list" or any other stored value, and any value other than "simple_list"
     * selects the card layout; it is read once in the constructor.
     */
    private String viewType;
    /**
     * Read once from preferences at construction, so toggling the setting takes effect only when a
     * new adapter is created.
     */
    private boolean showBoxArt;
    /**
     * The one store used here for box art paths, state images, file deletion and the BIOS path.
     */
    private SaveDataManager boxArtStore;

    /**
     * The context must be an Activity, because the cast below throws otherwise and the activity is
     * needed to start games and to post work to the UI thread.
     */
    public RomListAdapter(Context context, List<RomEntry> items){
        this.context = context;
        this.activity = (Activity) context;
        this.inflater = LayoutInflater.from(context);
        this.boxArtStore = new SaveDataManager(this.context);

        // Sort ROM list by sort key
        this.items = new SortedList<RomEntry>(RomEntry.class, new RomSortCallback(this));
        // addAll places each entry by compare, so the order of the incoming list does not matter.
        this.items.addAll(items);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        this.showBoxArt = prefs.getBoolean("settings_display_show_box_art", false);

        // Set display view type (list view or card view)
        this.viewType = loadViewType();
    }

    /**
     * Re-reads the state image for the selected entry and rebinds its row; a null result still
     * clears boxArtUrl but skips the rebind, so the row keeps its old picture until it is next
     * bound.
     */
    public void refreshBoxArt(){
        if(items == null || items.size() <= selectedPosition)
            return;

        // selectedPosition starts at 0 and is only updated by clicks, so with no click yet this
        // refreshes the first entry; after the last row was removed it is past the end.
        RomEntry entry = items.get(selectedPosition);
        String title = entry.getName();
        String boxArtUrl = this.boxArtStore.findStateImage(title, 0);
        entry.boxArtUrl = boxArtUrl;
        if(boxArtUrl == null)
            return;

        notifyItemChanged(selectedPosition);
    }

    /**
     * Orders entries by sort key, identifies them by exact name and forwards every list event to
     * the adapter.
     */
    private static class RomSortCallback extends SortedList.Callback<RomEntry> {
        private RecyclerView.Adapter adapter;

        RomSortCallback(RecyclerView.Adapter adapter){ this.adapter = adapter; }

        /**
         * String.compareTo compares character codes, so it is case-sensitive: "zelda" sorts after
         * "Zelda" and after every title that starts with an uppercase letter.
         */
        public int compareSortKeys(RomEntry item1, RomEntry item2){
            return item1.getSortKey().compareTo(item2.getSortKey());
        }

        @Override
        public boolean areContentsTheSame(RomEntry item1, RomEntry item2){
            return contentsEqual(item1, item2);
        }

        @Override
        public boolean areItemsTheSame(RomEntry item1, RomEntry item2){
            return sameName(item1, item2);
        }

        /**
         * SortedList uses this to decide whether two entries are the same item, so getName must
         * not return null or this throws.
         */
        public boolean sameName(RomEntry item1, RomEntry item2){
            return item1.getName().equals(item2.getName());
        }

        /**
         * Always false, so whenever SortedList finds an added entry to be the same item as an
         * existing one, it reports a change and the row is rebound.
         */
        public boolean contentsEqual(RomEntry item1, RomEntry item2){ return false; }

        @Override
        public int compare(RomEntry item1, RomEntry item2) {
            return compareSortKeys(item1, item2);
        }

        @Override
        public void onChanged(int position, int count){
            adapter.notifyItemRangeChanged(position, count);
        }

        @Override
        public void onInserted(int position, int count){
            adapter.notifyItemRangeInserted(position, count);
        }

        @Override
        public void onMoved(int fromPosition, int toPosition){
            adapter.notifyItemMoved(fromPosition, toPosition);
        }

        @Override
        public void onRemoved(int position, int count){
            adapter.notifyItemRangeRemoved(position, count);
        }
    }

    /**
     * Falls back to "simple_list" when the preference was never set.
     */
    private String loadViewType(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("key_settings_display_view_type", "simple_list");
    }

    /**
     * Passes the ROM file to the store's removeRom and then drops the entry from the list; an
     * IOException from the store is only printed, and the entry is still removed.
     */
    public void removeItem(int position){
        if (items == null)
            return;

        RomEntry entry = items.get(position);

        String romPath = entry.getPath();
        try {
            boxArtStore.removeRom(new File(romPath));
        }
        catch(IOException e){ e.printStackTrace(); }
        // SortedList's callback already notifies the removal of the row.
        items.remove(entry);
        // Rebinds the rows from the removed position onward so their click listeners capture their
        // new, shifted positions.
        notifyItemRangeChanged(position, getItemCount());
    }

    /**
     * Acts on the entry at selectedPosition. The first menu item either downloads box art or
     * deletes the stored file, depending on whether a stored path exists at click time. Always
     * returns true to mark the click as consumed.
     */
    private boolean handleMenuItem(MenuItem item){
        RomEntry entry = items.get(selectedPosition);
        String romPath = entry.getPath();
        switch(item.getItemId()){
            case R.id.item_download_box_art:
                String boxArt = boxArtStore.getBoxArtPath(entry.getName());
                if(boxArt == null){
                    // Box art does not exist.
                    // We will download box art
                    downloadBoxArt(items.get(selectedPosition), selectedPosition);
                }
                else{
                    // Box art already exists.
                    // We will remove box art
                    Utility.deleteRecursively(new File(boxArt));
                    // The row falls back to the quick-save thumbnail (or placeholder) as when loaded.
                    entry.boxArtUrl = boxArtStore.findStateImage(entry.getName(), 0);
                    notifyItemChanged(selectedPosition);
                }
                break;
            case R.id.item_remove_rom:
                removeRom(romPath);
                break;
            case R.id.item_notify_not_work_rom:
                reportNonWorkingGame(romPath);
                break;
            default:
                break;
        }
        return true;
    }

    // Remove a ROM file
    private void removeRom(String file){
        removeItem(selectedPosition);
        String message;
        if(boxArtStore.deleteFile(file))
            message = file + context.getString(R.string.string_delete_message);
        else
            message = file + context.getString(R.string.string_delete_error_message);
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Requires selectedPosition to point at the entry the menu is for. The order of items in the
     * menu resource matters: index 0 is relabelled to a remove action when box art is stored, and
     * index 2 is always hidden.
     */
    public void showContextMenu(View view){
        RomEntry entry = items.get(selectedPosition);
        final PopupMenu popupMenu = new PopupMenu(context, view);
        popupMenu.getMenuInflater().inflate(R.menu.menu_main_context, popupMenu.getMenu());

        String boxArtPath = boxArtStore.getBoxArtPath(entry.getName());
        if(boxArtPath != null)
            popupMenu.getMenu().getItem(0).setTitle(context.getString(R.string.context_menu_item_remove_box_art));

        popupMenu.getMenu().getItem(2).setVisible(false);

        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
            @Override
            public boolean onMenuItemClick(MenuItem item){ return handleMenuItem(item); }
        });
    }

    /**
     * Returns the first character of the name for the fast-scroll bubble, so "Tekken" gives "T",
     * and an empty name gives an empty string.
     */
    @Override
    public String getSectionName(int position){
        String name = items.get(position).getName();
        return name.length() < 1 ? "" : name.substring(0, 1);
    }

    @Override
    public int getItemCount() { return items.size(); }

    /**
     * All rows share one view type; the layout choice comes from viewType in onCreateViewHolder
     * instead.
     */
    @Override
    public int getItemViewType(int position){ return 0; }

    /**
     * Binds the title, image and click listeners. The listeners capture this bind's position,
     * which is why rows are rebound after removals.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position){
        RomViewHolder cardHolder = (RomViewHolder) holder;
        RomEntry entry = items.get(position);

        // Show ROM title
        String title = entry.getName();
        cardHolder.titleView.setText(title);

        // Set ROM image or default no image
        Bitmap bitmap;
        // Image priority: with the setting on and stored box art present, the stored file wins;
        // otherwise boxArtUrl is used, and a bundled drawable appears only when it is null. For
        // example, with the setting off, a title whose box art was just downloaded still shows it,
        // because downloadBoxArt also sets boxArtUrl.
        String boxArtPath = boxArtStore.getBoxArtPath(title);
        if(showBoxArt && boxArtPath != null){
            // Show box art
            bitmap = Utility.decodeSampledBitmap(boxArtPath);
        }
        else if(entry.boxArtUrl == null){
            // Show backup images (no image or unarchive)
            int drawableId;
            // Titles that Utility flags as ECM, 7z or zip get the unarchive drawable, and all
            // others get noimage.
            if(!(Utility.isEcm(title) || Utility.is7z(title) || Utility.isZip(title)))
                drawableId = R.drawable.noimage;
            else
                drawableId = R.drawable.unarchive;
            bitmap = BitmapFactory.decodeResource(context.getResources(), drawableId);
        }
        else
            bitmap = Utility.decodeSampledBitmap(entry.boxArtUrl);

        ImageView imageView = cardHolder.cardView.findViewById(R.id.cardArticleImage);
        imageView.setImageBitmap(bitmap);

        // Records the position before opening the menu, because showContextMenu and handleMenuItem
        // both read selectedPosition.
        View.OnClickListener showMenu = new View.OnClickListener(){
            @Override
            public void onClick(View v){
                selectedPosition = position;
                showContextMenu(v);
            }
        };
        View.OnClickListener clickImage = new View.OnClickListener(){
            @Override
            public void onClick(View v){
                selectedPosition = position;

                // ROM file path
                String romPath = items.get(selectedPosition).getPath();

                // When selected ROM does not exist, we inform this to the user
                if(!new File(romPath).exists()){
                    String msg = romPath + context.getString(R.string.string_file_no_exist);
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                    return;
                }

                // Only 7z and ECM files go to the decompression screen under request code 456.
                // Everything else, zip included, is passed straight to GameStartActivity as
                // ROM_FILE under request code 123.
                if(Utility.is7z(romPath) || Utility.isEcm(romPath))
                    startFileDecActivity(romPath);
                else{
                    Intent intent = new Intent(context, GameStartActivity.class);
                    intent.putExtra("ROM_FILE", romPath);
                    activity.startActivityForResult(intent, 123);
                }
            }
        };

        // In the list layout the title starts the game and a separate button opens the menu; in
        // the card layout both open the menu. The image starts the game in either layout.
        if(viewType.equals("simple_list")){
            cardHolder.cardView.findViewById(R.id.cardArticleTitle).setOnClickListener(clickImage);
            cardHolder.cardView.findViewById(R.id.cardArticleOptionMenu).setOnClickListener(showMenu);
        }
        else{
            cardHolder.cardView.findViewById(R.id.cardArticleTitle).setOnClickListener(showMenu);
            cardHolder.cardView.findViewById(R.id.cardArticleOptionMenu).setOnClickListener(showMenu);
        }
        cardHolder.cardView.findViewById(R.id.cardArticleImage).setOnClickListener(clickImage);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i){
        View view;
        // Whichever layout is inflated must contain cardView, cardArticleTitle, cardArticleImage
        // and cardArticleOptionMenu, because the holder and the binding look them up by id.
        if(viewType.equals("simple_list"))
            view = inflater.inflate(R.layout.activity_main_view_list, viewGroup, false);
        else
            view = inflater.inflate(R.layout.activity_main_view_card, viewGroup, false);
        return new RomViewHolder(view);
    }

    /**
     * Called only from ImageSearchThread.run on its worker thread, as it does blocking network
     * I/O. Returns null if the URL is malformed, the request fails or the stream cannot be
     * decoded, and those errors are swallowed.
     */
    private Bitmap downloadBitmap(String link){
        InputStream stream = null;
        Bitmap bitmap = null;
        try {
            URL url = new URL(link);
            URLConnection connection;
            HttpURLConnection httpConnection = null;
            try{
                // Open connection
                connection = url.openConnection();
                httpConnection = (HttpURLConnection) connection;
                httpConnection.setRequestMethod("GET");
                httpConnection.connect();

                stream = httpConnection.getInputStream();

                // Load bitmap
                bitmap = BitmapFactory.decodeStream(stream);
            }catch(MalformedURLException e){
            }
            catch(IOException e){
            }
            finally{
                // Disconnect and close run whether or not decoding succeeded, so no connection is
                // left open.
                if(httpConnection != null)
                    httpConnection.disconnect();
                if(stream != null){
                    try{
                        stream.close();
                    }catch(IOException e){ }
                }
            }
        }
        catch(MalformedURLException e){
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Searches images for one title and, on success, leaves the downloaded picture in bitmap;
     * bitmap stays null on any failure. The picture is read after run returns, on the same thread.
     */
    private class ImageSearchThread extends Thread {
        public URL url;
        public Bitmap bitmap;

        /**
         * Query prefix; the constructor appends the platform query fragment and the encoded title
         * to it.
         */
        private final String baseUrl = "https://www.googleapis.com/customsearch/v1?" +
                "key=" + "YOUR_API_KEY" +
                "&cx=" + "YOUR_SEARCH_ENGINE_ID" +
                "&searchType=image" +
                "&imgSize=large" +
                "&q=";

        private String searchUrl;

        /**
         * Builds searchUrl as prefix + PlatformConfig.getBoxArtQuery() + encoded title +
         * "&alt=json". URLEncoder turns spaces into '+', so "Crash Bandicoot" is sent as
         * "Crash+Bandicoot".
         */
        public ImageSearchThread(String title){
            // Define box art search query
            searchUrl = baseUrl + PlatformConfig.getBoxArtQuery();

            String encTitle = "";
            try{
                encTitle = URLEncoder.encode(title, "UTF-8");
            }catch(UnsupportedEncodingException e){ e.printStackTrace(); }
            searchUrl += encTitle + "&alt=json";
            Log.d(logTag, "[URL] " + searchUrl);

            try{
                url = new URL(searchUrl);
            }catch(MalformedURLException e){ e.printStackTrace(); }
        }

        @Override
        public void run(){
            HttpURLConnection conn = null;
            try{
                // Open a connection to Google API
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Accept", "application/json");

                // The request to Google API failed
                if(conn.getResponseCode() != HttpURLConnection.HTTP_OK){
                    Log.e(logTag, "Failed : HTTP error code : " + conn.getResponseCode());
                    return;
                }

                // Parse output data
                String output = "";
                // The whole body is read, joined without line breaks, before parsing, and
                // try-with-resources closes the reader.
                try(BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))){
                    String line;
                    while((line = br.readLine()) != null)
                        output += line;
                }

                // Extract image link from the output data
                String link = null;
                JSONTokener tokener = new JSONTokener(output);
                // Only the first result's link is used. A response with no items array, an empty
                // array or an item with no link throws JSONException, which leaves link null and
                // ends the search.
                try{
                    JSONObject root = new JSONObject(tokener);
                    JSONArray items = root.getJSONArray("items");
                    JSONObject item = items.getJSONObject(0);
                    link = item.getString("link");
                }catch(JSONException e){ e.printStackTrace(); }
                conn.disconnect();

                // There are no image links
                if(link == null)
                    return;

                // Download box art image
                this.bitmap = downloadBitmap(link);
            }catch(IOException e){ e.printStackTrace(); }
            finally{
                // Every way out of the search leaves the connection closed.
                if(conn != null)
                    conn.disconnect();
            }
        }
    }

    /**
     * The search uses the title EmuRunner derives from the ROM path, but the art is saved and
     * looked up under the entry's display name. The anonymous subclass runs the search on a new
     * thread and then adds a UI-thread step after it.
     */
    private void downloadBoxArt(final RomEntry entry, final int position){
        final String title = entry.getName();
        String romPath = entry.getPath();

        // Search box art
        final String searchTitle = EmuRunner.getRomTitle(romPath);
        ImageSearchThread searchThread = new ImageSearchThread(searchTitle){
            public void run(){
                super.run();
                // Once the search ends, display on the UI thread
                final Bitmap found = bitmap;
                // Saving and notifying happen on the UI thread, because adapter notifications must
                // come from it. A null result leaves the row unchanged, and position is the index
                // captured when the download was requested.
                activity.runOnUiThread(new Runnable(){
                    public void run(){
                        // Display box art
                        if(found != null) {
                            boxArtStore.saveBoxArt(title, found);
                            // Pointing boxArtUrl at the saved file lets the row show it even when
                            // the box art setting is off.
                            entry.boxArtUrl = boxArtStore.getBoxArtPath(title);
                            notifyItemChanged(position);
                        }
                    }
                });
            }
        };
        searchThread.start();
    }

    /**
     * Request code 456 marks the decompression screen's result for the host activity.
     */
    private void startFileDecActivity(String archiveFile){
        Intent intent = new Intent(context, FileDecActivity.class);
        intent.putExtra("FILE", archiveFile);
        activity.startActivityForResult(intent, 456);
    }

    /**
     * Opens an email composer with a plain-text report: device and app details, the game path, the
     * BIOS path, its mode and whether the file exists, then a prompt for the user's own
     * description. ACTION_SENDTO with a mailto URI limits the choice to apps that handle email.
     */
    private void reportNonWorkingGame(String romFile){
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:feedback@developer.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, "[Retro PSX] Report Non-Working game");
        // Uses the platform line separator between entries and a blank line between sections.
        String eol = System.getProperty("line.separator");
        String info = "::GENERAL" + eol;
        info += "version=" + Utility.getAppVersion(context) + eol;
        info += "Brand=" + Build.BRAND + eol;
        info += "Device=" + Build.DEVICE + eol;
        info += "Model=" + Build.MODEL + eol;
        info += "Product=" + Build.PRODUCT + eol;
        info += "Android version=" + Build.VERSION.SDK_INT + eol;
        info += "Locale=" + Locale.getDefault() + eol;
        info += "Cpu arch=" + Build.CPU_ABI + eol;
        if("PSX".equals("PSX") == true){
            info += "Cpu neon=" + CpuFeatures.isSupportNeon() + eol;
        }
        info += "Cores=" + Runtime.getRuntime().availableProcessors() + eol;
        info += eol;
        info += "::GAME" + eol;
        info += "Path=" + romFile + eol;
        info += eol;
        if("PSX".equals("PSX") == true){
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The BIOS mode defaults to "auto" when the preference is unset.
            String biosHle = prefs.getString("list_bios_hle_key", "auto");
            String biosPath = boxArtStore.getBiosFile();
            File biosFile = new File(biosPath);
            boolean doesExist = biosFile.exists();
            info += "::BIOS" + eol;
            info += "Path=" + biosPath + eol;
            info += "Mode=" + biosHle + eol;
            info += "File check=";
            if(doesExist)
                info += "Exists";
            else
                info += "Not found";
            info += eol;
            info += eol;
        }
        info += "::USER COMMENT" + eol;
        info += "Please describe the detail that does not work." + eol;
        intent.putExtra(Intent.EXTRA_TEXT, info);
        context.startActivity(intent);
    }

    /**
     * Looks up the title and card views once per created holder; binding then finds the image and
     * menu button through cardView.
     */
    private static class RomViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        CardView cardView;
        public RomViewHolder(View itemView){
            super(itemView);
            titleView = itemView.findViewById(R.id.cardArticleTitle);
            cardView = itemView.findViewById(R.id.cardView);
        }
    }

}
