package de.brabefen.netpio;

import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.SocketException;

public class netpio_temp12 extends netpio {

	public netpio_temp12(languages aSprache) {
		super(aSprache);
		this.device_type_id = DeviceTypes.temp12;
	}

	public String DataString;

	private class GetDataTask extends AsyncTask<Void, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				//Sperre für alle anderen Tasks, NACH dem Warten auf evtl. Blockade!
				while(device_busy) {};
				device_busy = true;
				
				byte[] data_send = "Bxxxxxxxxxxxx--------".getBytes();
				
				if (!sendRequest(data_send, (byte)0xE2, (byte)0))
					return false;
			
				byte[] data_recv = new byte[226];
			
				DatagramPacket recv_packet = new DatagramPacket(data_recv, data_recv.length);
				UDP.setSoTimeout(2000);
				UDP.receive(recv_packet);
			
				int bytesread = recv_packet.getLength();
				if (bytesread != 226)
					return false;
				
				try {
					DataString = new String(data_recv, "ISO-8859-1");
				} catch (UnsupportedEncodingException e2) {
					return false;
				}
				
				for (int i = 0; i <= 15; i++){
					
					PIOChannel aChannel = device_channels.get(i);
	
					switch(i) {
					case 12:
						aChannel.channel_user_name = device_channels.get(6).channel_user_name + " - " + device_channels.get(7).channel_user_name;
				        break ;
					case 13:
						aChannel.channel_user_name = device_channels.get(6).channel_user_name + " - " + device_channels.get(8).channel_user_name;
				        break ;
					case 14:
						aChannel.channel_user_name = device_channels.get(6).channel_user_name + " - " + device_channels.get(9).channel_user_name;
				        break ;
					case 15:
						aChannel.channel_user_name = device_channels.get(10).channel_user_name + " - " + device_channels.get(11).channel_user_name;
				        break ;
				    default:
						aChannel.channel_user_name = DataString.substring(i*14+0, i*14+6).trim();
				    	break;
					}
					aChannel.channel_status = DataString.substring(i*14+7,i*14+13);
					aChannel.channel_active = !aChannel.channel_status.equals("  --  ");
					aChannel.channel_status = unreplacechars(aChannel.channel_status).trim();
					
				}

				Thread.sleep(200);
				
				PollAUXPort();
				
				
				
				return true;
			} catch (Exception e3) {
				return false;
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (dataListener != null)
					dataListener.onData(result);
				dataListener = null;
			} catch (Exception e) {
			}
			device_busy = false;
	    }
		
	}

	@Override
	public Boolean DataRequest() {
		try {
			UDP.setSoTimeout(2000);
			GetDataTask mytask = new GetDataTask();
			mytask.execute();
		} catch (SocketException e) {
			return false;
		}
		return true;
	}

	@Override
	public String ChannelStatus(byte ChannelNo) {
		return this.DataString;
	}

	@Override
	public String ChannelName(byte ChannelNo) {
	 	
		switch (ChannelNo){
	 		case 0: case 1: case 2: case 3: case 4: case 5:
	 			return "B" + ChannelNo;
	 		case 6: case 7: case 8: case 9: case 10: case 11:
	 			return "C" + (ChannelNo - 6);
	 		case 12:
	 			return "C0-C1";
	 		case 13:
	 			return "C0-C2";
	 		case 14:
	 			return "C0-C3";
	 		case 15:
	 			return "C4-C5";
	 		}

	 		return super.ChannelName(ChannelNo);
	}
	
	@Override
	public void getChannelList(){
	 	
		super.getChannelList();
		
		for (byte i = 0; i <= 15; i++){
			
			PIOChannel aChannel = new PIOChannel(this, (int) i);
			device_channels.add(aChannel);

			aChannel.channel_name = ChannelName(i);
			aChannel.channel_user_name = ChannelUserName(i);

			if (DataString != null){
				aChannel.channel_user_name = DataString.substring(i*14+0, i*14+6).trim();
			}
		}
	}

	public String unreplacechars( String aString){
		aString = aString.replace('\u0003', '\u00B0');
		aString = aString.replace('\u0004', 'F');
		aString = aString.replace('\u0005', 'K');
		aString = aString.replace('\u0002', '\u00B0');
		aString = aString.replace('\u0001', '\u00B5');
		aString = aString.replace('\u0006', '\u20AC');
		return aString;
	}
	
	
}
