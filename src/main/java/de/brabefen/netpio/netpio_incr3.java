/*
 * Reads and resets a three-counter device over UDP. getChannelList builds four channel groups:
 * each counter group holds count, reset, Z-count and reset-Z channels, and one group holds six
 * port D inputs. DataRequest and channelAction start a GetDataTask, which sends a five-character
 * command, reads a 21-byte reply and writes counter values and pin levels into the channels'
 * channel_status. The device_busy flag, shared with the base class, orders tasks: doInBackground
 * waits for it to be false and sets it, and onPostExecute clears it. getChannelList must run
 * first, because the task reads fixed positions in the group lists.
 */
package de.brabefen.netpio;

import android.os.AsyncTask;

import java.net.DatagramPacket;
import java.net.SocketException;
import java.util.ArrayList;

public class netpio_incr3 extends netpio {
	
	public ArrayList<PIOChannel> Counter1=new ArrayList<PIOChannel>();
	public ArrayList<PIOChannel> Counter2=new ArrayList<PIOChannel>();	
	public ArrayList<PIOChannel> Counter3=new ArrayList<PIOChannel>();	
	public ArrayList<PIOChannel> PortD=new ArrayList<PIOChannel>();	
	
	public String DataString;

	private class GetDataTask extends AsyncTask<String, Void, Boolean> {

		protected Boolean doInBackground(String...RequestString) {
			 
		   try{  
			   
			   // Blocks this worker until the previous task's onPostExecute clears device_busy.
			   while (device_busy){
					// wait until idle
			   }
	    	  	device_busy=true;
				
				byte RequestLen=5;
				byte ResponseLen=21;

	    	   	// The command string becomes the request bytes; for example, "Xxxxx" gives five
	    	   	// single-byte characters.
	    	   	byte[] request = RequestString[0].getBytes();
	    	   	sendRequest(request, ResponseLen, (byte) 0);
	    	    
	    		byte[] response = new byte[ResponseLen];
	    		DatagramPacket pp = new DatagramPacket(response, response.length);
	    		
	    		// receive waits at most 2000 ms; a timeout throws and is caught below, so the task
	    		// returns false.
	    		UDP.setSoTimeout(2000);
	    		UDP.receive(pp);
	    		int bytesread=pp.getLength();
	    		// The buffer holds at most 21 bytes, so this rejects shorter replies and keeps
	    		// every index up to 20 in range.
	    		if (bytesread != ResponseLen){
	    			return false;
	    		}
	    		
	    		// bytes 3..14: 32-bit counters 1-3, bytes 15..20: 16-bit Z-counters 1-3
	    		PIOChannel CountChannel = Counter1.get(0);
	    		// Position 0 of each counter list is its COUNT channel and position 2 its Z-COUNT
	    		// channel, matching the order in getChannelList.
	    		Long Count = GetTimeLong(response[3], response[4], response[5], response[6]);
	    		CountChannel.channel_status = Count.toString();
	    		CountChannel = Counter2.get(0);
	    		Count = GetTimeLong(response[7], response[8], response[9], response[10]);
	    		CountChannel.channel_status = Count.toString();
	    		CountChannel = Counter3.get(0);
	    		Count = GetTimeLong(response[11], response[12], response[13], response[14]);
	    		CountChannel.channel_status = Count.toString();
	    		CountChannel = Counter1.get(2);
	    		// Z-counts are two bytes wide, so the last two arguments are zero.
	    		Count = GetTimeLong(response[15], response[16], (byte) 0, (byte) 0);
	    		CountChannel.channel_status = Count.toString();
	    		CountChannel = Counter2.get(2);
	    		Count = GetTimeLong(response[17], response[18], (byte) 0, (byte) 0);
	    		CountChannel.channel_status = Count.toString();
	    		CountChannel = Counter3.get(2);
	    		Count = GetTimeLong(response[19], response[20], (byte) 0, (byte) 0);
	    		CountChannel.channel_status = Count.toString();
	    		
	    		// byte 2: port D input pins, D2..D7 in bits 2..7
	    		byte pind = response[2];
	    		
	    		// Loop index i tests bit i+2; for example, pind = 0b00000100 makes D2 HIGH and D3
	    		// to D7 LOW.
	    		for (byte i = 0 ; i<=5; i++){
	    			PIOChannel IOChannel = PortD.get(i);
	    			if ((pind & 1<<(i+2)) != 0){
	    				IOChannel.channel_status = "HIGH";
	    			} else {
	    				IOChannel.channel_status = "LOW";
	    			}
	    			IOChannel.channel_name = "D"+(i+2);
	    		}
	    		PollAUXPort();
	    		return true;
	    		
		   } catch (Exception e) {
	    		return false;
		   }
		}

	    @Override
	     protected void onPostExecute(Boolean result) {
			 try{
				 if (dataListener!=null){
					 dataListener.onData(result);
				 }
				 // Clearing the listener means each registered listener is called once, for the
				 // next finished task only.
				 dataListener = null;
	    	} catch ( Exception e ) {	    		
			}
			device_busy = false;
		}	 
	}
	
	public netpio_incr3(languages aSprache) {
		super(aSprache);	
		device_type_id=DeviceTypes.incr3;
	}
	
	@Override
	public int numChannelGroups() {
		// Positions 0 to 3 match GroupName and ChannelGroup; other positions go to the base class.
		return 4;
	}	
	
	@Override
	public String GroupName(int GroupPosition){
		if (GroupPosition==0){
			return "COUNTER 1";
		} else if (GroupPosition==1){
			return "COUNTER 2";
		} else if (GroupPosition==2){
			return "COUNTER 3";
		} else if (GroupPosition==3){
			return "PORT D";
		}
		return super.GroupName(GroupPosition);
	}

	@Override
	public ArrayList<PIOChannel> ChannelGroup(int groupIndex){
		if (groupIndex==0){
			return Counter1;
		} else if (groupIndex==1){
			return Counter2;
		} else if (groupIndex==2){
			return Counter3;
		} else if (groupIndex==3){
			return PortD;
		}
		return super.ChannelGroup(groupIndex);
	}

	@Override
	public void getChannelList(){
		super.getChannelList();
		

		 PIOChannel aChannel;
		 ArrayList<PIOChannel> aCounter = null;
		 
		 // Each counter list receives four channels in fixed order: 0 COUNT, 1 RESET, 2 Z-COUNT, 3
		 // RESET Z. GetDataTask and channelAction look them up by these indexes.
		 for (byte c = 1; c <=3 ; c++){

			 if (c==1){
				 aCounter = Counter1;
			 }
			 if (c==2){
				 aCounter = Counter2;
			 }
			 if (c==3) {
				 aCounter = Counter3;
			 }
			 
		 	 // The twelve counter channels all use number 0, unlike the port D channels below.
		 	 aChannel = new PIOChannel(this,0);
			 device_channels.add(aChannel);
			 aCounter.add(aChannel);
			 aChannel.channel_name     = "COUNT "+c;
			 aChannel.channel_user_name = aChannel.channel_name;

			 aChannel = new PIOChannel(this,0);
			 device_channels.add(aChannel);
			 aCounter.add(aChannel);
			 aChannel.channel_name     = "RESET COUNTER "+c;
			 aChannel.channel_user_name = "RESET "+c;
			 aChannel.channel_can_toggle = true;
			 aChannel.must_confirm_action = true; 
			 
			 aChannel = new PIOChannel(this,0);
			 device_channels.add(aChannel);
			 aCounter.add(aChannel);
			 aChannel.channel_name     = "Z-COUNT "+c;
			 aChannel.channel_user_name = aChannel.channel_name;

			 aChannel = new PIOChannel(this,0);
			 device_channels.add(aChannel);
			 aCounter.add(aChannel);
			 aChannel.channel_name     = "RESET Z-COUNTER "+c;
			 aChannel.channel_user_name = "RESET Z"+c;
			 aChannel.channel_can_toggle = true;
			 aChannel.must_confirm_action = true; 
		 }
		 for (byte i = 0 ; i<=5; i++){
			 // Port D channels are numbered 12 to 17, for pins D2 to D7.
			 aChannel = new PIOChannel(this,12+i);
			 device_channels.add(aChannel);
			 PortD.add(aChannel);
			 aChannel.channel_name = "D"+(i+2);
			 aChannel.channel_user_name = aChannel.channel_name;
		 }
	}
	
	@Override
    public Boolean DataRequest() {
    try {
    	UDP.setSoTimeout(2000);
    	GetDataTask task = new GetDataTask();
       	// "Xxxxx" requests the readings without a reset.
       	task.execute("Xxxxx");
		} catch (SocketException e) {
			return false;
		}
	    return true;
	}
	
	@Override
	public String ChannelStatus(byte ChannelNo){
		return DataString;
	}	

	@Override
	public String ChannelName(byte ChannelNo){
		return super.ChannelName(ChannelNo);
	}	
	
	@Override
	 public void channelAction(PIOChannel aChannel) {
		super.channelAction(aChannel);
		
		// The command letters A, B and C reset counters 1 to 3, and D, E and F reset Z-counters 1
		// to 3. Each reset still reads the 21-byte reply, so all channels are refreshed as well.
		if (aChannel == Counter1.get(1)){
			GetDataTask task = new GetDataTask();
			task.execute("Axxxx");	    	   
		}		
		if (aChannel == Counter2.get(1)){
			GetDataTask task = new GetDataTask();
			task.execute("Bxxxx");	    	   
		}		
		if (aChannel == Counter3.get(1)){
			GetDataTask task = new GetDataTask();
			task.execute("Cxxxx");	    	   
		}	
		if (aChannel == Counter1.get(3)){
			GetDataTask task = new GetDataTask();
			task.execute("Dxxxx");	    	   
		}		
		if (aChannel == Counter2.get(3)){
			GetDataTask task = new GetDataTask();
			task.execute("Exxxx");	    	   
		}		
		if (aChannel == Counter3.get(3)){
			GetDataTask task = new GetDataTask();
			task.execute("Fxxxx");	    	   
		}		
	}

}
