/*
 * Lists save-state slots as cards showing a name, a subtitle and an image. Tapping a card returns
 * that slot's file path and list index to the calling activity as its result and closes the
 * activity. The list is held by reference, so any change to it needs a matching notify call from
 * its owner.
 */
package com.valranex.statesave;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valranex.SecondActivity;
import com.valranex.main.RomEntry;
import com.valranex.utility.Utility;
import com.matsuemulator.psxlite.R;

import java.util.List;

public class StateSaveAdapter extends RecyclerView.Adapter {
    private LayoutInflater inflater;
    private List<RomEntry> entries;
    private Activity activity;
    /**
     * Written during binding and overwritten by each row bound, so it matches a tapped card only
     * inside the click handler, which sets it first.
     */
    private int selectedPosition;

    public StateSaveAdapter(Context context, List<RomEntry> entries){
        activity = (Activity) context;
        inflater = LayoutInflater.from(context);
        this.entries = entries;
    }

    @Override
    public int getItemCount(){ return entries.size(); }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position){
        StateCardHolder cardHolder = (StateCardHolder) holder;

        String slotName = entries.get(position).getName();
        String lastModified = entries.get(position).getSubtitle();
        selectedPosition = position;
        // String concatenation renders a null subtitle as the text "null".
        cardHolder.title.setText(slotName + ": " + lastModified);

        // Set box art if exists
        Bitmap bitmap;
        // A null image path falls back to the bundled noimage drawable.
        String boxArtUrl = entries.get(position).boxArtUrl;
        if(boxArtUrl == null) {
            bitmap = BitmapFactory.decodeResource(
                    activity.getApplicationContext().getResources(), R.drawable.noimage);
        }
        else{
            bitmap = Utility.decodeSampledBitmap(boxArtUrl);
        }
        ImageView imageView = cardHolder.cardView.findViewById(R.id.cardArticleImage);
        imageView.setImageBitmap(bitmap);

        // Set click event for the card
        cardHolder.cardView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                selectedPosition = position;

                String filePath = entries.get(selectedPosition).getPath();
                // The slot sent back is the list index, so slot numbering follows the order of
                // entries. The intent only carries result extras through setResult, and naming
                // SecondActivity in it does not launch that activity.
                Intent intent = new Intent(activity.getApplicationContext(), SecondActivity.class);
                intent.putExtra("STATE_SELECTED_FILE", filePath);
                intent.putExtra("STATE_SELECTED_SLOT", selectedPosition);
                activity.setResult(Activity.RESULT_OK, intent);
                // Close myself
                activity.finish();
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType){
        View view = inflater.inflate(R.layout.activity_state_save_view_card, viewGroup, false);
        return new StateCardHolder(view);
    }

    private static class StateCardHolder extends RecyclerView.ViewHolder{
        TextView title;
        CardView cardView;

        public StateCardHolder(View itemView){
            super(itemView);
            title = itemView.findViewById(R.id.cardArticleTitle);
            cardView = itemView.findViewById(R.id.cardView);
        }
    }
}
