/*
 * Renders a public list of StatusItem entries as StatusListItem rows, one per position. getView
 * fills in the header, shows the subtext only when there is one, and colours the mark by level
 * through colorOf. Rows are recycled, so every view is set on each call.
 */
package nl.mitevo.programmer.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import nl.mitevo.programmer.R;

/**
 * Shows each {@linkplain StatusItem} as a {@linkplain StatusListItem}: header, text and a mark in
 * the colour of its level. An item without a level is a heading.
 */
public class StatusItemListAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	public ArrayList<StatusItem> items = new ArrayList<StatusItem>();

	public StatusItemListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The inflated layout's root must be a StatusListItem, or this cast and the one below
		// fail.
		StatusListItem row = (StatusListItem) convertView;
		if (row == null)
			row = (StatusListItem) inflater.inflate(R.layout.listitem_status, parent, false);
		StatusItem item = items.get(position);
		View mark = row.findViewById(R.id.status_mark);
		TextView text = row.findViewById(R.id.status_text);
		((TextView) row.findViewById(R.id.status_header)).setText(item.header);
		text.setText(item.subtext);
		// GONE collapses the empty text line instead of leaving a gap.
		text.setVisibility(item.subtext == null ? View.GONE : View.VISIBLE);
		if (item.level == null) {
			// INVISIBLE keeps the mark's space, so headings line up with the other rows.
			mark.setVisibility(View.INVISIBLE);
		} else {
			mark.setVisibility(View.VISIBLE);
			mark.setBackgroundResource(colorOf(item));
		}
		return row;
	}

	private static int colorOf(StatusItem item) {
		switch (item.level) {
			case Warn: return R.color.status_warn;
			case Success: return R.color.status_success;
			case Error: return R.color.status_error;
			// Info and any level not named above fall back to the info colour.
			default: return R.color.status_info;
		}
	}
}
