package com.sec.knox.containeragent2.ui.settings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Checkable;

import java.util.ArrayList;

/**
 * Backs the timeout list of KnoxSettingsTimeoutActivity. Each row shows one timeout label in the
 * text view android.R.id.text1 of the row layout, and only the row at the checked position is
 * shown as checked (the row layout must be Checkable for the mark to show).
 */
public class KnoxSettingsTimeoutListAdapter extends ArrayAdapter<String> {

    private int mCheckedPosition;

    public KnoxSettingsTimeoutListAdapter(Context context, int resource, ArrayList<String> values,
            int checkedPosition) {
        super(context, resource, android.R.id.text1, values);
        mCheckedPosition = checkedPosition;
    }

    /**
     * A position outside the list, such as -1, leaves every row unchecked.
     */
    public void setCheckedPosition(int position) {
        mCheckedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        if (view instanceof Checkable) {
            ((Checkable) view).setChecked(position == mCheckedPosition);
        }
        return view;
    }
}
