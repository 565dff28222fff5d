/*
 * Switches the share activity's view pager to a fixed page index whenever the attached view is
 * clicked.
 */
package com.galvanor.share;

import android.view.View;

class PageClickListener implements View.OnClickListener {
	final ShareActivity activity;
	final int index;
	PageClickListener(final ShareActivity activity, final int index) {
		this.activity = activity;
		this.index = index;
	}
	public void onClick(final View v) {
		activity.getViewPager().setCurrentItem(index);
	}
}
