/*
 * Device kinds matched in MainActivity to choose which netpio subclass to create.
 */
package de.brabefen.netpio;

public enum DeviceTypes
{
	clear,
	temp12,
	gpio18,
	freq,
	incr3,
	pwmio18,
	reserved,
	unknown
}
