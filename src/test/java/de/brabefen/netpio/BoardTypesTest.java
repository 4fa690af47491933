package de.brabefen.netpio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import board.NetpioBoard;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BoardTypesTest {
    private NetpioBoard board;

    private MainActivity launch(String type) throws Exception {
        board = new NetpioBoard(type, 0, "Board " + type);
        board.start();
        return Host.launch("127.0.0.1", board.port());
    }

    @After
    public void closeBoard() {
        if (board != null)
            board.close();
    }

    private static void assertShows(MainActivity app, String... rows) {
        String screen = Host.screen(app);
        for (String row : rows)
            assertTrue(row + " in\n" + screen, screen.contains(row));
    }

    @Test
    public void clearBoardIsPolledByPlainDataTask() throws Exception {
        MainActivity app = launch("clear");
        assertShows(app, "title: netPIO /CLEAR\n", "caption: Board clear\nSTATUS\nAUX\n  AUX-C0 | HIGH |",
                "EXTRA\n  TEST LED | [LOW] |");
        assertTrue(board.received.contains("TXDATA\0\0\0\0\0\u0015\0"));
    }

    @Test
    public void temp12ShowsActiveReadingsWithUnits() throws Exception {
        MainActivity app = launch("temp12");
        assertShows(app, "title: netPIO /TEMP12\n", "STATUS\n  Kessel | 65.2\u00b0 | B0\n",
                "Abs | 293.1K | B4", "Fahr | 98.6F | B5", "Puffer | 0.25\u20ac | C2", "Solar | 12.5\u00b5 | C3",
                "Keller | 12.0\u00b0 | B3", "Vorl - Rueck | 6.5\u00b0 | C0-C1", "Ost - West | 0.0\u00b0 | C4-C5");
        String screen = Host.screen(app);
        assertFalse(screen, screen.contains("| C4\n") || screen.contains("| C0-C2\n") || screen.contains("--"));
    }

    @Test
    public void gpio18ShowsPinsAndTogglesOutputs() throws Exception {
        MainActivity app = launch("gpio18");
        assertShows(app, "B0 | [HIGH] | B0-OUTPUT", "B1 | [LOW] | B1-OUTPUT", "B4 | HIGH | B4-INPUT",
                "C1 | HIGH | C1-INPUT^", "C3 | LOW | C3-INPUT", "D4 | [HIGH] | D4-OUTPUT", "D2 | HIGH | D2-INPUT\n",
                "ADC1 (C1) | 19.0 % | ADC1 [% * VREF]");
        View level = Host.row(app, "ADC", "ADC5 (C5)");
        assertEquals(100, ((android.widget.ProgressBar) level.findViewById(R.id.progressBar1)).getProgress());

        Host.tap(app, "PORT B", "B1");
        Host.settle();
        Host.poll();
        assertShows(app, "B1 | [HIGH] | B1-OUTPUT", "B0 | [HIGH] | B0-OUTPUT");

        Host.tap(app, "PORT D", "D6");
        Host.tap(app, "PORT C", "C3");
        Host.settle();
        Host.poll();
        assertShows(app, "D6 | [HIGH] | D6-OUTPUT", "C3 | LOW | C3-INPUT\n", "D4 | [HIGH] | D4-OUTPUT");
    }

    @Test
    public void freqRoundsFrequencyAndCountsInCounterMode() throws Exception {
        MainActivity app = launch("freq");
        assertShows(app, "title: netPIO /FREQ\n", "F | 1235.000 | FREQ", "CNT | 0 | COUNTER",
                "ADC 3 | 58.0 % | ADC3 [% * VREF]", "AUX\n  AUX-C0 | HIGH |", "AUX-C1 | LOW |",
                "TEST LED | [LOW] |");

        board.gateTime = 0;
        Host.poll();
        assertShows(app, "F | 0.000 | FREQ", "CNT | 1235 | COUNTER");
        Host.poll();
        assertShows(app, "CNT | 2470 | COUNTER");
    }

    @Test
    public void incr3ShowsCountsAndResetsAfterYes() throws Exception {
        MainActivity app = launch("incr3");
        assertShows(app, "COUNTER 1\n  COUNT 1 | 12345 | COUNT 1\n  RESET 1 | [RESET 1] | RESET COUNTER 1\n"
                + "  Z-COUNT 1 | 7 | Z-COUNT 1\n", "COUNT 2 | 70000 |", "COUNT 3 | 4294967280 |",
                "Z-COUNT 3 | 65535 |", "PORT D\n  D2 | HIGH | D2\n  D3 | LOW | D3\n");

        Host.row(app, "COUNTER 2", "RESET Z2").findViewById(R.id.button1).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        Host.poll();
        assertShows(app, "Z-COUNT 2 | 0 |", "COUNT 2 | 70000 |", "Z-COUNT 1 | 7 |");
    }

    @Test
    public void pwmio18ReadsModesAndSetsChannels() throws Exception {
        MainActivity app = launch("pwmio18");
        Host.poll();
        assertShows(app, "Licht | 50 % | B0 PWM", "Servo | POS=90 | B1 SERVO", "Pumpe | [HIGH] | B2 OUTPUT",
                "Sonne | 78 % | B3 ADC_INPUT", "Klingel | [Klingel] | B4 PULSE100MS", "Blinker | T=6.0 s | B5 BLINK1S",
                "Rampe | [Rampe] | C0 PWMRAMPUP", "Tuer | HIGH | C1 OPEN_INPUT", "Taster | HIGH | C3 PULLUP_INPUT",
                " |  | D7 DISABLED");

        Host.row(app, "PORT B", "Pumpe").findViewById(R.id.toggleButton1).performClick();
        Host.settle();
        Host.poll();
        assertShows(app, "Pumpe | [LOW] | B2 OUTPUT");

        View slider = Host.row(app, "PORT B", "Licht");
        SeekBar bar = (SeekBar) slider.findViewById(R.id.seekBar1);
        app.OnSeekBarChange.onStartTrackingTouch(bar);
        bar.setProgress(200);
        assertEquals("78 %", Host.text(slider, R.id.textView2));
        int requests = board.received.size();
        Host.poll();
        assertEquals(requests, board.received.size());
        app.OnSeekBarChange.onStopTrackingTouch(bar);
        Host.settle();
        Host.poll();
        assertShows(app, "Licht | 78 % | B0 PWM");

        Host.row(app, "PORT B", "Klingel").findViewById(R.id.button1).performClick();
        Host.settle();
        assertTrue(board.received.contains("TXDATAS\u0005\0\0\0\0\u000f" + "\0".repeat(13) + "\u0014\0"));

        // an output switched after names and modes are read, before any value has come
        netpio_pwmio18 fresh = new netpio_pwmio18(languages.DE);
        fresh.device_host = "127.0.0.1";
        fresh.device_port = board.port();
        fresh.getChannelList();
        Host.settle();
        fresh.channelAction(fresh.device_channels.get(2));
        Host.settle();
        assertTrue(board.received.contains("TXDATAS\u0003\0\0\u0001" + "\0".repeat(15) + "\u0014\0"));
    }

    @Test
    public void channelItemAdapterListsChannels() throws Exception {
        MainActivity app = launch("clear");
        netpio device = new netpio(languages.UK);
        device.getChannelList();
        device.AUXPort.get(1).channel_status = "HIGH";
        ListView list = new ListView(app);
        list.setAdapter(new ChannelItemAdapter(app, new ArrayList<>(device.AUXPort)));
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        assertEquals(12, list.getChildCount());
        assertEquals("AUX-C1 | HIGH | AUX-C1 INPUT^", Host.row(list.getChildAt(1)));
        assertEquals("AUX-D7 |  | AUX-D7 OUTPUT", Host.row(list.getChildAt(11)));
    }
}
