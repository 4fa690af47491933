package de.brabefen.netpio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void frequencyRoundsByRangeAndGateTime() {
        netpio_freq f = new netpio_freq(languages.DE);
        assertEquals(1235.0, f.FrequenzRunden(1234.5678, 255), 1e-9);      // 4 digits
        assertEquals(1200.0, f.FrequenzRunden(1234.5678, 3), 1e-9);        // 2 digits
        assertEquals(1230.0, f.FrequenzRunden(1234.5678, 63), 1e-9);       // 3 digits
        assertEquals(120.0, f.FrequenzRunden(123.4567, 3), 1e-9);          // 100 Hz range, short gate
        assertEquals(1.235, f.FrequenzRunden(1.23456789, 255), 1e-12);     // 1 Hz range
        assertEquals(1234567.0, f.FrequenzRunden(1234567.4, 255), 1e-9);   // 7 digits
        assertEquals(1234.5678, f.FrequenzRunden(1234.5678, 0), 1e-9);     // counter: unrounded
        assertEquals(1234.568, f.FrequenzRunden(1234.5678, 100), 1e-9);    // unlisted gate keeps 7
    }

    @Test
    public void significantDigitRounding() {
        netpio_freq f = new netpio_freq(languages.DE);
        assertEquals(12300.0, f.AufStellenRunden(12345.678, 3), 1e-9);
        assertEquals(-1200.0, f.AufStellenRunden(-1234.5678, 2), 1e-9);
        assertEquals(10.0, f.AufStellenRunden(9.96, 2), 1e-9);
        assertEquals(0.0, f.AufStellenRunden(0.0, 3), 0.0);
        assertEquals(1234.5678, f.AufStellenRunden(1234.5678, 0), 0.0);
        assertEquals(1234.5678, f.AufStellenRunden(1234.5678, 12), 0.0);
    }

    @Test
    public void paramToStringPerModeFamily() {
        PIOChannel c = new PIOChannel(new netpio(languages.UK), 0);
        assertEquals("50 %", c.ParamToString(PWMIO18channelmodes.Pm_pwm, 128));
        assertEquals("100 %", c.ParamToString(PWMIO18channelmodes.Pm_adc_input, 255));
        assertEquals("HIGH", c.ParamToString(PWMIO18channelmodes.Pm_pullup_input, 7));
        assertEquals("LOW", c.ParamToString(PWMIO18channelmodes.Pm_output, 0));
        assertEquals("POS=90", c.ParamToString(PWMIO18channelmodes.Pm_servo, 90));
        assertEquals("T=1.0 s", c.ParamToString(PWMIO18channelmodes.Pm_blink100ms, 5));
        assertEquals("T=6.0 s", c.ParamToString(PWMIO18channelmodes.Pm_blink1s, 3));
        assertEquals("TH=1.5 s", c.ParamToString(PWMIO18channelmodes.Pm_pulse100ms, 15));
        assertEquals("TH=2.0 s", c.ParamToString(PWMIO18channelmodes.Pm_pulse1s, 2));
        assertEquals("---", c.ParamToString(PWMIO18channelmodes.Pm_blink1s, 0));
        assertEquals("---", c.ParamToString(PWMIO18channelmodes.Pm_pulse100ms, 0));
        assertEquals("D=1.0 s", c.ParamToString(PWMIO18channelmodes.Pm_servosweepupdown, 0));
        assertEquals("D=5.0 s", c.ParamToString(PWMIO18channelmodes.Pm_pwmrampup, 4));
        assertEquals("", c.ParamToString(PWMIO18channelmodes.Pm_disabled, 9));
    }

    @Test
    public void byteHelpersReadSignedBytes() {
        netpio n = new netpio(languages.UK);
        assertEquals(37155, n.GetWordInt((byte) 0x23, (byte) 0x91));
        assertEquals(65535, n.GetWordInt((byte) -1, (byte) -1));
        assertEquals(-1, n.GetADCshort((byte) -1, (byte) -1));
        assertEquals(1023, n.GetADCshort((byte) 0xFF, (byte) 0x03));
        assertEquals(4294967280L, n.GetTimeLong((byte) 0xF0, (byte) -1, (byte) -1, (byte) -1));
        assertEquals(70000L, n.GetTimeLong((byte) 0x70, (byte) 0x11, (byte) 0x01, (byte) 0));
    }

    @Test
    public void temp12UnitCodesBecomeCharacters() {
        netpio_temp12 t = new netpio_temp12(languages.DE);
        assertEquals("\u00b5\u00b0\u00b0FK\u20ac", t.unreplacechars("\u0001\u0002\u0003\u0004\u0005\u0006"));
        assertEquals(" 21.5\u00b0", t.unreplacechars(" 21.5\u0003"));
    }
}
