/*
 * Renders chat rows into a list by inflating one layout per recycled row and caching its photo and
 * text views in a VisualCell holder stored as the view's tag. On each bind, Picasso loads the
 * sender's small profile picture from the Graph picture URL built from the cell's username. The
 * text view shows the escaped name in red, followed by the escaped comment.
 */
package com.valterix.ganalana.Managers;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valterix.ganalana.Models.ChatCell;
import com.valterix.ganalana.Models.VisualCell;
import com.valterix.ganalana.R;
import com.valterix.ganalana.globals.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ChatArrayAdapter extends ArrayAdapter<ChatCell> {

    /**
     * This instance initializer runs after the super constructor has stored the context, so
     * getContext() is usable here; the font asset is loaded once per adapter, not once per row.
     */
    Typeface robotoCondensed = Typeface.createFromAsset(getContext().getAssets(), "fonts/RobotoCondensed-Regular.ttf");
    private Context context;

    private int layoutResourceId;
    private ArrayList<ChatCell> data;
    /**
     * The list is handed to ArrayAdapter, so getItem(position) reads from the same list that is
     * kept in data.
     */
    public ChatArrayAdapter(Context context, int layoutResourceId, ArrayList<ChatCell> data) {
        super(context, layoutResourceId, data);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.data = data;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ChatCell myCell = this.getItem(position);


        VisualCell holder;
        // A null convertView means no row is available for reuse, so a new one is inflated and its
        // child views are looked up once; recycled rows read them back from the tag.
        if(convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(this.layoutResourceId, parent, false);
            holder = new VisualCell();

            // grab the imageview and textview and store them in the holder
            holder.imageUserPhoto = (ImageView)convertView.findViewById(R.id.imageUserPhoto);
            holder.textComment = (TextView) convertView.findViewById(R.id.textComment);

            holder.textComment.setTypeface(robotoCondensed);

            convertView.setTag(holder);
        } else {
            holder = (VisualCell)convertView.getTag();
        }

        // Rows are recycled, so the photo is forced visible on every bind rather than only when
        // the row is created.
        holder.imageUserPhoto.setVisibility(View.VISIBLE);
        holder.imageUserPhoto.requestLayout();

        //Load the user's photo using Picasso Library; without the circle transform if that fails
        boolean picassoErrorSolved = false;
        // If the transformed load throws synchronously, picassoErrorSolved stays false and the
        // second block retries the same URL without CircleTransform.
        try {
            Picasso.with(context)
                    .load("https://graph.facebook.com/"+myCell.username+"/picture?type=small")
                    .transform(new CircleTransform()) //Transformation
                    .into(holder.imageUserPhoto);
            picassoErrorSolved = true;
        } catch (Exception e) {e.printStackTrace();}

        if(!picassoErrorSolved) {
            Picasso.with(context)
                    .load("https://graph.facebook.com/"+myCell.username+"/picture?type=small")
                    .into(holder.imageUserPhoto);
        }


        //set the text
        String cellName = "<font color='red'>"+TextUtils.htmlEncode(String.valueOf(myCell.name))+"</font>";
        // Both parts go through htmlEncode, so markup typed into a name or comment shows as
        // literal text, and only the font tag is interpreted. A null name or comment becomes the
        // text "null" through String.valueOf.
        String cellText = cellName + " " + TextUtils.htmlEncode(String.valueOf(myCell.comment));
        holder.textComment.setText(Html.fromHtml(cellText));

        return convertView;
    }
}
