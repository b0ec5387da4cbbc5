/*
 * Adapts a list of Badge.File objects to rows; setList swaps the list and redraws the rows.
 */
package com.cyrelor.utils.controls.badges;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyrelor.utils.R;
import com.cyrelor.utils.entities.Badge;

import java.util.List;

/**
 * Files of a badge: each row shows the file's description, with the download icon for the files
 * that may be downloaded. A null list shows no rows.
 */
public class BadgesListAdapter extends BaseAdapter {

    private List<Badge.File> files;

    public BadgesListAdapter(List<Badge.File> files) {
        this.files = files;
    }

    public void setList(List<Badge.File> files) {
        this.files = files;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return files == null ? 0 : files.size();
    }

    @Override
    public Badge.File getItem(int position) {
        // With a null list this would throw, but the list view asks only for positions below
        // getCount, which is 0 then.
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids refer to different files after setList replaces
        // the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.geek_file_list_view_item, parent, false);

        // Row views are recycled, so the text and the icon are set on every call, never only when
        // inflating. INVISIBLE keeps the icon's space, so the descriptions line up with or without
        // it.
        Badge.File file = getItem(position);
        ((TextView) convertView.findViewById(R.id.description)).setText(file.description);
        // IsDownloadable may be missing in the answer, which counts as not downloadable.
        convertView.findViewById(R.id.download_file_ico).setVisibility(
                Boolean.TRUE.equals(file.isDownloadable) ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }
}
