package com.sec.knox.containeragent2.ui.settings;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Backs the menu list of KnoxSettingsAboutKnoxActivity. Each row shows the string resource of its
 * item in the text view android.R.id.text1 of the row layout, in the order the items were given.
 */
class AboutListAdapter extends ArrayAdapter<KnoxSettingsAboutKnoxActivity.ListViewItem> {

    public AboutListAdapter(Activity activity, int resource,
            ArrayList<KnoxSettingsAboutKnoxActivity.ListViewItem> items) {
        super(activity, resource, android.R.id.text1, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView title = (TextView) view.findViewById(android.R.id.text1);
        title.setText(getItem(position).getTitle());
        return view;
    }
}
