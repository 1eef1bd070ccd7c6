/*
 * Holds a selectable product entry built from the optional JSON keys caption, product and
 * selected. initBase runs first, so any key that is absent keeps its default of an empty string or
 * false.
 */
package com.valterix.ganalana.Models;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductCell {

    public String caption;
    public String product;
    public boolean selected;

    public ProductCell () {
        this.initBase();
    }

    /**
     * A key that is present with the wrong type throws. Fields read before that key keep their
     * parsed values, and the rest keep the initBase defaults.
     */
    public ProductCell (JSONObject jsonObj) {
        this.initBase();

        try {

            if ( jsonObj.has("caption") ) {
                this.caption = jsonObj.getString("caption");
            }

            if ( jsonObj.has("product") ) {
                this.product = jsonObj.getString("product");
            }

            if ( jsonObj.has("selected") ) {
                this.selected = jsonObj.getBoolean("selected");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    public void initBase () {
        this.caption = "";
        this.product = "";
        this.selected = false;

    }

}
