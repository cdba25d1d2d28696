/*
 * Shows the terms text inside a window marked secure. onCreate builds eula_text1 by joining string
 * resources with the system line separator. It picks the variant from the isMyKnox check, the
 * persona's isUserManaged flag, isVZWPhone and the country code. For user-managed personas, that
 * text is replaced afterwards with a separate set of messages. Last, depending on container
 * version support, it either hides three further views or makes links in one of them clickable.
 */
package com.sec.knox.containeragent2.ui.settings;

import android.content.pm.PersonaInfo;
import android.os.Bundle;
import android.os.PersonaManager;
import android.os.UserHandle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.sec.knox.containeragent2.R;

public class KnoxSettingsShowTermsAndConditionsActivity extends KnoxSettingsBaseActivity {

    private TextView txt_eula1;
    private TextView txt_eula2;
    private TextView txt_eula3;
    private TextView txt_eula4;
    /**
     * Static, so shared by all instances and overwritten on every onCreate.
     */
    private static String tncText = "";
    private static String cscCountryCode = "";
    /**
     * Keeps this default when the persona service is unavailable.
     */
    private static String mKnoxName = "KNOX";
    private PersonaManager mPersona = null;
    private PersonaInfo pInfo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.knox_settings_show_termsandconditions_activity);
        // FLAG_SECURE keeps the window's content out of screenshots and off non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // May be null; each later use of the service is guarded by this check or passes it to
        // Utils.
        mPersona = (PersonaManager) getSystemService("persona");

        int containerId = UserHandle.myUserId();
        if (mPersona != null) {
            pInfo = mPersona.getPersonaInfo(UserHandle.myUserId());
            if (mPersona.isECContainer(containerId)) {
                mKnoxName = mPersona.getECName(containerId);
            } else {
                mKnoxName = PersonaManager.getPersonaName(getApplicationContext(), containerId);
            }
        }

        // Compared below against three exact spellings.
        cscCountryCode = Utils.getCountryCodeFromCSC();
        txt_eula1 = (TextView) findViewById(R.id.eula_text1);
        // The link movement method lets links in the text respond to taps.
        txt_eula1.setMovementMethod(KnoxLinkMovementMethod.getInstance());
        txt_eula1.setText(R.string.knox_20_tnc_msg_1);
        txt_eula1.append(System.getProperty("line.separator"));
        txt_eula1.append(getString(R.string.knox_20_tnc_msg_2));

        txt_eula1.append(System.getProperty("line.separator"));
        if (Utils.isMyKnox(KnoxSettingsShowTermsAndConditionsActivity.this, mPersona,
                UserHandle.myUserId())) {
            txt_eula1.append(getString(R.string.knox_20_tnc_msg_3_myknox));
        } else {
            txt_eula1.append(getString(R.string.knox_20_tnc_msg_3));
            txt_eula1.append(System.getProperty("line.separator"));
            txt_eula1.append(System.getProperty("line.separator"));
            tncText = getString(R.string.knox_20_tnc_msg_4);
            // Exact matches only: "China", "CHINA" or "CHN" trigger the swap, while "china" does
            // not. replace changes every "Wi-Fi" in the message.
            if (cscCountryCode.equals("China") || cscCountryCode.equals("CHINA")
                    || cscCountryCode.equals("CHN")) {
                tncText = tncText.replace("Wi-Fi", "WLAN");
            }
            txt_eula1.append(tncText);
        }

        // setText discards everything appended above, so for user-managed personas only this text
        // remains.
        if (pInfo != null && pInfo.isUserManaged) {
            if (Utils.isVZWPhone(this)) {
                txt_eula1.setText(R.string.knox_20_b2c_tnc_msg_1_vzw);
                txt_eula1.append(System.getProperty("line.separator"));
                txt_eula1.append(getString(R.string.knox_20_b2c_tnc_msg_2_vzw));
                txt_eula1.append(System.getProperty("line.separator"));
                txt_eula1.append(getString(R.string.knox_20_b2c_tnc_msg_3_vzw));
            } else {
                txt_eula1.setText(R.string.knox_20_b2c_tnc_msg_1);
                txt_eula1.append(System.getProperty("line.separator"));
                txt_eula1.append(getString(R.string.knox_20_b2c_tnc_msg_2));
                txt_eula1.append(System.getProperty("line.separator"));
                txt_eula1.append(getString(R.string.knox_20_b2c_tnc_msg_3));
            }
            txt_eula1.append(System.getProperty("line.separator"));
            txt_eula1.append(getString(R.string.knox_20_b2c_tnc_msg_4));
            txt_eula1.append(System.getProperty("line.separator"));
            txt_eula1.append(System.getProperty("line.separator"));
            tncText = getString(R.string.knox_20_b2c_tnc_msg_5);
            if (cscCountryCode.equals("China") || cscCountryCode.equals("CHINA")
                    || cscCountryCode.equals("CHN")) {
                tncText = tncText.replace("Wi-Fi", "WLAN");
            }
            txt_eula1.append(tncText);
        }

        // The eula_text3 view is held in txt_eula2.
        txt_eula2 = (TextView) findViewById(R.id.eula_text3);
        // When version 2.4.0 is supported, all three extra views are hidden, but only if
        // eula_text3 was found.
        if (PersonaManager.isKnoxVersionSupported(
                PersonaManager.KnoxContainerVersion.KNOX_CONTAINER_VERSION_2_4_0)) {
            txt_eula3 = (TextView) findViewById(R.id.eula_text2_title);
            txt_eula4 = (TextView) findViewById(R.id.eula_text2);

            if (txt_eula2 != null) {
                txt_eula2.setVisibility(View.GONE);
                txt_eula3.setVisibility(View.GONE);
                txt_eula4.setVisibility(View.GONE);
            }
        } else {
            // Otherwise the view stays visible and its links are made clickable.
            if (txt_eula2 != null) {
                txt_eula2.setMovementMethod(KnoxLinkMovementMethod.getInstance());
            }
        }

    }
}
