/*
 * Holds the display state of one device channel: its names, status text, on/off labels, capability
 * flags, percent level and mode, plus a formatter that turns a raw mode parameter into readable
 * text. The constructor names the channel from an analog input number and localizes the labels
 * from the parent device's language. The list adapter reads the public fields to choose and fill a
 * row layout, and stores that row's status TextView back here.
 */
package de.brabefen.netpio;

import android.widget.TextView;

public class PIOChannel {
	public String channel_name = "new channel";
	public String channel_user_name = "new channel";
	public String channel_status = "";
	public netpio channel_Device;
	public Boolean channel_active = true;
	public Boolean channel_hide_disabled_actions = false;
	public String channel_high_string = "ON";
	public String channel_low_string = "OFF";
	public Boolean channel_physical_state = false;
	public Integer channel_last_error = -1;
	public String channel_last_error_string = "---";
	public Boolean must_confirm_action = false;
	public boolean channel_can_toggle = false;
	public boolean channel_can_level = false;
	public boolean channel_can_slide = false;
	public int channel_percent_level = 0;
	public TextView ChannelTV;
	public PWMIO18channelmodes PWMIO18channelmode = PWMIO18channelmodes.Pm_disabled;

	/**
	 * ParentDevice is dereferenced for its language, so it must not be null; AINNo 3 gives the
	 * names "AIN 3" and "ANALOG INPUT 3".
	 */
	public PIOChannel(netpio ParentDevice, Integer AINNo) {
		channel_name = "AIN " + AINNo;
		channel_user_name = "ANALOG INPUT " + AINNo;
		if (ParentDevice.Sprache==languages.DE)
			channel_user_name = "ANALOG-EINGANG " + AINNo;
		channel_Device = ParentDevice;
		if (ParentDevice.Sprache==languages.DE) {
			channel_high_string = "EIN";
			channel_low_string = "AUS";
		}
	}

	public String StatusString() {
		return channel_status;
	}
	
	// Formats a channel parameter for display according to the channel mode.
	String ParamToString(PWMIO18channelmodes aMode, Integer aParam) {
		String result = "";
		// aParam is unboxed in most branches, so a null parameter fails there; Pm_disabled and any
		// unlisted mode yield an empty string.
		switch(aMode) {
			case Pm_disabled:
				result = "";
				break;
			case Pm_adc_input:
			case Pm_pwm:
				// Integer division runs before the cast, so the percentage is truncated: 128 gives
				// 12800/255 = 50, shown as "50 %", and 255 gives "100 %".
				String s = String.format("%.0f", (double) (100*aParam/255));
				result = s+" %";
				break;
			case Pm_open_input:
			case Pm_pullup_input:
			case Pm_output:
				if (aParam != 0) {
					result = "HIGH";
				} else {
					result = "LOW";
				}
				break;
			case Pm_servo:
				result = "POS=" + aParam.toString();
				break;
			case Pm_blink100ms:
				// Steps of 0.2 s, so a parameter of 5 reads "T=1.0 s"; String.format uses the
				// default locale, so the decimal separator may be a comma.
				s = String.format("%.1f", 2.00/10*aParam);
				if (aParam==0) 
					result = "---";
				else	
					result = "T=" + s + " s";
				break;
			case Pm_blink1s:
				// Steps of 2 s, so a parameter of 3 reads "T=6.0 s".
				s = String.format("%.1f", 2.0*aParam);
				if (aParam==0) 
					result = "---";
				else	
					result = "T=" + s + " s";
				break;
			case Pm_pulse100ms:
				// Steps of 0.1 s, so a parameter of 15 reads "TH=1.5 s".
				s = String.format("%.1f", 1.00/10*aParam);
				if (aParam==0) 
					result = "---";
				else	
					result = "TH=" + s + " s";
				break;
			case Pm_pulse1s:
				s = String.format("%.1f", 1.0*aParam);
				if (aParam==0) 
					result = "---";
				else	
					result = "TH=" + s + " s";
				break;
			case Pm_pwmrampup:
			case Pm_pwmsweepup:
			case Pm_servorampup:
			case Pm_servosweepup:
			case Pm_pwmrampdown:
			case Pm_pwmsweepdown:
			case Pm_servorampdown:
			case Pm_servosweepdown:
			case Pm_pwmrampupdown:
			case Pm_pwmsweepupdown:
			case Pm_servorampupdown:
			case Pm_servosweepupdown:
				// One second is added to the parameter, so 0 still reads "D=1.0 s".
				s = String.format("%.1f", 1.0*aParam+1);
				result = "D=" + s + " s";
				break;
			default: result = "";
		}
		return result;
	}
	
}
