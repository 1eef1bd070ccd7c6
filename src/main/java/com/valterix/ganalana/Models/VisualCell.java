/*
 * Groups a comment TextView and a user photo ImageView.
 */
package com.valterix.ganalana.Models;

import android.widget.ImageView;
import android.widget.TextView;

public class VisualCell {
    public  TextView textComment;
    public  ImageView imageUserPhoto;
}
