/*
 * Callback that receives the Activity shown as a page when that page is selected.
 */
package nl.mitevo.programmer.ui;

import android.app.Activity;

public interface OnPageSelectedListener {
	
	void pageSelected(Activity page);
}
