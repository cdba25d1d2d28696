package com.sec.knox.containeragent2.ui.settings;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.UserHandle;
import android.util.Log;

import com.android.internal.widget.vendor.LockPatternUtils;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the trust agents that are active for the current user: installed as a trust agent service
 * and enabled in the lock settings. The main settings screen uses this for express auth.
 */
public class TrustAgentUtils {

    private static final String TRUST_AGENT_ACTION = "android.service.trust.TrustAgentService";
    private static final String TRUST_AGENT_META_DATA = "android.service.trust.trustagent";
    private static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";

    /**
     * One active agent. settingsComponentName is the settings activity that the agent declares in
     * its trust-agent meta-data, or null when it declares none.
     */
    public static class TrustAgentComponentInfo {
        public ComponentName componentName;
        public String title;
        public ComponentName settingsComponentName;
    }

    /**
     * Returns the agents in the order the package manager resolves them; the list is empty when no
     * agent is enabled. The title is the service's label.
     */
    public static ArrayList<TrustAgentComponentInfo> getActiveTrustAgents(PackageManager pm,
            LockPatternUtils lockPatternUtils) {
        ArrayList<TrustAgentComponentInfo> result = new ArrayList<TrustAgentComponentInfo>();
        List<ComponentName> enabledAgents = lockPatternUtils.getEnabledTrustAgents(UserHandle.myUserId());
        if (enabledAgents == null || enabledAgents.isEmpty()) {
            return result;
        }
        List<ResolveInfo> services = pm.queryIntentServices(new Intent(TRUST_AGENT_ACTION),
                PackageManager.GET_META_DATA);
        if (services == null) {
            return result;
        }
        for (ResolveInfo resolveInfo : services) {
            if (resolveInfo.serviceInfo == null) {
                continue;
            }
            ComponentName name = new ComponentName(resolveInfo.serviceInfo.packageName,
                    resolveInfo.serviceInfo.name);
            if (!enabledAgents.contains(name)) {
                continue;
            }
            TrustAgentComponentInfo agent = new TrustAgentComponentInfo();
            agent.componentName = name;
            agent.title = resolveInfo.loadLabel(pm).toString();
            agent.settingsComponentName = getSettingsComponent(pm, resolveInfo);
            result.add(agent);
        }
        return result;
    }

    /**
     * Reads android:settingsActivity from the agent's trust-agent meta-data. A name starting with
     * '.' is taken relative to the agent's package.
     */
    private static ComponentName getSettingsComponent(PackageManager pm, ResolveInfo resolveInfo) {
        String packageName = resolveInfo.serviceInfo.packageName;
        String settingsActivity = null;
        XmlResourceParser parser = null;
        try {
            parser = resolveInfo.serviceInfo.loadXmlMetaData(pm, TRUST_AGENT_META_DATA);
            if (parser == null) {
                return null;
            }
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
                    && type != XmlPullParser.START_TAG) {
            }
            if (type == XmlPullParser.START_TAG && "trust-agent".equals(parser.getName())) {
                settingsActivity = parser.getAttributeValue(ANDROID_NAMESPACE, "settingsActivity");
            }
        } catch (Exception e) {
            Log.w("ContainerAgent2", "cannot read trust agent meta-data of " + packageName, e);
        } finally {
            if (parser != null) {
                parser.close();
            }
        }
        if (settingsActivity == null || settingsActivity.isEmpty()) {
            return null;
        }
        if (settingsActivity.startsWith(".")) {
            settingsActivity = packageName + settingsActivity;
        }
        return new ComponentName(packageName, settingsActivity);
    }
}
