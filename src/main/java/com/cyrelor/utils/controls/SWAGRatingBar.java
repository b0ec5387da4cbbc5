/*
 * Shows a rating as five star images inflated from a layout, each set to on, half or off by
 * setRating.
 */
package com.cyrelor.utils.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyrelor.utils.R;

import java.util.ArrayList;

public class SWAGRatingBar extends LinearLayout
{
    ArrayList<ImageView> views = new ArrayList<>();

    public SWAGRatingBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.control_rating_bar, this, true);

        // The inflated layout must hold ImageViews with ids image0 to image4; the order added here
        // is the star order setRating fills.
        views.add((ImageView) this.findViewById(R.id.image0));
        views.add((ImageView) this.findViewById(R.id.image1));
        views.add((ImageView) this.findViewById(R.id.image2));
        views.add((ImageView) this.findViewById(R.id.image3));
        views.add((ImageView) this.findViewById(R.id.image4));

        setRating(0);
    }

    /**
     * Stars below the whole part of rate are on and the rest off, then the star at the whole part
     * becomes on, half or off by the fraction; e.g. 3.6 lights stars 0 to 2 and half-fills star 3,
     * while 2.2 lights 0 and 1 and leaves star 2 off.
     */
    public void setRating(float rate)
    {
        float   floatPart;
        int     selectedCount;
        int     imageResource = 0;

        for(int i = 0 ; i <= rate - 1 ; i ++)
        {
            views.get(i).setImageResource(R.drawable.rating_star_on_custom);
        }

        for(int i = (int)rate ; i < views.size() ; i ++)
        {
            views.get(i).setImageResource(R.drawable.rating_star_off_custom);
        }

        floatPart = rate - (int)rate;

        if(floatPart <= 0.25f)
            imageResource = R.drawable.rating_star_off_custom;
        else if(floatPart <= 0.75f)
            imageResource = R.drawable.rating_star_half_custom;
        else
            imageResource = R.drawable.rating_star_on_custom;

        selectedCount = (int)rate;

        // Skipped when rate is 5, where every star is already on.
        if(selectedCount < views.size())
            views.get((int) rate).setImageResource(imageResource);
    }
}
