/*
 * LinearLayout subclass that adds no behaviour; each constructor passes straight to the matching
 * LinearLayout constructor, and the one-argument form uses null attributes.
 */
package nl.mitevo.programmer.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class StatusListItem extends LinearLayout {
	
	public StatusListItem(Context context) {
		super(context, null);
	}
	
	public StatusListItem(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
	}
	
	public StatusListItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

}
