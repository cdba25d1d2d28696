/*
 * Binds a list of selectable apps to list rows and keeps a checked flag for each row in a boolean
 * array that runs parallel to the list. The caller toggles or sets flags by position with
 * setCheckBox. It reads them back either as "package:index" strings from getChecked or as a copied
 * array from getAllCheckedInfo. getView inflates a new row on each call and picks one of two
 * layouts by the folder-container flag. Folder rows show a checkbox, which may be disabled, and a
 * "controlled by" note; other rows show a storage label.
 */
package com.sec.knox.containeragent2.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.sec.knox.containeragent2.KnoxLog;
import com.sec.knox.containeragent2.R;

import java.util.ArrayList;
import java.util.List;

public class AppListAdapter extends BaseAdapter {
    Activity context;
    /**
     * One flag per entry of packageList, at the same index. It is sized once in the constructor,
     * so the list must not change size afterwards or index lookups fall out of range.
     */
    boolean[] isChecked;
    List<KnoxSettingsAppChooserActivity.SelectableAppInfo> packageList;

    /**
     * Grows with each setAppInstallationList call. Entries are never removed here, and duplicates
     * are kept.
     */
    List<String> enterpriseDataList;
    PackageManager packageManager;
    ColorMatrixColorFilter grayscaleFilter;
    ViewHolder holder;
    boolean isFolderContainer;
    private String TAG = "ContainerAgent2";

    public AppListAdapter(Activity activity, List<KnoxSettingsAppChooserActivity.SelectableAppInfo> apps,
            PackageManager pm, boolean bFolderContainer) {
        context = activity;
        packageList = apps;
        packageManager = pm;
        // All flags start false, so no app is checked until setCheckBox is called.
        isChecked = new boolean[apps.size()];
        isFolderContainer = bFolderContainer;

        enterpriseDataList = new ArrayList<String>();
        KnoxLog.d("enterpriseDataList : " + enterpriseDataList);

        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);

        matrix.getArray()[18] = 0.5f;

        grayscaleFilter = new ColorMatrixColorFilter(matrix);
    }

    private static class ViewHolder {
        ImageView mIcon;

        TextView mPackage;

        TextView mName;

        TextView mStorage;

        CheckBox mCB;
    }

    @Override
    public int getCount() {
        return packageList.size();
    }

    @Override
    public KnoxSettingsAppChooserActivity.SelectableAppInfo getItem(int position) {
        return packageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Toggles the flag, so calling it twice for the same position restores the old state.
     */
    public void setCheckBox(int position) {
        isChecked[position] = !isChecked[position];
    }

    public void setCheckBox(int position, boolean check) {
        isChecked[position] = check;
    }

    /**
     * Each entry joins the package name and the row index with a colon, so the caller can recover
     * the position. For example, checked rows 0 and 2 with packages p and q give ["p:0", "q:2"],
     * in ascending index order.
     */
    public List<String> getChecked() {
        List<String> mList = new ArrayList<String>();

        for (int i = 0; i < isChecked.length; i++) {
            if (isChecked[i] == true) {
                mList.add(getItem(i).packageName + ":" + i);
            }
        }
        return mList;
    }

    /**
     * Appends rather than replaces, so repeated calls accumulate. The returned reference is the
     * adapter's own list, so changes the caller makes to it show up here too.
     */
    public List<String> setAppInstallationList(List<String> appList) {
        enterpriseDataList.addAll(appList);
        KnoxLog.d("setAppInstallationList appInstallationList : " + enterpriseDataList);
        return enterpriseDataList;
    }

    /**
     * Returns a fresh array, so the caller can change it without touching the adapter's flags.
     */
    public boolean[] getAllCheckedInfo() {
        boolean[] mList = new boolean[getCount()];

        for (int i = 0; i < getCount(); i++) {
            mList[i] = isChecked[i];
        }
        return mList;
    }

    @Override
    public View getView(int position, View pv, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        View convertView;
        if (isFolderContainer) {
            convertView = inflater.inflate(R.layout.knox_settings_applist_item2, parent, false);
        } else {
            // This layout is inflated without a parent, so the layout params on its root XML
            // element are not applied against the list.
            convertView = inflater.inflate(R.layout.knox_settings_applist_item, null);
        }

        holder = new ViewHolder();

        holder.mIcon = (ImageView)convertView.findViewById(R.id.app_icon);

        holder.mName = (TextView)convertView.findViewById(R.id.app_name);

        if (isFolderContainer) {
            holder.mPackage = (TextView)convertView.findViewById(R.id.app_package);
            holder.mCB = (CheckBox)convertView.findViewById(R.id.checkbox);
            // The checkbox takes neither clicks nor focus, so taps reach the list row; its state
            // is set only from isChecked below.
            holder.mCB.setClickable(false);
            holder.mCB.setFocusable(false);
        } else {
            holder.mPackage = (TextView)convertView.findViewById(R.id.app_package);
            holder.mCB = (CheckBox)convertView.findViewById(R.id.checkbox);
            holder.mCB.setClickable(false);
            holder.mCB.setFocusable(false);

            // Only the non-folder layout's storage view is looked up, so mStorage stays null for
            // folder rows; that is why the setText call on it is guarded by the same flag.
            holder.mStorage = (TextView)convertView.findViewById(R.id.app_volume);
        }

        convertView.setTag(holder);

        KnoxSettingsAppChooserActivity.SelectableAppInfo app = getItem(position);
        KnoxLog.d("getView position" + app.activityName + " : " + position);
        Drawable appIcon = app.icon;
        String appName = app.appName.toString();
        String appStorage = app.storage;

        holder.mName.setText(appName);
        if (!isFolderContainer) {
            holder.mStorage.setText(appStorage);
        }

        if (isFolderContainer) {
            // A row with a master entry gets a disabled checkbox, but its checked state is still
            // taken from isChecked.
            if (app.masterEntry != null) {
                holder.mCB.setEnabled(false);
            }
            holder.mCB.setChecked(isChecked[position]);
        } else {
            holder.mCB.setChecked(isChecked[position]);
        }

        // Clears any color filter left on the app's icon drawable, so it is drawn in its own
        // colors.
        appIcon.setColorFilter(null);

        if (isFolderContainer) {
            if (app.masterEntry != null) {
                // Only rows with a master entry fill in the package view, naming the app that
                // controls them.
                holder.mPackage.setVisibility(View.VISIBLE);
                holder.mPackage.setText(context.getString(R.string.user_restrictions_controlled_by,
                        app.masterEntry.appName));
            }
        }

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);

        /* ICONS */
        int sz = (int)(50 * metrics.density);
        // The icon is 50 density-independent pixels converted with the display density; for
        // example, density 2.0 gives 100 px. Folder rows use 90% of that, which here is 90 px.
        if (!isFolderContainer) {
            appIcon.setBounds(0, 0, sz, sz);
        } else {

            appIcon.setBounds(0, 0, (int)(sz * 0.9), (int)(sz * 0.9));
        }

        /* Set ICONS */
        holder.mIcon.setImageDrawable(appIcon);

        return convertView;
    }
}
