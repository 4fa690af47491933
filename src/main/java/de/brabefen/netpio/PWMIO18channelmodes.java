/*
 * Lists the modes a channel can take; the trailing comments number them 0 to 22 in declaration
 * order, which matches each constant's ordinal(). ParamToString switches on these constants to
 * decide how a raw parameter is shown, and a new PIOChannel starts in Pm_disabled.
 */
package de.brabefen.netpio;

enum PWMIO18channelmodes {
		Pm_disabled,						/*	0	disabled							*/
		Pm_adc_input,						/*	1	analog input						*/
		Pm_open_input,						/*	2	open input							*/
		Pm_pullup_input,					/*	3	pull-up input						*/
		Pm_output,							/*	4	output								*/
		Pm_pwm,								/*	5	0-100 %								*/
		Pm_servo,							/*	6	servo position						*/
		Pm_blink100ms,						/*	7									*/
		Pm_blink1s,							/*	8									*/
		Pm_pulse100ms,						/*	9									*/
		Pm_pulse1s,							/* 10									*/
		Pm_pwmrampup,						/* 11									*/
		Pm_pwmsweepup,						/* 12									*/
		Pm_servorampup,						/* 13									*/
		Pm_servosweepup,					/* 14									*/
		Pm_pwmrampdown,						/* 15									*/
		Pm_pwmsweepdown,					/* 16									*/
		Pm_servorampdown,					/* 17									*/
		Pm_servosweepdown,					/* 18									*/
		Pm_pwmrampupdown,					/* 19									*/
		Pm_pwmsweepupdown,					/* 20									*/
		Pm_servorampupdown,					/* 21									*/
		Pm_servosweepupdown,				/* 22									*/
	}
