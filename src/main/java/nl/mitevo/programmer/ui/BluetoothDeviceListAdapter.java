/*
 * Backs an ExpandableListView with two fixed groups, each a list of BluetoothDevice objects.
 * group() maps position 0 to paired and every other position to discovered, and every count and
 * lookup goes through it. The constructor stores the two list references as given, so changes made
 * to those lists elsewhere appear once the view is told its data changed.
 */
package nl.mitevo.programmer.ui;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Two groups of devices: the paired ones, then the ones a scan found. Each child row shows the
 * device's name and address.
 */
public class BluetoothDeviceListAdapter extends BaseExpandableListAdapter {
	private static final String[] GROUPS = {"Paired devices", "Found devices"};

	private final LayoutInflater inflater;
	public ArrayList<BluetoothDevice> paired;
	public ArrayList<BluetoothDevice> discovered;

	public BluetoothDeviceListAdapter(Context context, ArrayList<BluetoothDevice> paired, ArrayList<BluetoothDevice> discovered) {
		this.inflater = LayoutInflater.from(context);
		this.paired = paired;
		this.discovered = discovered;
	}

	/**
	 * Any position other than 0, not only 1, resolves to discovered.
	 */
	private ArrayList<BluetoothDevice> group(int groupPosition) {
		return groupPosition == 0 ? paired : discovered;
	}

	@Override
	public int getGroupCount() {
		return GROUPS.length;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return group(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return group(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return group(groupPosition).get(childPosition);
	}

	/**
	 * Ids are plain positions. hasStableIds reports false because a device's position shifts
	 * whenever the lists change.
	 */
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// Reuses a recycled row when the list offers one, so later calls only set the text.
		if (convertView == null)
			convertView = inflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
		((TextView) convertView).setText(GROUPS[groupPosition]);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = inflater.inflate(android.R.layout.simple_list_item_activated_2, parent, false);
		// The activated row layout lets the list mark the chosen device.
		BluetoothDevice device = group(groupPosition).get(childPosition);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(device.getName());
		((TextView) convertView.findViewById(android.R.id.text2)).setText(device.getAddress());
		return convertView;
	}

	/**
	 * Returning true lets taps on a device row reach the list's child click handling.
	 */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
