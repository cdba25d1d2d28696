/*
 * Holds a preference name and its string value, both set once in the constructor; the XML handler
 * creates one for each matching boolean entry.
 */
package com.sec.knox.containeragent2.ui.knoxsetupwizard;

class CAPreferences {
    private String mShareName;
    private String mShareValue;

    public CAPreferences(String share_name, String share_value) {
        mShareName = share_name;
        mShareValue = share_value;
    }

    public String getCASharePerferenceValue() {
        return (mShareValue);
    }

    public String getCASharePerferenceName() {
        return (mShareName);
    }
}
