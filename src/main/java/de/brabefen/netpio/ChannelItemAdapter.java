/*
 * Adapter that shows each PIOChannel as a list row of three text fields: the channel's user name,
 * its status string and its channel name. The same list object is passed to the ArrayAdapter base
 * and kept in the field, so both read the same channels. itemIndex maps a channel back to its row
 * position.
 */
package de.brabefen.netpio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ChannelItemAdapter extends ArrayAdapter<String>
{
	private final Context context;
    private final ArrayList<PIOChannel> channels;

    /**
     * The raw ArrayList is expected to hold PIOChannel elements; getView casts each element
     * through the typed field.
     */
    public ChannelItemAdapter(Context context, ArrayList channels)
    {
        super(context, R.layout.layout_device_list_item, channels);

        this.context = context;
        this.channels = channels;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
    	// Inflates a fresh row for every call and fills it from the channel at the same position.
    	PIOChannel aChannel = channels.get(position);
    	
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.layout_device_list_item, parent, false);

        TextView textView1 = (TextView) rowView.findViewById(R.id.textView1);
        textView1.setText(aChannel.channel_user_name);

        TextView textView2 = (TextView) rowView.findViewById(R.id.textView2);
        textView2.setText(aChannel.StatusString());

        TextView textView3 = (TextView) rowView.findViewById(R.id.textView3);
        textView3.setText(aChannel.channel_name);

        return rowView;
    }
    
    /**
     * Returns the channel's row position from ArrayList.indexOf, which compares with equals and
     * gives -1 when the channel is not in the list.
     */
    public Integer itemIndex(PIOChannel aChannel)
    {
    	return channels.indexOf(aChannel);
    }

}
