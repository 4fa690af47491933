/*
 * Feeds a device's channels into an expandable list: each child is one PIOChannel taken from the
 * netpio object's channel groups. For every child it inflates a fresh row whose layout depends on
 * the channel's status text and capability flags. It fills the row from the channel and attaches
 * listeners supplied from outside. The channel is set as the view's tag, so the handlers can tell
 * which channel was touched.
 */
package de.brabefen.netpio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

public class expAdapter extends BaseExpandableListAdapter {
	private Context context;
	/**
	 * Assigned from outside and shared by toggle and push buttons; rows built while it is null get
	 * no click handler.
	 */
	public View.OnClickListener OnToggleBtnClick;
	public SeekBar.OnSeekBarChangeListener OnSeekBarChange;
	public netpio PIO;
	
	public expAdapter() {
		super();
	}
	
	/**
	 * Only this constructor sets context and PIO, which every view and count method below
	 * dereferences.
	 */
	public expAdapter(Context context, netpio aPIO) {
		super();
		this.context = context;
		PIO = aPIO;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return PIO.ChannelGroup(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		PIOChannel aChannel = PIO.ChannelGroup(groupPosition).get(childPosition);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A HIGH/LOW status gives a toggle row if the channel can toggle, else a read-only input
		// row. Any other status checks the flags in order, so the last true one wins: a channel
		// that can toggle and slide gets the slider. With no flag set, the plain item layout
		// stays.
		int aLayout = R.layout.layout_device_list_item;
		if ((aChannel.channel_status.equals("HIGH")) || (aChannel.channel_status.equals("LOW"))) {
			if (aChannel.channel_can_toggle) 
				aLayout = R.layout.layout_device_list_toggle;
			else
				aLayout = R.layout.layout_device_list_input;
		} else {
			if (aChannel.channel_can_toggle) aLayout = R.layout.layout_device_list_button;
			if (aChannel.channel_can_level) aLayout = R.layout.layout_device_list_level;
			if (aChannel.channel_can_slide) aLayout = R.layout.layout_device_list_slider;
		}
		// convertView is never reused, so each call inflates a new row.
		View rowView = inflater.inflate(aLayout, parent, false);
		TextView textView = (TextView) rowView.findViewById(R.id.textView1);
		textView.setText(aChannel.channel_user_name);
		switch (aLayout) {
		case R.layout.layout_device_list_toggle:
			ToggleButton tb1 = (ToggleButton) rowView.findViewById(R.id.toggleButton1);
			tb1.setChecked(aChannel.channel_status.equals("HIGH"));
			tb1.setTag(aChannel);
			tb1.setOnClickListener(OnToggleBtnClick);
			break;
		case R.layout.layout_device_list_input:
			ImageView ivH = (ImageView) rowView.findViewById(R.id.ImageViewH);
			ImageView ivL = (ImageView) rowView.findViewById(R.id.imageViewL);
			// Exactly one of the two indicator images stays visible, chosen by whether the status
			// is HIGH.
			if (aChannel.channel_status.equals("HIGH")) {
				ivH.setVisibility(View.VISIBLE);
				ivL.setVisibility(View.GONE);
			} else {
				ivL.setVisibility(View.VISIBLE);
				ivH.setVisibility(View.GONE);
			}
			break;
		case R.layout.layout_device_list_button:
			Button abutton = (Button) rowView.findViewById(R.id.button1);
			abutton.setText(aChannel.channel_user_name);
			abutton.setTag(aChannel);
			abutton.setOnClickListener(OnToggleBtnClick);
			break;
		case R.layout.layout_device_list_level:
			ProgressBar pb1 = (ProgressBar) rowView.findViewById(R.id.progressBar1);
			pb1.setProgress(aChannel.channel_percent_level);
			pb1.setTag(aChannel);
			TextView textView2 = (TextView) rowView.findViewById(R.id.textView2);
			textView2.setText(aChannel.StatusString());
			break;
		case R.layout.layout_device_list_slider:
			SeekBar sb1 = (SeekBar) rowView.findViewById(R.id.seekBar1);
			// The listener is removed while the stored level is applied, so setting progress from
			// code does not reach OnSeekBarChange; it is restored afterwards.
			sb1.setOnSeekBarChangeListener(null);
			sb1.setProgress(aChannel.channel_percent_level);
			sb1.setTag(aChannel);
			sb1.setOnSeekBarChangeListener(OnSeekBarChange);
			textView2 = (TextView) rowView.findViewById(R.id.textView2);
			textView2.setText(aChannel.StatusString());
			// The channel keeps this row's status TextView so its text can be changed without
			// rebuilding the list; the next rebuild replaces the reference.
			aChannel.ChannelTV = textView2;
			break;
		default:
			textView2 = (TextView) rowView.findViewById(R.id.textView2);
			textView2.setText(aChannel.StatusString());
			break;
		}
		
		// textView3 shows the technical channel name, while textView1 above holds the user name.
		textView = (TextView) rowView.findViewById(R.id.textView3);
		textView.setText(aChannel.channel_name);
		return rowView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return PIO.ChannelGroup(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		// Group objects are never needed, because getGroupView takes its caption from
		// PIO.GroupName.
		return null;
	}

	@Override
	public int getGroupCount() {
		// Two groups beyond the channel groups are reported while the device is available;
		// otherwise the list is empty.
		if (PIO.device_available)
			return PIO.numChannelGroups()+2;
		else
			return 0;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
	    LayoutInflater inflater = (LayoutInflater) context
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.layout_group_caption, parent, false);
		TextView textView = (TextView) rowView.findViewById(R.id.textView1);
		textView.setText(PIO.GroupName(groupPosition));
		return rowView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Only channels that can toggle respond to selection.
		PIOChannel aChannel = (PIOChannel) getChild(groupPosition, childPosition);
		return aChannel.channel_can_toggle;
	}

}
