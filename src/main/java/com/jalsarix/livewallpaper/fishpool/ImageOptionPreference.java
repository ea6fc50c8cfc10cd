/*
 * Preference row that binds an image and, when given, a text resource into its layout. The layout
 * must contain a pref_img view and, when "txt" is set, a pref_title view.
 */
package com.jalsarix.livewallpaper.fishpool;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A non-persistent preference that shows an image and an optional title,
 * taken from the "img" and "txt" attributes.
 */
public class ImageOptionPreference extends Preference { 
    /**
     * A missing or zero "img" attribute falls back to the app icon.
     */
    private int imageRes = R.drawable.icon;
    /**
     * A value of 0 leaves the title as the superclass bound it.
     */
    private int textRes = 0;

    public ImageOptionPreference(Context context, AttributeSet attrs) { 
            super(context, attrs); 
            // Attributes are read with a null namespace, so they appear unprefixed in the
            // preference XML.
            imageRes = attrs.getAttributeResourceValue(null, "img", 0);
            if (imageRes==0) imageRes = R.drawable.icon;
            textRes = attrs.getAttributeResourceValue(null, "txt", 0);
    } 

    public ImageOptionPreference(Context context, AttributeSet attrs, int defStyle) { 
            super(context, attrs, defStyle);
            imageRes = attrs.getAttributeResourceValue(null, "img", 0);
            if (imageRes==0) imageRes = R.drawable.icon;
            textRes = attrs.getAttributeResourceValue(null, "txt", 0);
    }     

    @Override
    public boolean isPersistent() {
        return false;
    }
    
    @Override
    protected void onBindView(View view) {
            super.onBindView(view); 

            // This assumes the layout has pref_img. Without it, findViewById returns null and the
            // next call throws.
            ImageView img = view.findViewById(R.id.pref_img);
            img.setImageResource(imageRes);
            if (textRes != 0) {
            	TextView text = view.findViewById(R.id.pref_title);
            	text.setText(textRes);
            }
    } 
}
