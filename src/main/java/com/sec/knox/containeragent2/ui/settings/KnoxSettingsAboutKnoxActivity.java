/*
 * Builds the about screen, choosing the layout from the container's persona info. Secure folders
 * get their own layout and title, other containers get the standard layout, and EC containers also
 * show their own name and icon. It then shows the container version, trimming a trailing zero
 * segment, and fills a menu list. The click listener maps each row position, shifted by a header
 * view, to the terms, open-source or uninstall screen. When the window gains focus with a hardware
 * keyboard exposed, a scale factor is read from resources.
 */
package com.sec.knox.containeragent2.ui.settings;

import android.content.Intent;
import android.content.pm.PersonaInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.PersonaManager;
import android.os.UserHandle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sec.knox.containeragent2.KnoxContainerConfig;
import com.sec.knox.containeragent2.KnoxLog;
import com.sec.knox.containeragent2.R;
import com.sec.knox.containeragent2.ui.KnoxRemoveConfirmActivity;

import java.util.ArrayList;

/**
 * This activity will display the KNOX version, menu ’Terms
 * and Conditions, Open Source Disclaimer’ and ‘Uninstall Knox’
 */
public class KnoxSettingsAboutKnoxActivity extends KnoxSettingsBaseActivity {

    /**
     * Static, so it starts as the configured version and is then overwritten in onCreate with the
     * platform's version, possibly trimmed; every instance shares the value.
     */
    private static String CURRENT_KNOX_VERSION = KnoxContainerConfig.CURRENT_VERSION;
    /**
     * Default scale. It is replaced from a dimension resource each time the window gains focus
     * with a hardware keyboard exposed, and reset to 0.6 if that resource is missing.
     */
    private static float MOBILE_KEYBOARD_SCALE_FACTOR = 0.6f;

    /**
     * Holds a string resource id, not the text itself, for one menu row.
     */
    static class ListViewItem {

        private int title;

        public int getTitle() {
            return title;
        }

        public ListViewItem(int title) {
            this.title = title;
        }
    }

    private PersonaManager mPersona = null;

    private TextView tv_currentVersion = null;

    private TextView tv_latestVersion = null;

    private ImageView knoxImg = null, knoxImgIcon = null;

    private RelativeLayout.LayoutParams customImgLP = null;

    /**
     * Positions start at 1 because the header view added in onCreate takes position 0. Position 1
     * opens the terms, 2 the open-source licenses and 3 the removal confirmation, a row that
     * exists only for user-managed containers.
     */
    private AdapterView.OnItemClickListener ItemClickListner = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long l_position) {
            if (position == 1) {
                Intent in = new Intent(KnoxSettingsAboutKnoxActivity.this,
                        KnoxSettingsShowTermsAndConditionsActivity.class);
                startActivity(in);
            } else if (position == 2) {
                Intent in = new Intent(KnoxSettingsAboutKnoxActivity.this,
                        KnoxSettingsShowOpenSourceLicensesActivity.class);
                startActivity(in);
            } else if (position == 3) {
                Intent in = new Intent(KnoxSettingsAboutKnoxActivity.this,
                        KnoxRemoveConfirmActivity.class);
                startActivity(in);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        KnoxLog.i("ContainerAgent2", "onCreate");
        super.onCreate(savedInstanceState);
        // Fetched by its service name string; it supplies the persona info, EC name and icon used
        // below.
        mPersona = (PersonaManager)this.getSystemService("persona");
        int containerId = UserHandle.myUserId();
        PersonaInfo pInfo = mPersona.getPersonaInfo(containerId);
        if (pInfo != null) {
            // Secure folders use their own layout and a title from resources, and skip the EC name
            // and icon.
            if (pInfo.isSecureFolder) {
                setContentView(R.layout.knox_settings_about_knox_activity_b2c);
                if (getActionBar() != null) {
                    getActionBar().setTitle(
                            getResources().getString(R.string.knox_general_about_knox_b2c));
                }
            } else {
                setContentView(R.layout.knox_settings_about_knox_activity);
                knoxImgIcon = (ImageView)findViewById(R.id.knoxInstallImg);
                // An EC container replaces the title with its own name and shows its icon, decoded
                // from the bytes the persona service returns. When there are no bytes, the
                // layout's own image stays.
                if (pInfo != null && !pInfo.isSecureFolder && pInfo.isECContainer()) {
                    setTitle("About " + mPersona.getECName(containerId));
                    byte[] icon = mPersona.getECIcon(containerId);
                    if (icon != null) {
                        Drawable iconImage = new BitmapDrawable(getResources(),
                                BitmapFactory.decodeByteArray(icon, 0, icon.length));
                        knoxImgIcon.setImageDrawable(iconImage);
                    }
                }
            }
        }
        tv_currentVersion = (TextView)findViewById(R.id.current_version);
        CURRENT_KNOX_VERSION = PersonaManager.getKnoxContainerVersion().toString();
        // Only the final character is read, so the version must end with a digit or parseInt
        // throws. For example, "2.7.1" ends in 1 and is shown whole.
        char last = CURRENT_KNOX_VERSION.charAt(CURRENT_KNOX_VERSION.length() - 1);
        String last_str = Character.toString(last);
        int last_int = Integer.parseInt(last_str);
        int version = R.string.text_current_version;
        if (last_int > 0) {
            tv_currentVersion.setText(String.format(getString(version), CURRENT_KNOX_VERSION));
        } else {
            // A trailing 0 drops the last dot segment, so "2.7.0" becomes "2.7". The version needs
            // a dot here, because lastIndexOf returns -1 otherwise and substring throws.
            int index = CURRENT_KNOX_VERSION.lastIndexOf(".");
            CURRENT_KNOX_VERSION = CURRENT_KNOX_VERSION.substring(0, index);
            tv_currentVersion.setText(String.format(getString(version), CURRENT_KNOX_VERSION));
        }

        // Secure folders hide the version line that was just filled in.
        if (pInfo != null && pInfo.isSecureFolder) {
            tv_currentVersion.setVisibility(View.GONE);
        }

        tv_latestVersion = (TextView)findViewById(R.id.latest_version);
        tv_latestVersion.setText(String.format(getString(R.string.text_latest_version),
                KnoxContainerConfig.LATEST_VERSION));
        // The latest version text is filled in but kept hidden.
        tv_latestVersion.setVisibility(View.GONE);

        ListView list = (ListView)findViewById(R.id.about_menu_list);
        if (list != null) {
            ArrayList<ListViewItem> data = new ArrayList<ListViewItem>();
            ListViewItem tnc = new ListViewItem(R.string.knox_general_about_knox_terms);
            ListViewItem opensource = new ListViewItem(R.string.knox_general_about_knox_opensource);
            data.add(tnc);
            data.add(opensource);
            if ((pInfo != null) && pInfo.isUserManaged) {
                ListViewItem unistallknox = new ListViewItem(R.string.text_uninstall_knox);
                data.add(unistallknox);
            }
            AboutListAdapter adapter = new AboutListAdapter(this,
                    R.layout.knox_settings_about_knox_menulist_item, data);
            list.setAdapter(adapter);
            // The empty header shifts every menu row down by one position, which the click
            // listener's numbering relies on.
            list.addHeaderView(new View(this), null, true);
            list.setOnItemClickListener(ItemClickListner);
        }

        // Only layouts that contain this button get the underlined link to the licenses; in other
        // layouts findViewById returns null.
        Button button = (Button)findViewById(R.id.open_source);
        if (button != null) {
            button.setPaintFlags(button.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent in = new Intent(KnoxSettingsAboutKnoxActivity.this,
                            KnoxSettingsShowOpenSourceLicensesActivity.class);
                    startActivity(in);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        KnoxLog.i("ContainerAgent2", "onResume");
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        Configuration conf = this.getResources().getConfiguration();
        KnoxLog.d("ContainerAgent2", "Mobile Keyboard : " + conf.hardKeyboardHidden);

        // Rescaling happens only when the window gains focus while a hardware keyboard, such as a
        // keyboard cover, is exposed.
        if (hasFocus && conf.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            TypedValue outValue = new TypedValue();
            try {
                // Read with resolveRefs set to true, so an aliased resource still yields the
                // float.
                this.getResources().getValue(R.dimen.mobile_keyboard_scale_factor, outValue, true);
                MOBILE_KEYBOARD_SCALE_FACTOR = outValue.getFloat();
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
                MOBILE_KEYBOARD_SCALE_FACTOR = 0.6f;
            }

            if (knoxImg != null) {
                // The layout params are copied and scaled once, from the image's height at that
                // moment, and reused on later focus gains, so the image is not shrunk again. For
                // example, a height of 200 with factor 0.6 stays at 120 rather than dropping to
                // 72.
                if(customImgLP == null) {
                    customImgLP = new RelativeLayout.LayoutParams(
                            (RelativeLayout.LayoutParams)knoxImg.getLayoutParams());
                    customImgLP.height = (int)(knoxImg.getHeight() * MOBILE_KEYBOARD_SCALE_FACTOR);
                }
                KnoxLog.d("ContainerAgent2", "set custom param");
                knoxImg.setLayoutParams(customImgLP);
            }
        }
    }
};
