/*
 * Drives an 18-channel network I/O device over UDP, split into ports B, C and D of six channels
 * each. getChannelList builds the channel objects and starts background tasks that read each
 * channel's user name and mode. DataRequest starts a task that reads all 18 values, and
 * channelAction sends one new value. Each task sends a 20-byte request and expects a 20-byte reply
 * whose channel data starts at byte 2. Each task holds the shared device_busy flag from the end of
 * its busy-wait until its onPostExecute, which also calls and then clears dataListener.
 */
package de.brabefen.netpio;

import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;

public class netpio_pwmio18 extends netpio {

	/**
	 * Last raw value per channel, indexed like device_channels entries 0-17. GetDataTask
	 * overwrites it and channelAction changes it before sending.
	 */
	public Byte[] ChannelStats;
	/**
	 * Text of the most recent 20-byte reply to a name request, decoded as ISO-8859-1. It stays
	 * null until GetChannelNamesTask gets a reply.
	 */
	public String DataString;
	/**
	 * The three port lists share their PIOChannel objects with device_channels, so a change made
	 * through either is seen by both.
	 */
	public ArrayList<PIOChannel> PortB = new ArrayList<PIOChannel>();
	public ArrayList<PIOChannel> PortC = new ArrayList<PIOChannel>();
	public ArrayList<PIOChannel> PortD = new ArrayList<PIOChannel>();

	public netpio_pwmio18 (languages aSprache)
	{
		super(aSprache);
		// One entry per channel: 6 each on ports B, C and D, 0 until GetDataTask reads them.
		ChannelStats = new Byte[18];
		Arrays.fill(ChannelStats, (byte) 0);
		device_type_id = DeviceTypes.pwmio18;
	}

	/**
	 * Returns true once the read task has been started, not once data has arrived; the outcome
	 * reaches dataListener later. Returns false only when setting the socket timeout throws.
	 */
	public Boolean DataRequest()
	{
		try
		{
            UDP.setSoTimeout(2000);
            GetDataTask task = new GetDataTask();
            task.execute();
		}
		catch (SocketException ex)
		{
			return false;
		}
		return true;
	}

	/**
	 * Must agree with GroupName and ChannelGroup, which handle indices 0-2 themselves and pass any
	 * other index to the base class.
	 */
	public int numChannelGroups()
	{
		return 3;
	}

	public String GroupName(int GroupPosition)
	{
		if (GroupPosition == 0) return "PORT B";
		else if (GroupPosition == 1) return "PORT C";
		else if (GroupPosition == 2) return "PORT D";
		else return super.GroupName(GroupPosition);
	}

	public ArrayList<PIOChannel> ChannelGroup(int groupIndex)
	{
		if (groupIndex == 0) return PortB;
		else if (groupIndex == 1) return PortC;
		else if (groupIndex == 2) return PortD;
		else return super.ChannelGroup(groupIndex);
	}


	/**
	 * Returns the same text for every channel number.
	 */
	public String ChannelStatus(byte ChannelNo)
	{
		return DataString;
	}

	/**
	 * Port D is numbered from 2, so channel 12 gives "D2" and channel 17 gives "D7". This matches
	 * the names set in getChannelList.
	 */
	public String ChannelName(byte ChannelNo)
	{
		switch (ChannelNo)
		{
		case 0:case 1:case 2:case 3:case 4:case 5: return "B" + String.valueOf(ChannelNo);
		case 6:case 7:case 8:case 9:case 10:case 11: return  "C" + String.valueOf(ChannelNo - 6);
		case 12:case 13:case 14:case 15:case 16:case 17: return "D"  + String.valueOf(ChannelNo - 10);
		default: return super.ChannelName(ChannelNo);
		}
	}

	/**
	 * Channel numbers run 0-5 on port B, 6-11 on port C and 12-17 on port D. The name and mode
	 * tasks are started back to back and take turns through device_busy.
	 */
	public void getChannelList()
	{
		super.getChannelList();

		// create the list of groups of channels
		for (int i = 0; i <= 5; i++)
		{
			PIOChannel aChannel = new PIOChannel(this, i);
			device_channels.add(aChannel);
			PortB.add(aChannel);
			aChannel.channel_name  = "B" + String.valueOf(i);
			aChannel.channel_user_name  = "B" + String.valueOf(i);
		}
		for (int i = 0; i <= 5; i++)
		{
			PIOChannel aChannel = new PIOChannel(this, i + 6);
			device_channels.add(aChannel);
			PortC.add(aChannel);
			aChannel.channel_name  = "C" + String.valueOf(i);
			aChannel.channel_user_name  = "C" + String.valueOf(i);
		}
		for (int i = 0; i <= 5; i++)
		{
			PIOChannel aChannel = new PIOChannel(this, i + 12);
			device_channels.add(aChannel);
			PortD.add(aChannel);
			aChannel.channel_name  = "D" + String.valueOf(i + 2);
			aChannel.channel_user_name  = "D" + String.valueOf(i + 2);
		}


		// get the channel's user names
		try
		{
            UDP.setSoTimeout(2000);
			GetChannelNamesTask task = new GetChannelNamesTask();
			task.execute();
		}
		catch (SocketException ex)
		{
		}

		// get the channel modes
		try
		{
            UDP.setSoTimeout(2000);
			GetChannelModesTask task = new GetChannelModesTask();
			task.execute();
		}
		catch (SocketException ex)
		{
		}
	}


	/**
	 * Maps control codes 1-6 in device text to display characters. Codes 2 and 3 both become a
	 * degree sign.
	 */
	public String unreplacechars(String aString)
	{
		aString = aString.replace ((char) 3, '°');
		aString = aString.replace ((char) 4, 'F');
		aString = aString.replace ((char) 5, 'K');
		aString = aString.replace ((char) 2, '°');
		aString = aString.replace ((char) 1, 'µ');
		aString = aString.replace ((char) 6, '\u20ac');
		return aString;
	}

	/**
	 * Finds the channel's position by identity among device_channels 0-17 and sends a request
	 * built from it. The channel number is sent 1-based, and the value goes at offset position+2
	 * while the other data bytes stay 0. For channel 7 (C1): byte 1 = 8 and byte 9 =
	 * ChannelStats[7].
	 */
	public void channelAction (PIOChannel aChannel)
	{
		super.channelAction(aChannel);
		int i;
		byte[] WriteChannelRequest = new byte[20];
		for (i = 0; i <= 17; i++)
		{
			if (aChannel == device_channels.get(i))
			{
				switch (aChannel.PWMIO18channelmode)
				{
				case Pm_output: 
					// Toggles between 0 and 1. The entries start at 0 until GetDataTask fills
					// them.
					if (ChannelStats[i] == 0) 
					{ 
						ChannelStats[i] = 1; 
					}
					else 
					{ 
						ChannelStats[i] = 0; 
					}
					break;
				case Pm_adc_input:
					// should not happen
					break;
				case Pm_pwm:
				case Pm_servo: 
					// The percent level is sent unchanged as one byte.
					ChannelStats[i] = (byte) aChannel.channel_percent_level;
					break;
				default:
					break;
				}

				// send the set request
				WriteChannelRequest[0] = 'S';
				WriteChannelRequest[1] = (byte) (i + 1);
				WriteChannelRequest[i + 2] = ChannelStats[i];
				SetChannelTask task = new SetChannelTask();
				task.execute(WriteChannelRequest);
			}
		}
	}

	private class GetDataTask extends AsyncTask<Void , Void , Boolean>
	{
		protected Boolean doInBackground(Void... params)
		{
			try
			{
				// Spins until the previous task's onPostExecute has run on the main thread and
				// cleared the flag.
				while (device_busy)
				{
					// wait for the device to become free and take it
				}
				device_busy = true;

				byte[] sendData = "T-------------------".getBytes();
				// The request is the command letter followed by filler, 20 bytes in all.
				if (!sendRequest(sendData, (byte) 20, (byte) 0))
				{
					return false;
				}
				// read back all statuses
				byte[] res = new byte[20];
				DatagramPacket pp = new DatagramPacket(res, res.length);

                // set timeout
                UDP.setSoTimeout(2000);

				// get the data
				UDP.receive(pp);

				// process the data
				int bytesread = pp.getLength();
				// A short or long reply fails the whole read; onPostExecute still releases
				// device_busy.
				if (bytesread != 20)
				{
					return false;
				}

				for (int i = 0; i <= 17; i++)
				{
					PIOChannel aChannel = device_channels.get(i);
					Byte aByte = res[i + 2];
					ChannelStats[i] = aByte;

					// update channel's properties
					aChannel.channel_status = aChannel.ParamToString(aChannel.PWMIO18channelmode, GetWordInt(aByte, (byte) 0));
					switch (aChannel.PWMIO18channelmode)
					{
					case Pm_output:
						aChannel.channel_can_toggle = true;
						break;
					case Pm_adc_input:
						// Scales a 0-255 reading to percent with integer division. For example,
						// 128 gives 12800 / 255 = 50.
						aChannel.channel_percent_level = (GetWordInt(aByte, (byte) 0) * 100 / 255);
						aChannel.channel_can_level = true;
						break;
					case Pm_pwm:
					case Pm_servo:
						aChannel.channel_percent_level = (GetWordInt(aByte, (byte) 0));
						aChannel.channel_can_slide = true;
						break;
					case Pm_pulse100ms:
						aChannel.channel_can_toggle = true;
						break;
					case Pm_pulse1s:
						aChannel.channel_can_toggle = true;
						break;
					case Pm_pwmrampup:
						aChannel.channel_can_toggle = true;
						break;
					case Pm_servorampup:
						aChannel.channel_can_toggle = true;
						break;
					case Pm_pwmrampdown:
						aChannel.channel_can_toggle = true;
						break;
					case Pm_servorampdown:
						aChannel.channel_can_toggle = true;
						break;
					case Pm_pwmrampupdown:
						aChannel.channel_can_toggle = true;
						break;
					case Pm_servorampupdown:
						aChannel.channel_can_toggle = true;
						break;
					// Any other mode clears all three control flags. The modes listed above set
					// only their own flag and leave the others as they were.
					default: 
						aChannel.channel_can_toggle = false;
						aChannel.channel_can_level = false;
						aChannel.channel_can_slide = false;
					}
				}

				// wait
				Thread.sleep (200);
				PollAUXPort();

				return true;
			}
			catch (Exception e)
			{
				return false;
			}
		}

		/**
		 * The listener is called at most once per request because it is cleared right after. The
		 * flag is released even when doInBackground returned false.
		 */
		protected void onPostExecute(Boolean result)
		{
			// inform data listener
			try
			{
				if (dataListener != null) { dataListener.onData(result); }
				dataListener = null;
			}
			catch (Exception e1)
			{
			}

			// free the device
			device_busy = false;
		}
	}

	private class GetChannelNamesTask extends AsyncTask<Void , Void , Boolean>
	{
		protected Boolean doInBackground(Void... params)
		{
			try
			{
				while (device_busy)
				{
					// wait for the device to become free and take it
				}
				device_busy = true;


				// Sends one request per channel, each carrying that channel's 1-based number in
				// byte 1. The first failed reply aborts the remaining channels.
				for (byte i = 0; i <= 17; i++)
				{
					// get the channel names
					byte[] sendData = "O-------------------".getBytes();
					sendData[1] = (byte) (i + 1);

					if (!sendRequest(sendData, (byte) 20, (byte) 0))
					{
						return false;
					}
					// read back the data
					byte[] res = new byte[20];
					DatagramPacket pp = new DatagramPacket(res, res.length);

                    // set timeout
                    UDP.setSoTimeout(2000);

					// get the data
					UDP.receive(pp);

					// process the data
					int bytesread = pp.getLength();
					if (bytesread != 20)
					{
						return false;
					}

					// ISO-8859-1 maps each byte to one character, so string positions equal byte
					// positions in the reply.
					try { DataString = new String(res, "ISO-8859-1"); }
					catch (UnsupportedEncodingException ex)
					{
						return false;
					}

					// set the channel user name: skip the first two bytes, take the part up to \0
					PIOChannel aChannel = device_channels.get(i);
					// If the reply holds no zero byte after position 2, indexOf gives -1. The
					// substring call then throws, and the task returns false.
					aChannel.channel_user_name = DataString.substring(2, DataString.indexOf(0, 2)).trim();
				}
				
				// wait
				Thread.sleep (200);
				PollAUXPort();

				return true;
			}
			catch (Exception e)
			{
				return false;
			}
		}

		protected void onPostExecute(Boolean result)
		{
			// inform data listener
			try
			{
				if (dataListener != null) { dataListener.onData(result); }
				dataListener = null;
			}
			catch (Exception e1)
			{
			}

			// free the device
			device_busy = false;
		}
	}

	private class GetChannelModesTask extends AsyncTask<Void , Void , Boolean>
	{
		protected Boolean doInBackground(Void... params)
		{
			try
			{
				while (device_busy)
				{
					// wait for the device to become free and take it
				}
				device_busy = true;

				// get the channel modes
				byte[] sendData = "E-------------------".getBytes();

				// A single reply carries the modes of all 18 channels.
				if (!sendRequest(sendData, (byte) 20, (byte) 0))
				{
					return false;
				}
				// read back the data
				byte[] res = new byte[20];
				DatagramPacket pp = new DatagramPacket(res, res.length);

                // set timeout
                UDP.setSoTimeout(2000);

				// get the data
				UDP.receive(pp);

				// process the data
				int bytesread = pp.getLength();
				if (bytesread != 20)
				{
					return false;
				}

				for (int i = 0; i <= 17; i++)
				{
					PIOChannel aChannel = device_channels.get(i);
					// The reply byte is used as an ordinal into PWMIO18channelmodes. A value
					// beyond the enum's size, or a byte read as negative, throws, so the task
					// returns false.
					aChannel.PWMIO18channelmode = PWMIO18channelmodes.values()[res[i + 2]];
					// Drops the first three characters of the enum name, so channel 0 in mode
					// Pm_pwm is named "B0 PWM".
					aChannel.channel_name  = ChannelName((byte) i) + ' ' +  aChannel.PWMIO18channelmode.toString().substring(3).toUpperCase();
				}
				return true;
			}
			catch (Exception e)
			{
				return false;
			}
		}

		protected void onPostExecute(Boolean result)
		{
			// inform data listener
			try
			{
				if (dataListener != null) { dataListener.onData(result); }
				dataListener = null;
			}
			catch (Exception e1)
			{
			}

			// free the device
			device_busy = false;
		}
	}

	/**
	 * request[0] is the ready-built 20-byte set request from channelAction.
	 */
	private class SetChannelTask extends AsyncTask<byte[] , Void , Boolean>
	{
		protected Boolean doInBackground(byte[]... request)
		{
			try
			{
				while (device_busy)
				{
					// wait for the device to become free and take it
				}
				device_busy = true;

				byte ResponseLen = (byte) 20;

				// send the set request
				if (!sendRequest(request[0], ResponseLen, (byte) 0))
				{
					return false;
				}
				// read back the data
				byte[] res = new byte[ResponseLen];
				DatagramPacket pp = new DatagramPacket(res, res.length);

                // set timeout
                UDP.setSoTimeout(2000);

				// get the data
				UDP.receive(pp);

				// process the data
				int bytesread = pp.getLength();
				// Only the reply length is checked; its content is not read.
				if (bytesread != ResponseLen)
				{
					return false;
				}
				return true;
			}
			catch (Exception e)
			{
				return false;
			}
		}

		protected void onPostExecute(Boolean result)
		{
			// inform data listener
			try
			{
				if (dataListener != null) { dataListener.onData(result); }
				dataListener = null;
			}
			catch (Exception e1)
			{
			}

			// free the device
			device_busy = false;
		}
	}

}
