/*
 * Polls a frequency-measuring device over UDP and turns its 33-byte reply into a frequency, a
 * counter value and six ADC percentages. DataRequest starts GetDataTask, which waits for the
 * shared device_busy flag, sends command 129 and reads the reply. It then writes text into the
 * channels that getChannelList created, at fixed positions. onPostExecute reports the result to
 * the one-shot dataListener and clears device_busy. FrequenzRunden and AufStellenRunden round the
 * frequency to a number of significant digits chosen by value range and gate time.
 */
package de.brabefen.netpio;

import android.os.AsyncTask;

import java.net.DatagramPacket;
import java.net.SocketException;
import java.text.DecimalFormat;

public class netpio_freq extends netpio {
	
	/**
	 * Returned unchanged by ChannelStatus for every channel number; nothing in this class assigns
	 * it.
	 */
	public String DataString;  						 						// Antwort bei ChannelStatus()
	
	public netpio_freq(languages aSprache)
	{
		super(aSprache);
		device_type_id = DeviceTypes.freq;		
	}

    /**
     * Returns true as soon as the background task has been started, so the measurement itself
     * arrives later through dataListener; false comes only from a SocketException while setting
     * the timeout.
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
     * Runs the whole request/receive/parse cycle off the UI thread; each DataRequest creates a new
     * instance because an AsyncTask can be executed only once.
     */
    private class GetDataTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... params)
		{

			try {

				// Spins until any other task using the same socket has finished; the flag is
				// cleared only in onPostExecute, so a task that never completes would block every
				// later one.
				while (device_busy) {}
				device_busy = true;

				byte[] cmd = new byte[10];
				// The command byte goes in the last of ten bytes; -127 as a signed byte has the
				// bit pattern of 129.
				cmd[9] = -127;						// Befehl 129
							
				sendRequest(cmd, (byte) 33, (byte) 0);		// RX Puffer anfordern, TX Puffer senden

				// Daten empfangen

				byte[] answer = new byte[33];		// Empfangspuffer
				DatagramPacket pp = new DatagramPacket(answer, answer.length);		// Netpio-Puffer mit Verbindung knuepfen
				UDP.setSoTimeout(2000);							// 2 s TimeOut setzen
				UDP.receive(pp);								// Daten empfangen
				
				int bytesread = pp.getLength();
	
				// Daten verarbeiten
				
				if (bytesread == 33)
				{
				
					// Reply layout: bytes 0..15 hold four 32-bit values, 16..18 three pin bytes,
					// 19 the gate time, 20..31 six ADC byte pairs and 32 a reserved byte.
					long Flanke0 = GetTimeLong(answer[0],answer[1],answer[2],answer[3]);
					long Flanke1 = GetTimeLong(answer[4],answer[5],answer[6],answer[7]);
					long Rampe 	 = GetTimeLong(answer[8],answer[9],answer[10],answer[11]);
					long FreqCount = GetTimeLong(answer[12],answer[13],answer[14],answer[15]);
					
					byte pinb 	= answer[16];
					byte pinc 	= answer[17];
					byte pind 	= answer[18];
					// The gate time is a single byte, so it ranges 0..255, matching the case
					// labels in FrequenzRunden.
					Short GateTime	= GetADCshort(answer[19],(byte)0);
					short[] ADC	= new short[6];
					
					ADC[0]		= GetADCshort(answer[20],answer[21]);
					ADC[1]		= GetADCshort(answer[22],answer[23]);
					ADC[2]		= GetADCshort(answer[24],answer[25]);
					ADC[3]		= GetADCshort(answer[26],answer[27]);
					ADC[4]		= GetADCshort(answer[28],answer[29]);
					ADC[5]		= GetADCshort(answer[30],answer[31]);
					
					byte reserved_byte = answer[32];	// reserviert
		
					// Daten in Listenelemente kopieren
					
					PIOChannel FreqChannel = device_channels.get(0);		// Frequenzsensor			
					// Positions 0, 1 and 2..7 must match the order in which getChannelList adds
					// the channels.
					PIOChannel CountChannel = device_channels.get(1);		// Counter

					PIOChannel ADCChannel = device_channels.get(2);		// ADC-Port 0..5	

					// A gate time of 0 selects counter mode: the raw count is shown on the counter
					// channel and no gate-based frequency is computed.
					boolean BisteCounter = (GateTime.shortValue() == 0);
					
					// ------------------------------------------------------------------------------------
					// Frequenzfunktion
					// ------------------------------------------------------------------------------------
					
					double Freq = 0.0;

					if (!BisteCounter)
					{
						// Gate time is in hundredths of a second, e.g. FreqCount 2550 with
						// GateTime 255 gives 2550 / 2.55 = 1000 Hz.
						Freq = FreqCount / (GateTime.doubleValue() / 100.0);
					}
					
					// Both time values scale the same way: a difference of 72000 ticks gives 72000
					// / 18432000 * 256 = 1.0.
					Double TEllapsed = (Rampe - Flanke1) / 18432000.0 * 256.0;

					// Falls kleiner 0.1 Hz 

					Double T = (Flanke1 - Flanke0) / 18432000.0 * 256.0;
					
					// A positive edge-to-edge period overrides the gate-time result, e.g. Flanke1
					// - Flanke0 = 36000 gives T = 0.5 and Freq = 2 Hz; a measurement that has
					// waited more than ten periods since the last edge is forced to 0.
					if (T > 0)
					{
						Freq = 1 / T;
					}

					// Offensichtlichen Messfehler bereinigen = 0 Hz senden
					
					if (TEllapsed > (10*T)) Freq = 0;

					// sinnvolle Rundung der Messwerte wg. begrenzter Messgenauigkeit
				
					else Freq = FrequenzRunden(Freq, GateTime.shortValue());

					// Always three decimals, e.g. a rounded 1235.0 is shown as "1235.000".
					DecimalFormat df = new DecimalFormat("#0.000");
					FreqChannel.channel_status = df.format(Freq); 
					
					// Outside counter mode the counter channel is reset to "0" so it never shows a
					// stale count.
					if (BisteCounter)
					{
						CountChannel.channel_status = Long.toString(FreqCount);
					}
					else
					{
						CountChannel.channel_status = Long.toString(0);
					}
					
					// ------------------------------------------------------------------------------------
					// Analogwerte
					// ------------------------------------------------------------------------------------
					
					for (byte i=0; i <= 5; ++i)
					{
						ADCChannel = device_channels.get(2+i);
						// The percentage is computed in integer arithmetic before conversion, e.g.
						// a raw 512 gives 51200 / 1023 = 50 and the text "50.0 %".
						ADCChannel.channel_status = Double.toString(100*ADC[i]/1023) + " %";						
					}
				} else return false;
				// Reached only after a full 33-byte frame; a short reply returns false without
				// polling the AUX data.
				PollAUXPort();				// AUX-Daten empfangen

		} catch (Exception e) {
				// Timeouts from receive and any parse error end up here and are reported as false
				// to the listener.
				return false;
			}
			
			return true;
		}
			
		/**
		 * Runs on the UI thread after doInBackground; the listener is called once and then
		 * dropped, and device_busy is cleared even if the listener throws.
		 */
		@Override
		protected void onPostExecute(Boolean result)
		{
			try {
				if (dataListener != null) dataListener.onData(result);				
				dataListener = null;				
			} catch (Exception e) {
				
			}
			device_busy = false;
		}

	}

    /**
     * Ignores ChannelNo; the per-channel readings live in each PIOChannel's channel_status
     * instead.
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
   	 * Channel numbers are 0 for frequency, 1 for the counter and 2..7 for ADC0..ADC5, the same
   	 * positions GetDataTask reads back.
   	 */
   	@Override
	public void getChannelList()
	{
		super.getChannelList();
	
		// ------------------------------------------------------------------------------------
		// Frequenzsensor
		// ------------------------------------------------------------------------------------

		PIOChannel aChannel = new PIOChannel(this, 0);
		device_channels.add(aChannel);
		aChannel.channel_name = "FREQ";
		aChannel.channel_user_name = "F";
		
		// ------------------------------------------------------------------------------------
		// Counter
		// ------------------------------------------------------------------------------------

		aChannel = new PIOChannel(this, 1);
		device_channels.add(aChannel);
		aChannel.channel_name = "COUNTER";
		aChannel.channel_user_name = "CNT";
		
		// ------------------------------------------------------------------------------------
		// ADC-Ports
		// ------------------------------------------------------------------------------------
	
		for (byte i=0; i<=5; ++i)
		{
			aChannel = new PIOChannel(this, 2+i);		// ADC-Port
			device_channels.add(aChannel);
			aChannel.channel_name = "ADC" + i + " [% * VREF]";
			aChannel.channel_user_name = "ADC " + i;
		}
	}

	/**
	 * Later thresholds overwrite earlier ones, so the highest range reached decides the digit
	 * count. Stellen starts at 7 and stays so below 0.1 Hz or for gate times not listed; gate time
	 * 0 sets -1, which skips rounding. Example: 1234.567 Hz with gate 255 passes the 1000
	 * threshold, gets 4 digits and becomes 1235.
	 */
	public double FrequenzRunden(double aFreq, int aTorzeit)
	{
		double result = aFreq;
		int Stellen = 7;

		if (aFreq >= 0.1)
		{
			switch (aTorzeit)
			{
				case 0   : Stellen = -1; break;			// Counter
				case 3   : Stellen = 5; break;
				case 7   : Stellen = 5; break;
				case 15  : Stellen = 5; break;
				case 31  : Stellen = 5; break;
				case 63  : Stellen = 5; break;
				case 127 : Stellen = 5; break;
				case 255 : Stellen = 5; break;
				default	 : break;
			}
		}
	
		if (aFreq >= 1)
		{
			switch (aTorzeit)
			{
				case 0   : Stellen = -1; break;			// Counter
				case 3   : Stellen = 4; break;
				case 7   : Stellen = 4; break;
				case 15  : Stellen = 4; break;
				case 31  : Stellen = 4; break;
				case 63  : Stellen = 4; break;
				case 127 : Stellen = 4; break;
				case 255 : Stellen = 4; break;
				default	 : break;
			}
		}
	
		if (aFreq >= 10)
		{
			switch (aTorzeit)
			{
				case 0   : Stellen = -1; break;			// Counter
				case 3   : Stellen = 3; break;
				case 7   : Stellen = 3; break;
				case 15  : Stellen = 3; break;
				case 31  : Stellen = 3; break;
				case 63  : Stellen = 3; break;
				case 127 : Stellen = 3; break;
				case 255 : Stellen = 3; break;
				default	 : break;
			}
		}
	
		if (aFreq >= 100)
		{
			switch (aTorzeit)
			{
				case 0   : Stellen = -1; break;			// Counter
				case 3   : Stellen = 2; break;
				case 7   : Stellen = 2; break;
				case 15  : Stellen = 2; break;
				case 31  : Stellen = 2; break;
				case 63  : Stellen = 3; break;
				case 127 : Stellen = 3; break;
				case 255 : Stellen = 3; break;
				default	 : break;
			}
		}
	
		if (aFreq >= 1000)
		{
			switch (aTorzeit)
			{
				case 0   : Stellen = -1; break;			// Counter
				case 3   : Stellen = 2; break;
				case 7   : Stellen = 2; break;
				case 15  : Stellen = 2; break;
				case 31  : Stellen = 2; break;
				case 63  : Stellen = 3; break;
				case 127 : Stellen = 3; break;
				case 255 : Stellen = 4; break;
				default	 : break;
			}
		}
	
		if (aFreq >= 10000)
		{
			switch (aTorzeit)
			{
				case 0   : Stellen = -1; break;			// Counter
				case 3   : Stellen = 3; break;
				case 7   : Stellen = 3; break;
				case 15  : Stellen = 3; break;
				case 31  : Stellen = 4; break;
				case 63  : Stellen = 4; break;
				case 127 : Stellen = 4; break;
				case 255 : Stellen = 5; break;
				default	 : break;
			}
		}
	
		if (aFreq >= 100000)
		{
			switch (aTorzeit)
			{
				case 0   : Stellen = -1; break;			// Counter
				case 3   : Stellen = 3; break;
				case 7   : Stellen = 3; break;
				case 15  : Stellen = 4; break;
				case 31  : Stellen = 4; break;
				case 63  : Stellen = 5; break;
				case 127 : Stellen = 5; break;
				case 255 : Stellen = 6; break;
				default	 : break;
			}
		}
	
		if (aFreq >= 1000000 )
		{
			switch (aTorzeit)
			{
				case 0   : Stellen = -1; break;			// Counter
				case 3   : Stellen = 3; break;
				case 7   : Stellen = 3; break;
				case 15  : Stellen = 4; break;
				case 31  : Stellen = 4; break;
				case 63  : Stellen = 4; break;
				case 127 : Stellen = 5; break;
				case 255 : Stellen = 7; break;
				default	 : break;
			}
		}
		
		// Only a positive digit count rounds; the counter case (-1) returns the input unchanged.
		if (Stellen > 0) result = AufStellenRunden(aFreq, Stellen);
		
		return result;
	}
	
	/**
	 * Rounds to Stellen significant digits by scaling the value into the range 1 to below 10,
	 * rounding there and scaling back. Zero, and digit counts outside 1..11, are returned
	 * unchanged; the zero check also keeps the scaling loops from running forever.
	 */
	public double AufStellenRunden(double aWert, int Stellen)
	{
		double result = aWert;
		
		if (Stellen > 0 && Stellen < 12 && aWert != 0)
		{
			// Erst in den Bereich von 0.1 ... 1 bringen!
		
			double Dekade = 1;
		
			// The first loop always multiplies at least once and stops at magnitude 1 or more; the
			// second always divides at least once and stops below 10, leaving one digit before the
			// decimal point.
			do
			{
				Dekade = Dekade * 10;
				aWert = aWert * 10;
			}
			while (Math.abs(aWert) < 1);
		
			// Trace for 1234.567 with 4 digits: after the loops aWert is 1.234567 and Dekade
			// 0.001; rounding gives 1.235 and 1.235 / 0.001 = 1235.
			do
			{
				Dekade = Dekade / 10;
				aWert = aWert / 10;
			}
			while (Math.abs(aWert) >= 10);
		
			// Nun wird mathematisch gerundet 
		
			aWert = Math.round(aWert * Math.pow(10.0, (Stellen-1) )) / Math.pow(10.0, (Stellen-1) );
		
			// und in den ursprünglichen Bereich zurückgebracht!
		
			result = aWert/Dekade;					
		}
		
		return result;
	}

}
