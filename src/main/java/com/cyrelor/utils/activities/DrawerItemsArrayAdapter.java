package com.cyrelor.utils.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyrelor.utils.R;
import com.cyrelor.utils.SWAGUtilsApp;

/**
 * Builds drawer rows from a string array chosen by app type, pairing each name with a left icon at
 * the same position. It inflates one TextView row per item.
 */
public class DrawerItemsArrayAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final String[] values;
    private final int[] icons;

    public DrawerItemsArrayAdapter(Context context, SWAGUtilsApp.AppType type) {
        super(context, R.layout.list_item_drawer);
        this.context = context;

        switch (type) {
            case Client:
                values = context.getResources().getStringArray(R.array.client_drawer_item_names);
                // icons[i] belongs to values[i], so the names array should have no more entries
                // than these six icons.
                icons = new int[]{R.drawable.ic_menu_map,
                        R.drawable.ic_menu_person,
                        R.drawable.ic_menu_history,
                        R.drawable.ic_menu_invite,
                        R.drawable.ic_menu_contact,
                        R.drawable.ic_menu_logout};
                break;
            case Geek:
                values = context.getResources().getStringArray(R.array.geek_drawer_item_names);
                icons = new int[]{R.drawable.ic_menu_map,
                        R.drawable.ic_menu_person,
                        R.drawable.ic_menu_history,
                        R.drawable.ic_menu_invite,
                        R.drawable.ic_menu_contact,
                        R.drawable.ic_menu_logout};
                break;
            // Empty arrays leave the list with no items.
            default:
                values = new String[0];
                icons = new int[0];
                break;
        }

        // Adding each name fills the ArrayAdapter's own list, so its item count equals
        // values.length.
        for (String value : values) {
            add(value);
        }
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call; convertView is not reused. The layout's root must
        // be a TextView for this cast to succeed.
        TextView rowView = (TextView) inflater.inflate(R.layout.list_item_drawer, parent, false);

        // Positions outside values return a blank row instead of throwing.
        if (position >= 0 && position < values.length) {
            rowView.setText(values[position]);
            rowView.setCompoundDrawablesWithIntrinsicBounds(icons[position], 0, 0, 0);
        }

        return rowView;
    }
}
