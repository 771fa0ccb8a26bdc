/*
 * Supplies spinner rows for the Edition list in the public items field, which callers fill
 * directly. The closed spinner shows one line of text per item. The open dropdown picks its row
 * layout by position: position 0 gets a plain text row, and every later position gets a two-line
 * name/specs row. Each row keeps a ViewHolder in its tag so it can be reused.
 */
package nl.mitevo.programmer.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import nl.mitevo.programmer.CarDatabase.Edition;
import nl.mitevo.programmer.R;

public class EditionAdapter extends BaseAdapter {

	private Context context;
	private final LayoutInflater inflater;
	public ArrayList<Edition> items = new ArrayList<Edition>();

	public EditionAdapter(Context context) {
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		ViewHolder holder = null;
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
			// A recycled row is reused only if it was built for the same type, because the two
			// layouts fill different holder fields.
			if (holder.type != type)
				holder = null;
		}
		
		if (holder == null) {
			holder = new ViewHolder();
			holder.type = type;
			switch (type) {
			case 0:
				convertView = inflater.inflate(android.R.layout.simple_spinner_item, null);
				holder.textView = (TextView) convertView;
				break;
			case 1:
				convertView = inflater.inflate(R.layout.spinneritem_edition, null);
				holder.nameView = convertView.findViewById(R.id.motor_edition);
				holder.specsView = convertView.findViewById(R.id.motor_specs);
				break;
			}
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();
		
		// The text is chosen by whether the item is null, but the layout is chosen by position, so
		// a null entry is expected at position 0 and Edition entries after it.
		Edition ed = items.get(position);
		if (ed != null) {
			// For example, name X with Introduction 2001 and EndOfProduction 2005 reads "X
			// (2001-2005)".
			holder.nameView.setText(ed.name + " (" + ed.Introduction + "-" + ed.EndOfProduction + ")");
			// For example, 600, 50 and 45 become "600cc/50hp/45Nm".
			holder.specsView.setText(ed.CC + "cc/" + ed.Horsepower + "hp/" + ed.Torque + "Nm");
		} else
			holder.textView.setText("Choose edition");
		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Only the first row is type 0, which matches the two types reported above.
		return position == 0 ? 0 : 1;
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
		// Each id is simply its position, which is reported as stable.
		return position;
	}
	
	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The closed view uses the single-TextView layout for every position, so a recycled view
		// can be cast straight to TextView.
		if (convertView==null)
			convertView = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
		Edition ed = items.get(position);
		if (ed != null) {
			((TextView) convertView).setText(ed.name + " (" + ed.Introduction + "-" + ed.EndOfProduction + ")");
		} else
			((TextView) convertView).setText("Choose edition");
		return convertView;
	}
	
	public static class ViewHolder {
		public TextView textView;
		public TextView nameView;
		public TextView specsView;
		public int type;
	}

}
