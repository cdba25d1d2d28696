package com.sec.knox.containeragent2.ui.settings.inputmethod;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes the user's input method settings for the keyboards screen.
 * Settings.Secure.ENABLED_INPUT_METHODS lists the enabled input methods separated by ':', each one
 * its id followed by the hash codes of its enabled subtypes, separated by ';'. For example
 * "pkg/.Ime;1234:pkg2/.Ime2". Settings.Secure.DEFAULT_INPUT_METHOD holds the current input method
 * id, and Settings.Secure.SELECTED_INPUT_METHOD_SUBTYPE the hash code of its current subtype.
 */
public class InputMethodAndSubtypeUtil {

    private static final char INPUT_METHOD_SEPARATOR = ':';
    private static final char INPUT_METHOD_SUBTYPE_SEPARATOR = ';';
    private static final int NOT_A_SUBTYPE_ID = -1;

    /**
     * Parses ENABLED_INPUT_METHODS into a map from input method id to the hash codes of its enabled
     * subtypes, in the order the setting lists them. An empty or missing setting gives an empty map.
     */
    static LinkedHashMap<String, HashSet<String>> getEnabledInputMethodsAndSubtypeList(
            ContentResolver resolver) {
        LinkedHashMap<String, HashSet<String>> enabled = new LinkedHashMap<String, HashSet<String>>();
        String enabledInputMethods = Settings.Secure.getString(resolver,
                Settings.Secure.ENABLED_INPUT_METHODS);
        if (TextUtils.isEmpty(enabledInputMethods)) {
            return enabled;
        }
        TextUtils.SimpleStringSplitter imeSplitter =
                new TextUtils.SimpleStringSplitter(INPUT_METHOD_SEPARATOR);
        TextUtils.SimpleStringSplitter subtypeSplitter =
                new TextUtils.SimpleStringSplitter(INPUT_METHOD_SUBTYPE_SEPARATOR);
        imeSplitter.setString(enabledInputMethods);
        while (imeSplitter.hasNext()) {
            subtypeSplitter.setString(imeSplitter.next());
            if (subtypeSplitter.hasNext()) {
                String imeId = subtypeSplitter.next();
                if (TextUtils.isEmpty(imeId)) {
                    continue;
                }
                HashSet<String> subtypes = new HashSet<String>();
                while (subtypeSplitter.hasNext()) {
                    subtypes.add(subtypeSplitter.next());
                }
                enabled.put(imeId, subtypes);
            }
        }
        return enabled;
    }

    private static String buildInputMethodsAndSubtypesString(
            LinkedHashMap<String, HashSet<String>> enabled) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, HashSet<String>> entry : enabled.entrySet()) {
            if (builder.length() > 0) {
                builder.append(INPUT_METHOD_SEPARATOR);
            }
            builder.append(entry.getKey());
            for (String subtypeHashCode : entry.getValue()) {
                builder.append(INPUT_METHOD_SUBTYPE_SEPARATOR).append(subtypeHashCode);
            }
        }
        return builder.toString();
    }

    /**
     * Checks each input method entry of the screen (keyed by the input method id) when that input
     * method is enabled, and unchecks it otherwise. inputMethodPrefsMap may give per input method
     * id the subtype entries, keyed by the subtype's hash code; the keyboards screen passes null.
     */
    public static void loadInputMethodSubtypeList(PreferenceFragment context,
            ContentResolver resolver, List<InputMethodInfo> inputMethodInfos,
            Map<String, List<Preference>> inputMethodPrefsMap) {
        if (inputMethodInfos == null) {
            return;
        }
        LinkedHashMap<String, HashSet<String>> enabled = getEnabledInputMethodsAndSubtypeList(resolver);
        for (InputMethodInfo imi : inputMethodInfos) {
            String imiId = imi.getId();
            Preference pref = context.findPreference(imiId);
            if (pref instanceof TwoStatePreference) {
                ((TwoStatePreference) pref).setChecked(enabled.containsKey(imiId));
            }
            if (inputMethodPrefsMap != null && inputMethodPrefsMap.get(imiId) != null) {
                HashSet<String> subtypes = enabled.get(imiId);
                for (Preference subtypePref : inputMethodPrefsMap.get(imiId)) {
                    if (subtypePref instanceof TwoStatePreference) {
                        ((TwoStatePreference) subtypePref).setChecked(subtypes != null
                                && subtypes.contains(subtypePref.getKey()));
                    }
                }
            }
        }
    }

    /**
     * Writes the checked state of the screen's input method entries to ENABLED_INPUT_METHODS. Input
     * methods that have no entry on the screen keep their state, and an input method that stays
     * enabled keeps its enabled subtypes. When the current input method is disabled, the first
     * input method still enabled (one shown on the screen first) becomes the current one and its
     * subtype is reset. Without a hardware keyboard, the current input method is kept enabled
     * when nothing else would be.
     */
    public static void saveInputMethodSubtypeList(PreferenceFragment context,
            ContentResolver resolver, List<InputMethodInfo> inputMethodInfos,
            boolean hasHardKeyboard) {
        if (inputMethodInfos == null) {
            return;
        }
        String currentInputMethodId = Settings.Secure.getString(resolver,
                Settings.Secure.DEFAULT_INPUT_METHOD);
        LinkedHashMap<String, HashSet<String>> enabled = getEnabledInputMethodsAndSubtypeList(resolver);
        LinkedHashMap<String, HashSet<String>> previous =
                new LinkedHashMap<String, HashSet<String>>(enabled);
        for (InputMethodInfo imi : inputMethodInfos) {
            String imiId = imi.getId();
            Preference pref = context.findPreference(imiId);
            if (!(pref instanceof TwoStatePreference)) {
                continue;
            }
            if (((TwoStatePreference) pref).isChecked()) {
                if (!enabled.containsKey(imiId)) {
                    enabled.put(imiId, new HashSet<String>());
                }
            } else {
                enabled.remove(imiId);
            }
        }
        if (enabled.isEmpty() && !hasHardKeyboard && !TextUtils.isEmpty(currentInputMethodId)
                && previous.containsKey(currentInputMethodId)) {
            enabled.put(currentInputMethodId, previous.get(currentInputMethodId));
        }

        String newInputMethodId = currentInputMethodId;
        if (TextUtils.isEmpty(currentInputMethodId) || !enabled.containsKey(currentInputMethodId)) {
            newInputMethodId = null;
            // An enabled input method shown on the screen comes first, in the given order.
            for (InputMethodInfo imi : inputMethodInfos) {
                if (enabled.containsKey(imi.getId())
                        && context.findPreference(imi.getId()) instanceof TwoStatePreference) {
                    newInputMethodId = imi.getId();
                    break;
                }
            }
            if (newInputMethodId == null) {
                Iterator<String> ids = enabled.keySet().iterator();
                newInputMethodId = ids.hasNext() ? ids.next() : "";
            }
        }

        Settings.Secure.putString(resolver, Settings.Secure.ENABLED_INPUT_METHODS,
                buildInputMethodsAndSubtypesString(enabled));
        if (!TextUtils.equals(newInputMethodId, currentInputMethodId)) {
            Settings.Secure.putString(resolver, Settings.Secure.DEFAULT_INPUT_METHOD,
                    newInputMethodId);
            Settings.Secure.putInt(resolver, Settings.Secure.SELECTED_INPUT_METHOD_SUBTYPE,
                    NOT_A_SUBTYPE_ID);
        }
    }

    /**
     * Returns the label of the current input method (DEFAULT_INPUT_METHOD) among the given ones,
     * followed by the name of its current subtype when it has one, e.g. "Keyboard - English (US)".
     * Returns null when there is no current input method or it is not in the list.
     */
    public static CharSequence getCurrentInputMethodName(Context context, ContentResolver resolver,
            InputMethodManager imm, List<InputMethodInfo> imis, PackageManager pm) {
        String currentInputMethodId = Settings.Secure.getString(resolver,
                Settings.Secure.DEFAULT_INPUT_METHOD);
        if (TextUtils.isEmpty(currentInputMethodId) || imis == null) {
            return null;
        }
        for (InputMethodInfo imi : imis) {
            if (!currentInputMethodId.equals(imi.getId())) {
                continue;
            }
            CharSequence imiLabel = imi.loadLabel(pm);
            InputMethodSubtype subtype = imm != null ? imm.getCurrentInputMethodSubtype() : null;
            if (subtype == null) {
                return imiLabel;
            }
            CharSequence subtypeName = subtype.getDisplayName(context, imi.getPackageName(),
                    imi.getServiceInfo().applicationInfo);
            if (TextUtils.isEmpty(subtypeName)) {
                return imiLabel;
            }
            return TextUtils.concat(imiLabel, " - ", subtypeName);
        }
        return null;
    }
}
