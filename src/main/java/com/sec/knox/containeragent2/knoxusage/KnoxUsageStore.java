/*
 * Sends a settings usage update to a content provider by calling its "update" method with the
 * "knox_settings_insert" argument and the caller's bundle.
 */
package com.sec.knox.containeragent2.knoxusage;

import android.content.ContentProvider;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

public class KnoxUsageStore {
    private static final Uri URI = Uri.parse("content://com.sec.knox.switcher.knoxusage.knoxusageprovider/");

    public static class CONTAINER_USAGE_API {
        public static void updateSettingsUsage(Context context, Bundle bundle) {
            try {
                // The provider URI is tagged with user 0 before the call; a NullPointerException
                // from the call is printed and swallowed, so callers get no failure signal.
                Uri uri = ContentProvider.maybeAddUserId(KnoxUsageStore.URI, 0);
                context.getContentResolver().call(uri, "update", "knox_settings_insert", bundle);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }
}
