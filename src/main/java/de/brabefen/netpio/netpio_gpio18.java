/*
 * Drives a UDP I/O device with three 6-pin digital ports and six ADC inputs. GetDataTask sends
 * command 128 and parses the 24-byte reply into pin states, direction and output bytes, the ADC
 * mux byte and ADC percentages. It keeps the register bytes in fields that channelAction toggles
 * and that SetChannelTask writes back to the device. Both tasks wait on and set the shared
 * device_busy flag, which only their onPostExecute clears. getChannelList must run first, since
 * both tasks and channelAction index the four group lists by position 0..5.
 */
package de.brabefen.netpio;

import android.os.AsyncTask;

import java.net.DatagramPacket;
import java.net.SocketException;
import java.util.ArrayList;

public class netpio_gpio18 extends netpio {
	
	/**
	 * Each list holds six channels in pin order and is also returned by ChannelGroup as one
	 * display group.
	 */
	public ArrayList<PIOChannel> PortB = new ArrayList<PIOChannel>();
	public ArrayList<PIOChannel> PortC = new ArrayList<PIOChannel>();
	public ArrayList<PIOChannel> PortD = new ArrayList<PIOChannel>();
	public ArrayList<PIOChannel> ADC = new ArrayList<PIOChannel>();

	/**
	 * Each run is a full read: pin levels are rewritten and each digital channel's name and toggle
	 * permission are rebuilt from the direction bits.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Boolean> {
	
		@Override
		protected Boolean doInBackground(Void... arg0) {

			try {

				while (device_busy) {}
				device_busy = true;

				byte RequestLen = 7;
				byte ResponseLen = 24;
	
				byte[] cmd = new byte[RequestLen];
				// The command byte sits at index 0 of a 7-byte request, with the other six bytes
				// left at 0.
				cmd[0] = -128;						// Befehl 128
				sendRequest(cmd, ResponseLen, (byte) 0);		// RX Puffer anfordern, TX Puffer senden

				// Daten empfangen

				byte[] answer = new byte[ResponseLen];		// Empfangspuffer
				DatagramPacket pp = new DatagramPacket(answer, answer.length);		// Netpio-Puffer mit Verbindung knuepfen
				UDP.setSoTimeout(2000);							// 2 s TimeOut setzen
				UDP.receive(pp);								// Daten empfangen
				
				int bytesread = pp.getLength();
	
				// Daten verarbeiten
				
				if (bytesread == ResponseLen) {
	
				byte pinb = answer[0];
				byte pinc = answer[1];
				byte pind = answer[2];
		
				short[] ADCraw = new short[6];
				
				// Each ADC value passes the odd-index byte first and the even-index byte second,
				// e.g. bytes 4 and 3 for ADC0.
				ADCraw[0] = GetADCshort(answer[4], answer[3]);
				ADCraw[1] = GetADCshort(answer[6], answer[5]);
				ADCraw[2] = GetADCshort(answer[8], answer[7]);
				ADCraw[3] = GetADCshort(answer[10], answer[9]);
				ADCraw[4] = GetADCshort(answer[12], answer[11]);
				ADCraw[5] = GetADCshort(answer[14], answer[13]);
		
				// Stored in the shared fields so that a following channelAction toggles from the
				// device's current output state.
				ddrb = answer[15];
				ddrc = answer[16];
				ddrd = answer[17];
				
				outb = answer[18];
				outc = answer[19];
				outd = answer[20];
		
				admux = answer[21];					// ADC-Mux
		
				byte reserved_byte = answer[22];	// reserviert
				reserved_byte = answer[23];			// reserviert
		
				// Daten in Listenelemente kopieren
				
				PIOChannel IOChannel;
				
				// A set direction bit marks an output, which may be toggled; an input whose output
				// bit is set gets a "^" suffix, e.g. ddrb bit 2 clear and outb bit 2 set gives
				// "B2-INPUT^".
				for (byte i=0; i <= 5; ++i)
				{
					IOChannel = PortB.get(i);

					if ((pinb & (1 << i)) != 0) {
						IOChannel.channel_status = "HIGH";
					}
					else {
						IOChannel.channel_status = "LOW";						
					}
					if ((ddrb & (1 << i)) != 0) {
						IOChannel.channel_name = "B" + (i+0) + "-OUTPUT";		// Richtung Output
						IOChannel.channel_can_toggle = true;
					}
					else {
						IOChannel.channel_name = "B" + (i+0) + "-INPUT";		// Richtung Input		
						if ((outb & (1 << i)) != 0) {
							IOChannel.channel_name = IOChannel.channel_name + "^";		// Richtung Input, Pull-up		
						}
						IOChannel.channel_can_toggle = false;
					}
				}
	
				for (byte i=0; i <= 5; ++i)
				{
					IOChannel = PortC.get(i);

					if ((pinc & (1 << i)) != 0) {
						IOChannel.channel_status = "HIGH";
					}
					else {
						IOChannel.channel_status = "LOW";						
					}
					if ((ddrc & (1 << i)) != 0) {
						IOChannel.channel_name = "C" + (i+0) + "-OUTPUT";		// Richtung Output
						IOChannel.channel_can_toggle = true;
					}
					else {
						IOChannel.channel_name = "C" + (i+0) + "-INPUT";		// Richtung Input		
						if ((outc & (1 << i)) != 0) {
							IOChannel.channel_name = IOChannel.channel_name + "^";		// Richtung Input, Pull-up		
						}
						IOChannel.channel_can_toggle = false;
					}
				}
				
				for (byte i=0; i <= 5; ++i)
				{
					IOChannel = PortD.get(i);

					// Port D uses bits 2..7, so list index 0 is pin D2 and index 5 is D7.
					if ((pind & (1 << (i+2))) != 0) {
						IOChannel.channel_status = "HIGH";
					}
					else {
						IOChannel.channel_status = "LOW";						
					}
					if ((ddrd & (1 << (i+2))) != 0) {
						IOChannel.channel_name = "D" + (i+2) + "-OUTPUT";		// Richtung Output
						IOChannel.channel_can_toggle = true;

						}
					else {
						IOChannel.channel_name = "D" + (i+2) + "-INPUT";		// Richtung Input		
						if ((outd & (1 << (i+2))) != 0) {
							IOChannel.channel_name = IOChannel.channel_name + "^";		// Richtung Input, Pull-up		
						}
						IOChannel.channel_can_toggle = false;
					}
				}
				
				PIOChannel ADCChannel;
				
				for (byte i=0; i <= 5; ++i)
				{
					ADCChannel = ADC.get(i);
					// Integer arithmetic, e.g. a raw 1023 gives 100 and "100.0 %", a raw 300 gives
					// 29.
					ADCChannel.channel_status = Double.toString(100*ADCraw[i]/1023) + " %";
					ADCChannel.channel_percent_level = 100*ADCraw[i]/1023;
				}
			}
			else return false; 
				
			// Only reached after a complete 24-byte reply; a shorter one returns false first.
			PollAUXPort();				// AUX-Daten empfangen
			
		} catch (Exception e) {
			return false;
		}
			
			return true;
		}
			
			/**
			 * Reports the result once, then drops the listener; device_busy is cleared even when
			 * the listener throws.
			 */
			@Override
			protected void onPostExecute(Boolean result) {
					try {
					if (dataListener != null) dataListener.onData(result);				
					dataListener = null;				
				} catch (Exception e) {
					
				}
				
				device_busy = false;
		}
	}
	
	/**
	 * Writes the stored direction and output bytes to the device; the 15-byte reply is only
	 * checked for its length, not parsed.
	 */
	private class SetChannelTask extends AsyncTask<Void, Void, Boolean> {
	
	@Override
	protected Boolean doInBackground(Void... arg0) {
			
			try {

				while (device_busy) {}
				device_busy = true;

		        byte RequestLen = 7;
				byte ResponseLen = 15;
		
				byte[] cmd = new byte[RequestLen];
				
				// Only the two lowest ADMUX bits are sent, e.g. admux 0x43 gives VrefSel 3.
				byte VrefSel = 0;
				VrefSel |= (admux & 2);
				VrefSel |= (admux & 1);
				
				cmd[0] = VrefSel;
				cmd[1] = ddrb;
				cmd[2] = ddrc;
				cmd[3] = ddrd;
				
				cmd[4] = outb;
				cmd[5] = outc;
				cmd[6] = outd;
				
				// An early false still reaches onPostExecute, so device_busy is released on this
				// path too.
				if (!sendRequest(cmd, ResponseLen, (byte) 0)) return false;		// RX Puffer anfordern, TX Puffer senden
				
				// Daten empfangen

				byte[] answer = new byte[ResponseLen];		// Empfangspuffer
				DatagramPacket pp = new DatagramPacket(answer, answer.length);		// Netpio-Puffer mit Verbindung knuepfen
				UDP.setSoTimeout(2000);							// 2 s TimeOut setzen
				UDP.receive(pp);								// Daten empfangen
				
				int bytesread = pp.getLength();
	
				// Daten verarbeiten
				
				if (bytesread != ResponseLen) return false;
				
			} catch (Exception e) {
				return false;
			}
			
			return true;
		}
			
			@Override
			protected void onPostExecute(Boolean result) {
				try {
					if (dataListener != null) dataListener.onData(result);				
					dataListener = null;				
				} catch (Exception e) {
					
				}
			
			device_busy = false;
		}
	}

	public String DataString;  						 	// Antwort bei ChannelStatus()
	/**
	 * Mirror of the device registers: filled by GetDataTask, changed by channelAction, sent by
	 * SetChannelTask. Before the first successful read they are 0, so a write would send all-zero
	 * directions and outputs.
	 */
	byte ddrb;											// Merker DDRB
	byte ddrc;											// Merker DDRC
	byte ddrd;											// Merker DDRD
	byte outb;											// Merker PORTB
	byte outc;											// Merker PORTC
	byte outd;											// Merker PORTD
	byte admux;											// Merker ADMUX

	public netpio_gpio18(languages aSprache)
	{
		super(aSprache);
		device_type_id = DeviceTypes.gpio18;
	}

    /**
     * Returns true once the read task has started; the data arrives later through dataListener.
     */
    @Override
    public Boolean DataRequest() {		

		try {
	        UDP.setSoTimeout(2000);				// warten max 2 Sekunden auf Antwort
	        
	        GetDataTask task = new GetDataTask();
	        task.execute();

		} catch (SocketException e) {
			return false;
		}
		
		return true;
    }
	
	/**
	 * Must agree with GroupName and ChannelGroup, which handle indices 0..3 and pass any other
	 * index to the superclass.
	 */
	@Override
	public int numChannelGroups()			// Anzahl Kanalgruppen
	{
		return 4;
	}
	
	@Override
	public String GroupName(int GroupPosition)		// Name der Kanalgruppe anzeigen
	{
		if (GroupPosition == 0) return "PORT B";
		if (GroupPosition == 1) return "PORT C";
		if (GroupPosition == 2) return "PORT D";
		if (GroupPosition == 3) return "ADC";
		
		return super.GroupName(GroupPosition);
	}
	
	@Override
	public ArrayList<PIOChannel> ChannelGroup(int groupIndex)		// Liste der Kanalgruppe anzeigen
	{
	    if (groupIndex == 0) return PortB;
	    if (groupIndex == 1) return PortC;
	    if (groupIndex == 2) return PortD;
	    if (groupIndex == 3) return ADC;
	    
		return super.ChannelGroup(groupIndex);
	}
	
	/**
	 * Ignores ChannelNo; the per-pin readings live in each channel's channel_status.
	 */
	@Override
	public String ChannelStatus(byte ChannelNo)
	{
		return DataString;
	}

	@Override
	public String ChannelName(byte ChannelNo)
	{
		return super.ChannelName(ChannelNo);
	}

   	/**
   	 * Channel numbers run 0..5 for port B, 6..11 for port C, 12..17 for port D (pins D2..D7) and
   	 * 18..23 for ADC0..ADC5, and each channel is added both to device_channels and to its group
   	 * list.
   	 */
   	@Override
	public void getChannelList()
	{
		super.getChannelList();
	
		// ------------------------------------------------------------------------------------
		// PortB
		// ------------------------------------------------------------------------------------

		for (byte i=0; i <= 5; ++i)
		{
			PIOChannel aChannel = new PIOChannel(this, (int) i);		// Portpin
			device_channels.add(aChannel);
			PortB.add(aChannel);
			aChannel.channel_name = "B" + i;
			aChannel.channel_user_name = "B" + (i);
		}
		
		for (byte i=0; i <= 5; ++i)
		{
			PIOChannel aChannel = new PIOChannel(this, 6+i);		// Portpin
			device_channels.add(aChannel);
			PortC.add(aChannel);
			aChannel.channel_name = "C" + i;
			aChannel.channel_user_name = "C" + (i);
		}

		for (byte i=0; i <= 5; ++i)
		{
			PIOChannel aChannel = new PIOChannel(this, 12+i);		// Portpin
			device_channels.add(aChannel);
			PortD.add(aChannel);
			aChannel.channel_name = "D" + (i+2);
			aChannel.channel_user_name = "D" + (i+2);
		}
		
		// ------------------------------------------------------------------------------------
		// ADC-Ports
		// ------------------------------------------------------------------------------------
	
		for (byte i=0; i<=5; ++i)
		{
			PIOChannel aChannel = new PIOChannel(this, 18+i);		// ADC-Port
			device_channels.add(aChannel);
			ADC.add(aChannel);
			aChannel.channel_name = "ADC" + i + " [% * VREF]";
			aChannel.channel_user_name = "ADC" + i + " (C" + i + ")";
			// Only ADC channels carry a level, which GetDataTask fills through
			// channel_percent_level.
			aChannel.channel_can_level = true;
		}
	}

	/**
	 * Compares aChannel by reference against each port list and flips its output bit only when the
	 * stored direction bit marks an output, e.g. PortD index 3 with ddrd bit 5 set gives outd ^=
	 * 0x20. An input or ADC channel changes nothing.
	 */
	@Override
    public void channelAction(PIOChannel aChannel)		// Schalte Output-Kanal
    {
    	super.channelAction(aChannel);
    	
    	for (int i=0; i <= 5; ++i)
    	{
	        if (aChannel == PortB.get(i) && (ddrb & (1 << i)) != 0) {			// Leitung B0..B5, Output
	        	outb ^= (1 << i);												// Ausgang als Toggle-Wert
	        }
	        
	        if (aChannel == PortC.get(i) && (ddrc & (1 << i)) != 0) {			// Leitung C0..C5, Output
	        	outc ^= (1 << i);												// Ausgang als Toggle-Wert
	        }
	        
	        if (aChannel == PortD.get(i) && (ddrd & (1 << (i+2))) != 0) {		// Leitung D2..D7, Output
	        	outd ^= (1 << (i+2));											// Ausgang als Toggle-Wert
	        }
    	}

    	// Started on every call, even when no bit changed, so the device always receives the
    	// current register mirror.
    	SetChannelTask task = new SetChannelTask();
        task.execute();


       }

}
