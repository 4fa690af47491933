/*
 * Screen that controls one networked I/O device through a netpio object. The main layout lists the
 * device's channels in an expandable list, and a setup layout edits the host and port or searches
 * the network for devices. Each request sets a listener on thenetpio and then calls getconfigdata,
 * DataRequest or findLocalDevices, and the listener updates the views. A Handler timer calls
 * GetData on a fixed interval until onStop. When the config shows a different device type,
 * CheckConfigData replaces thenetpio with the matching subclass and copies the connection settings
 * into it.
 */
package de.brabefen.netpio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;

public class MainActivity extends Activity
{
	private netpio thenetpio;
    private expAdapter channelItems;
    /**
     * Index of the last group the user expanded; GetData reopens this group when the device name
     * first appears.
     */
    private int recentGroup = 0;
    private int findCount;
    /**
     * True while a seek bar is being dragged; GetData and its listener return early so polled
     * values do not overwrite the slider.
     */
    private boolean DisableDataPolling = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

		thenetpio = new netpio(languages.DE);
		thenetpio.getChannelList();

		// set device address
		setTitle("netPIO");

		// If the intent has no extras, b is null and getString throws; the catch then falls back
		// to the default host and port. Extras are present when the activity is started from a
		// shortcut made by onMakeLinkClick.
		try
		{
			Bundle b = getIntent().getExtras();
			thenetpio.device_host = b.getString("NETPIO_HOST");
			thenetpio.device_port = b.getInt("NETPIO_PORT");
		}
		catch (Exception ex)
		{
			thenetpio.device_host = "192.168.2.135";
			thenetpio.device_port = 37155;
		}

		channelItems = new expAdapter(getApplicationContext(), thenetpio);

		// draw the activity
		InitMainActivity();

		// start periodic data polling
		TimerHandler.sendMessage(TimerHandler.obtainMessage(5000, 0, 0));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
	{
        return false;
    }

	/**
	 * Called from the setup layout; reads host and port, then rebuilds the main layout with them.
	 */
	public void SetupOKBtnClick(View view)
	{
		EditText ed1 = (EditText) findViewById(R.id.HostEdit);
		thenetpio.device_host = ed1.getText().toString();

		EditText ed2 = (EditText) findViewById(R.id.PortEdit);
		// An empty or non-numeric port falls back to 37155.
		try
		{
			thenetpio.device_port = Integer.parseInt(ed2.getText().toString());
		}
		catch (Exception e)
		{
			thenetpio.device_port = 37155;
		}

		InitMainActivity();
	}

	/**
	 * setContentView builds new views, so the list listeners and the adapter callbacks have to be
	 * attached again on each call.
	 */
	public void InitMainActivity()
	{
		thenetpio.device_active_channels(false);

		// get the mainactivity
		setContentView(R.layout.activity_main);

        ExpandableListView elv = (ExpandableListView) findViewById(R.id.expandableListView1);

        channelItems.OnToggleBtnClick = OnToggleBtnClick;
        channelItems.OnSeekBarChange = OnSeekBarChange;

        elv.setOnGroupExpandListener(OnExpand);
        elv.setAdapter(channelItems);
        elv.setOnChildClickListener(OnChannelClick);
		{
			// collapse all
			for (byte i=0; i <= channelItems.getGroupCount()-1; i++)
			{
			       elv.collapseGroup(i);
			}
		}
    	// Tapping the caption toggles all groups open or closed (see OnCaptionClick).
    	TextView tv1 = (TextView) findViewById(R.id.CaptionTextView);
		tv1.setOnClickListener(OnCaptionClick);

		// check our correct device type and get further data
		CheckConfigData();
	}
    /**
     * Same as SetupOKBtnClick, but stays in setup and only requests the config so the name fields
     * can be checked.
     */
    public void SetupTestBtnClick(View view)
	{
		EditText ed1 = (EditText) findViewById(R.id.HostEdit);
		thenetpio.device_host = ed1.getText().toString();

		EditText ed2 = (EditText) findViewById(R.id.PortEdit);
		try
		{
			thenetpio.device_port = Integer.parseInt(ed2.getText().toString());
		}
		catch (Exception e)
		{
			thenetpio.device_port = 37155;
		}

		// get further data
		FillSetupConfigData();
	}
    
    public void SetupFindBtnClick(View view)
	{
    	// Each time the search reports results, the next device in localDevices is picked.
    	// findCount starts at 0 and is incremented first, so index 1 is tried first. With three
    	// devices the sequence is 1, 2, 0, 1, and with one device it stays at 0.
    	thenetpio.findDevicesListener = new netpio.PIOFindDevicesListener()
    	{
			@Override
			public void onFoundDevices(Boolean valid)
			{
				if (thenetpio.localDevices.size() >= 1)
				{
					// read next device
					findCount++;
					if (findCount >= thenetpio.localDevices.size())
					{
						findCount = 0;
					}
					
					thenetpio.device_host = thenetpio.localDevices.get(findCount).getHostName();
					thenetpio.readDevicePort = true;

					// get further data
					FillSetupConfigData();
				}
			}
    	};

		// If the broadcast address cannot be built, the exception is ignored and the previous
		// BroadcastAddress is used.
		try {
			thenetpio.BroadcastAddress = getBroadcastAddress();
		}
		catch (IOException ex)
		{
		}

    	thenetpio.findLocalDevices();
	}
    
    /**
     * Clears the name fields and the port, then asks for the config. The listener fills the fields
     * back in when data arrives.
     */
    public void FillSetupConfigData()
	{
    	thenetpio.configListener = new netpio.PIOConfigListener()
    	{
			@Override
			public void onConfigData(Boolean valid)
			{
		    	TextView tv1 = (TextView) findViewById(R.id.textViewDevName);
		    	tv1.setText(thenetpio.device_user_name);

        		tv1 = (TextView) findViewById(R.id.textViewDevType);
        		tv1.setText(thenetpio.device_name);

        		setTitle(thenetpio.device_name);
        		
        		EditText ed1 = (EditText) findViewById(R.id.HostEdit);
        		ed1.setText(thenetpio.device_host);

        		EditText ed2 = (EditText) findViewById(R.id.PortEdit);
        		ed2.setText(thenetpio.device_port.toString());
        		
			}
    	};
		TextView tv1 = (TextView) findViewById(R.id.textViewDevName);
		tv1.setText("");

		tv1 = (TextView) findViewById(R.id.textViewDevType);
		tv1.setText("");

		setTitle(thenetpio.device_name);

		EditText ed1 = (EditText) findViewById(R.id.HostEdit);
		ed1.setText(thenetpio.device_host);

		EditText ed2 = (EditText) findViewById(R.id.PortEdit);
		ed2.setText("");

    	thenetpio.getconfigdata();
	}
    
    public void onSetupClick(View view)
	{
		setContentView(R.layout.activity_setup);

		FillSetupConfigData();
	}

    /**
     * Builds a home-screen shortcut intent whose extras carry this host and port, which onCreate
     * reads back when the shortcut is launched.
     */
    public void onMakeLinkClick(View view)
	{
		Intent ShortCutMaker = new Intent();

		Intent LinkedIntent = new Intent(getApplicationContext(), MainActivity.class);
		LinkedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		LinkedIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		LinkedIntent.putExtra("NETPIO_HOST", thenetpio.device_host);
		LinkedIntent.putExtra("NETPIO_PORT", thenetpio.device_port);

		// add link to intent 
		ShortCutMaker.putExtra(Intent.EXTRA_SHORTCUT_INTENT, LinkedIntent);

		// add Title to intent
		ShortCutMaker.putExtra(Intent.EXTRA_SHORTCUT_NAME, thenetpio.device_user_name);

		// add LAUNCHER_ICON
		Intent.ShortcutIconResource myOwnIcon = Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.ic_launcher);
		ShortCutMaker.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, myOwnIcon);

		// Sends the launcher's install-shortcut broadcast with the shortcut's name and icon.
		ShortCutMaker.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

		getApplicationContext().sendBroadcast(ShortCutMaker);
    }
    
    /**
     * A tap on a channel row runs its action at once, with no confirmation, then asks for fresh
     * data.
     */
    private ExpandableListView.OnChildClickListener OnChannelClick = new ExpandableListView.OnChildClickListener()
	{
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
		{
			PIOChannel aChannel = (PIOChannel)channelItems.getChild(groupPosition, childPosition);
			thenetpio.channelAction(aChannel);

			// update view
			GetData();

			return true;
		}
    };
    
    private ExpandableListView.OnGroupExpandListener OnExpand = new ExpandableListView.OnGroupExpandListener()
	{
		@Override
		public void onGroupExpand(int groupPosition)
		{	
			recentGroup = groupPosition;
		}
    };
    
	/**
	 * If any group is open, the first loop closes every group and returns. Otherwise the second
	 * loop finds group 0 closed, opens all groups, and then returns on its next pass because group
	 * 1 is now open. With zero groups nothing happens.
	 */
	public View.OnClickListener OnCaptionClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{	
	    	ExpandableListView elv = (ExpandableListView) findViewById(R.id.expandableListView1); 
	    	
	    	// collapse all
			for (byte i=0; i <= channelItems.getGroupCount()-1; i++)
			{
			    if (elv.isGroupExpanded(i))
			    {
					// collapse all
					for (byte ii=0; ii <= channelItems.getGroupCount()-1; ii++)
					{
					       elv.collapseGroup(ii);
					}
			        return;
				}
			}

	    	// expand all
			for (byte i=0; i <= channelItems.getGroupCount()-1; i++)
			{
			    if (elv.isGroupExpanded(i))
			    {
			        return;
				}

				// expand all
				for (byte ii=0; ii <= channelItems.getGroupCount()-1; ii++)
				{
				       elv.expandGroup(ii);
				}
			}
			
		}
	};
    
	/**
	 * The button's tag must hold the PIOChannel it controls. Channels flagged must_confirm_action
	 * go through a yes/no dialog first.
	 */
	public View.OnClickListener OnToggleBtnClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{	
			Button aButton = (Button) v;
			PIOChannel aChannel = (PIOChannel)aButton.getTag();
			if (aChannel.must_confirm_action)
			{
				// user action required
				getConfirmation(aChannel);
			}
			else
				thenetpio.channelAction(aChannel);
		}
	};

	public SeekBar.OnSeekBarChangeListener OnSeekBarChange = new SeekBar.OnSeekBarChangeListener()
	{
		// Updates the channel's level and its label live while sliding. The device is only sent
		// the action on release in onStopTrackingTouch.
		public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser)
		{
			PIOChannel aChannel = (PIOChannel)seekBar.getTag();
			aChannel.channel_percent_level = progresValue;
			if (aChannel.ChannelTV != null)
				aChannel.ChannelTV.setText(aChannel.ParamToString(aChannel.PWMIO18channelmode, progresValue));
		}

		public void onStartTrackingTouch(SeekBar seekBar)
		{
			DisableDataPolling = true;
		}

		public void onStopTrackingTouch(SeekBar seekBar)
		{
			PIOChannel aChannel = (PIOChannel)seekBar.getTag();

			// user action required
			thenetpio.channelAction(aChannel);
			DisableDataPolling = false;
		}
	};

	/**
	 * msg.what carries the interval in milliseconds. A non-zero value reposts a message with the
	 * same what after that delay, then polls. For example, 5000 polls every 5 s. A what of 0
	 * removes the pending message whose what equals the stored Interval, which stops the loop.
	 */
	private Handler TimerHandler = new Handler() 
	{
        Integer Interval;
		@Override
	    public void handleMessage(Message msg)
	    {
            if(msg.what != 0)
            {
            	Interval = msg.what;

            	// set again a new message (new Interval time)
            	sendMessageDelayed(obtainMessage(Interval, 0, 0), Interval);
		
            	// do here these actions
            	GetData();
            }
            else
            {
            	// cancel last set message result
            	removeMessages(Interval);
            }
	    }
	};

    /**
     * Sends the what-0 message so the polling loop ends while the activity is not visible.
     */
    protected void onStop()
	{
    	// cancel all last set messages
    	TimerHandler.sendMessage(TimerHandler.obtainMessage(0, 0, 0));
    	super.onStop();
    }

    protected void onDestroy()
	{
    	thenetpio = null;
    	super.onDestroy();
    }

    public void FillChannelItems()
	{
    }

	/**
	 * Asks the device for its config. If the reported device_type differs from the type of the
	 * current netpio object, the listener swaps in the matching subclass, loads its channel list
	 * and then polls data.
	 */
	public void CheckConfigData()
	{
    	// here the new netpio server with known device (id)
    	thenetpio.configListener = new netpio.PIOConfigListener()
    	{
			@Override
			public void onConfigData(Boolean valid)
			{
		    	// save current parameters
		    	String oldHost = thenetpio.device_host;
		    	int oldPort = thenetpio.device_port;
		    	String oldUserName = thenetpio.device_user_name;
		    	String oldDevName = thenetpio.device_name;
   	    	
	    		// what device?
		    	if (thenetpio.device_type != thenetpio.device_type_id)
		    	{
		    		switch (thenetpio.device_type)
		    		{
			    		case clear:
			    		{
			    			thenetpio = new netpio(languages.DE);
			    			break;
			    		}
			    		case gpio18:
			    		{
			    			thenetpio = new netpio_gpio18(languages.DE);
			    			break;
			    		}
			    		case pwmio18:
			    		{
			    			thenetpio = new netpio_pwmio18(languages.DE);
			    			break;
			    		}
			    		case temp12:
			    		{
			    			thenetpio = new netpio_temp12(languages.DE);
			    			break;
			    		}
			    		case freq:
			    		{
			    			thenetpio = new netpio_freq(languages.DE);
			    			break;
			    		}
			    		case incr3:
			    		{
			    			thenetpio = new netpio_incr3(languages.DE);
			    			break;
			    		}
			    		// reserved, unknown and any other value fall back to the base netpio
			    		// class.
			    		default:
			    		{
			    			thenetpio = new netpio(languages.DE);
			    			break;
			    		}
		    		}

					thenetpio.getChannelList();
					// Sets the new instance's type to its own id, so the comparison above is false
					// next time unless a later config reports a different type.
					thenetpio.device_type = thenetpio.device_type_id;
		    	}

		    	// restore parameters
		    	thenetpio.device_host = oldHost;
		    	thenetpio.device_port = oldPort;
		    	thenetpio.device_user_name = oldUserName;
		    	thenetpio.device_name = oldDevName;

		    	GetData();
			}
    	};

		thenetpio.getconfigdata();
	}

    /**
     * Polls the device only while the main layout is showing; in setup, textViewHost does not
     * exist. The listener is set before DataRequest so the response updates the current views.
     */
    public void GetData()
	{
		if (DisableDataPolling)
			return;

    	thenetpio.dataListener = new netpio.PIODataListener()
    	{
			@Override
			public void onData(Boolean valid)
			{
				if (DisableDataPolling)
					return;

            	// get the textView Status
            	// must be updated while data
            	setTitle(thenetpio.device_name);
            	TextView tv1 = (TextView) findViewById(R.id.textViewHost);
            	
            	// perhaps we are in setup
            	if (tv1 == null)
            		return;

            	tv1.setText(thenetpio.device_host);
        		tv1 = (TextView) findViewById(R.id.TextViewPort);
        		tv1.setText(thenetpio.device_port.toString());

            	ExpandableListView elv = (ExpandableListView) findViewById(R.id.expandableListView1); 
            	// Points the adapter at the current netpio, which may have been replaced by
            	// CheckConfigData.
            	channelItems.PIO = thenetpio;

               	thenetpio.device_available = valid;
                
        		tv1 = (TextView) findViewById(R.id.CaptionTextView);

            	if (!valid)
            	{
            		tv1.setText("OFFLINE");

                	channelItems.notifyDataSetChanged();
            	}
            	else
            	{
            		thenetpio.device_active_channels(false);

                	channelItems.notifyDataSetChanged();

                	// The caption still shows something other than the device name only on the
                	// first valid data after the layout is built, or after an OFFLINE state or a
                	// name change. Only then is recentGroup reopened, with group 0 as the fallback
                	// if that fails.
                	if (!tv1.getText().toString().equals(thenetpio.device_user_name))
            		{
                		try
                		{
                    		elv.expandGroup(recentGroup);
                		}
                		catch (Exception ex)
                		{
                    		elv.expandGroup(0);
                		}
            		}
            		
            		tv1.setText(thenetpio.device_user_name);
            	}
			}
    	};
    	
    	TextView tv1 = (TextView) findViewById(R.id.textViewHost);
    	if (tv1 == null) return;
    	
    	thenetpio.DataRequest();
	}


    
    /**
     * Shows a dialog titled with the channel name and a question mark. Only the yes button runs
     * the action, and no just closes the dialog.
     */
    private void getConfirmation(PIOChannel aChannel)
    {
        final PIOChannel actionChannel = aChannel;

        new AlertDialog.Builder(this)
        .setMessage(actionChannel.channel_name + "?")
        .setCancelable(false)
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
        {
        	public void onClick(DialogInterface dialog, int whichButton)
            {
            	thenetpio.channelAction(actionChannel);
            }
        })
        .setNegativeButton(android.R.string.no, null)
        .show();

    }

	private InetAddress getBroadcastAddress() throws IOException
	{
		WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = wifi.getDhcpInfo();
		int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		byte[] quads = new byte[4];
		// DhcpInfo stores addresses with the first octet in the lowest byte, so shifting by k*8
		// yields the octets in order.
		for(int k=0;k<4;k++)
			quads[k] = (byte) ((broadcast >> k*8)& 0xFF);
		return InetAddress.getByAddress(quads);
	}
    
}
