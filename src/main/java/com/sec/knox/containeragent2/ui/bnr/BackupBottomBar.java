package com.sec.knox.containeragent2.ui.bnr;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The bar at the bottom of the backup progress screen that holds its buttons. The screen hides it
 * while the backup runs and shows it with the OK button once the backup has ended.
 */
public class BackupBottomBar extends LinearLayout {

    public BackupBottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
