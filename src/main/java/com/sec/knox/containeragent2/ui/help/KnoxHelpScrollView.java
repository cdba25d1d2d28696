package com.sec.knox.containeragent2.ui.help;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The scroll view of the help page. The full-scroll action runs once, when the bottom of the page
 * has been reached; a page that fits on the screen is at its bottom from the first layout.
 */
public class KnoxHelpScrollView extends ScrollView {

	private Runnable mFullScrollAction = null;
	private boolean mFullScrolled = false;

	public KnoxHelpScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setFullScrollAction(Runnable action) {
		mFullScrollAction = action;
		mFullScrolled = false;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		checkFullScroll();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		checkFullScroll();
	}

	private void checkFullScroll() {
		// canScrollVertically(1) is false once no more content lies below the visible part.
		if (mFullScrollAction != null && !mFullScrolled && !canScrollVertically(1)) {
			mFullScrolled = true;
			mFullScrollAction.run();
		}
	}
}
