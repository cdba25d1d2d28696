/*
 * Wraps the platform link handling for TextViews so that tapping a link opens it only when
 * container policy has an enabled app that can view it. On a release while a link is selected, it
 * builds a view intent from the first URL span in the text and asks the package manager for
 * matching activities. It then checks each matching package with the Knox application policy. If
 * none is enabled, it raises ActivityNotFoundException and catches it in the same method to show a
 * toast instead of calling super; otherwise super opens the link as usual.
 */
package com.sec.knox.containeragent2.ui.settings;

import android.app.enterprise.ApplicationPolicy;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.UserHandle;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.knox.containeragent2.R;

import java.util.List;

public class KnoxLinkMovementMethod extends LinkMovementMethod {
    /**
     * One shared instance; the class keeps no per-view state, so every TextView can use it.
     */
    private static KnoxLinkMovementMethod sInstance = null;
    public static KnoxLinkMovementMethod getInstance() {
        if (sInstance == null)
            sInstance = new KnoxLinkMovementMethod();
        return sInstance;
    }

    @Override
    public boolean onTouchEvent(TextView tv, Spannable sp, MotionEvent motionEvent) {
        boolean result = false;
        Context context = tv.getContext();
        try {
            // The policy check runs before super, which opens the touched link on ACTION_UP.
            // ACTION_DOWN on a link selects it, so a selection tells that a link is touched.
            result = motionEvent.getAction() == MotionEvent.ACTION_UP
                    && Selection.getSelectionStart(sp) != Selection.getSelectionEnd(sp);
            if (result) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_UP:
                        CharSequence text = tv.getText();
                        // Only the first URL span of the whole text is checked, and its URL is
                        // read from the characters the span covers.
                        URLSpan[] link = (((Spannable)text).getSpans(0, text.length(), URLSpan.class));
                        // Text with no URL span skips the policy check and goes straight to super.
                        if (link.length != 0) {
                            int start = ((Spannable)text).getSpanStart(link[0]);
                            int end = ((Spannable)text).getSpanEnd(link[0]);
                            String url = text.subSequence(start, end).toString();
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            ApplicationPolicy appPolicy = EnterpriseKnoxManager.getInstance()
                                    .getKnoxContainerManager(
                                            context, UserHandle.myUserId())
                                    .getApplicationPolicy();
                            String packageName;
                            boolean enabledPkgFound = false;
                            PackageManager mPm = context.getPackageManager();
                            List<ResolveInfo> resolveInfos = mPm.queryIntentActivities(intent,
                                    PackageManager.MATCH_DEFAULT_ONLY);
                            // One enabled package among the resolved activities is enough. When no
                            // activity resolves at all, the flag stays false.
                            for (ResolveInfo resolveInfo : resolveInfos) {
                                packageName = resolveInfo.activityInfo.packageName;
                                if (appPolicy.getApplicationStateEnabled(packageName)) {
                                    enabledPkgFound = true;
                                }
                            }
                            if (!enabledPkgFound) {
                                // Thrown here so that a policy denial and a failed launch inside
                                // super both end in the same toast below.
                                throw new ActivityNotFoundException();
                            }

                        }
                        break;
                }
            }
            // Runs for every event, including those the check above skips, but only when that
            // check did not throw.
            result = super.onTouchEvent(tv, sp, motionEvent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context,
                    context.getResources().getString(R.string.no_applications),
                    Toast.LENGTH_SHORT).show();
        }
        // The return value is super's, or true when the toast was shown.
        return result;
    }
}
