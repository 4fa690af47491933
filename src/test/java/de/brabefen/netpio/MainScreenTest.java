package de.brabefen.netpio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import board.NetpioBoard;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final List<NetpioBoard> boards = new ArrayList<>();

    /**
     * Port 0 lets the system choose a free UDP port, which port() then reports. start runs the
     * board's receive loop on a daemon thread.
     */
    private NetpioBoard board(String type, String name) throws Exception {
        NetpioBoard b = new NetpioBoard(type, 0, name);
        b.start();
        boards.add(b);
        return b;
    }

    @After
    public void closeBoards() {
        for (NetpioBoard b : boards)
            b.close();
    }

    private static String text(MainActivity app, int id) {
        return ((TextView) app.findViewById(id)).getText().toString();
    }

    private static void type(MainActivity app, int id, String text) {
        ((EditText) app.findViewById(id)).setText(text);
    }

    /**
     * Settling after the click lets any network task it started finish and post its result before
     * the caller asserts.
     */
    private static void click(MainActivity app, int id) {
        app.findViewById(id).performClick();
        Host.settle();
    }

    /**
     * Takes the latest dialog Robolectric recorded. The isShowing check fails if the click opened
     * no dialog or it has already closed.
     */
    private static void answerDialog(int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        Host.settle();
    }

    /**
     * Binds an ephemeral UDP port and releases it at once. The returned port then most likely has
     * nothing listening, which gives a board that never answers.
     */
    private static int freePort() throws Exception {
        try (DatagramSocket s = new DatagramSocket()) {
            return s.getLocalPort();
        }
    }

    @Test
    public void setupOfSilentBoardShowsOffline() throws Exception {
        MainActivity app = Host.launch("127.0.0.1", freePort());
        // Nothing answers on that port, so the setup view opened by imageButton1 keeps the typed
        // host but reports no name and an unknown type.
        click(app, R.id.imageButton1);
        assertEquals("127.0.0.1", text(app, R.id.HostEdit));
        assertEquals("OFFLINE", text(app, R.id.textViewDevName));
        assertEquals("netPIO /?", text(app, R.id.textViewDevType));
    }

    @Test
    public void launchFromLinkShowsBoard() throws Exception {
        NetpioBoard b = board("gpio18", "Werkbank");
        MainActivity app = Host.launch("127.0.0.1", b.port());
        String screen = Host.screen(app);
        // The caption is followed directly by PORT B, the first group of a GPIO18 board.
        assertTrue(screen, screen.startsWith("title: netPIO /GPIO18\nhost: 127.0.0.1\nport: " + b.port()
                + "\ncaption: Werkbank\nPORT B\n"));
        assertTrue(screen, screen.contains("\nPORT C\n") && screen.contains("\nPORT D\n")
                && screen.contains("\nADC\n") && screen.contains("\nAUX\n") && screen.contains("\nEXTRA\n"));
    }

    @Test
    public void pollingShowsChangesAndOffline() throws Exception {
        NetpioBoard b = board("clear", "Flur");
        MainActivity app = Host.launch("127.0.0.1", b.port());
        assertTrue(Host.screen(app).contains("TEST LED | [LOW] |"));

        // another client switches the test LED on the board
        try (DatagramSocket s = new DatagramSocket()) {
            // A separate socket sends LEDTOGGLE straight to the board, changing its state without
            // the app knowing. Only the next poll can reveal it.
            s.send(new DatagramPacket("LEDTOGGLE".getBytes(), 9, InetAddress.getLoopbackAddress(), b.port()));
        }
        Host.poll();
        assertTrue(Host.screen(app).contains("TEST LED | [HIGH] |"));

        // With answering off, the board still logs requests but replies to none. The app must then
        // show OFFLINE and empty its list.
        b.answering = false;
        Host.poll();
        assertEquals("OFFLINE", text(app, R.id.CaptionTextView));
        assertEquals(0, Host.list(app).getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void auxInputsAndOutputs() throws Exception {
        NetpioBoard b = board("clear", "Flur");
        MainActivity app = Host.launch("127.0.0.1", b.port());
        String screen = Host.screen(app);
        assertTrue(screen, screen.contains("AUX-C0 | HIGH | AUX-C0 INPUT^\n  AUX-C1 | LOW |"));
        assertTrue(screen, screen.contains("AUX-D3 | [LOW] | AUX-D3 OUTPUT"));

        Host.row(app, "AUX", "AUX-D3").findViewById(R.id.toggleButton1).performClick();
        // poll first settles the command and then runs one poll. The row is therefore checked
        // after the board has been read again.
        Host.poll();
        assertTrue(b.received.contains("AUXD3ON"));
        assertTrue(Host.screen(app).contains("AUX-D3 | [HIGH] | AUX-D3 OUTPUT"));

        Host.row(app, "AUX", "AUX-D3").findViewById(R.id.toggleButton1).performClick();
        Host.poll();
        assertTrue(b.received.contains("AUXD3OFF"));
        assertTrue(Host.screen(app).contains("AUX-D3 | [LOW] | AUX-D3 OUTPUT"));
    }

    @Test
    public void extrasToggleLedAndResetOnlyAfterYes() throws Exception {
        NetpioBoard b = board("clear", "Flur");
        MainActivity app = Host.launch("127.0.0.1", b.port());
        Host.row(app, "EXTRA", "TEST LED").findViewById(R.id.toggleButton1).performClick();
        Host.poll();
        assertTrue(Host.screen(app).contains("TEST LED | [HIGH] |"));

        Host.row(app, "EXTRA", "RESET").findViewById(R.id.button1).performClick();
        answerDialog(AlertDialog.BUTTON_NEGATIVE);
        // After a No answer, SLFRST must never have reached the board.
        assertFalse(b.received.contains("SLFRST"));

        Host.row(app, "EXTRA", "RESET").findViewById(R.id.button1).performClick();
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(b.received.contains("SLFRST"));
        // The reset turned the board's test LED off, and the next poll must show it.
        Host.poll();
        assertTrue(Host.screen(app).contains("TEST LED | [LOW] |"));

        // Group 2 is EXTRA on a clear board (after STATUS and AUX). Its third row's button sends
        // RSTCTRL once confirmed.
        Host.child(app, 2, 2).findViewById(R.id.button1).performClick();
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(b.received.contains("RSTCTRL"));
    }

    @Test
    public void captionTapExpandsAllThenCollapsesAll() throws Exception {
        NetpioBoard b = board("gpio18", "Werkbank");
        MainActivity app = Host.launch("127.0.0.1", b.port());
        ExpandableListView elv = Host.list(app);
        // After launch the first group is open. The first caption tap collapses all six groups of
        // a GPIO18 board, and the second expands them all.
        assertTrue(elv.isGroupExpanded(0));

        app.findViewById(R.id.CaptionTextView).performClick();
        for (int g = 0; g < 6; g++)
            assertFalse(elv.isGroupExpanded(g));

        app.findViewById(R.id.CaptionTextView).performClick();
        for (int g = 0; g < 6; g++)
            assertTrue(elv.isGroupExpanded(g));
    }

    @Test
    public void setupFillsTestsFindsAndApplies() throws Exception {
        NetpioBoard gpio = board("gpio18", "Werkbank");
        NetpioBoard clear = board("clear", "Flur");
        MainActivity app = Host.launch("127.0.0.1", gpio.port());
        click(app, R.id.imageButton1);
        assertEquals("127.0.0.1", text(app, R.id.HostEdit));
        assertEquals(String.valueOf(gpio.port()), text(app, R.id.PortEdit));
        assertEquals("Werkbank", text(app, R.id.textViewDevName));
        assertEquals("netPIO /GPIO18", text(app, R.id.textViewDevType));

        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;   // 127.0.0.1
        dhcp.netmask = 0x000000FF;     // 255.0.0.0
        // Fake Wi-Fi DHCP data gives the Find search an address and mask to work from. Each
        // octet-in-int value is little-endian, with the first octet in the low byte.
        shadowOf((WifiManager) app.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        // Emptied fields show that Find fills both host and port from the reply.
        type(app, R.id.HostEdit, "");
        type(app, R.id.PortEdit, "");
        ((ViewGroup) app.findViewById(R.id.imageButton3).getParent()).getChildAt(2).performClick();   // Find
        Host.settle();
        assertTrue(gpio.received.contains("netPIO?"));
        // The host field is compared through InetAddress, so any spelling of the loopback address
        // passes.
        assertEquals("127.0.0.1", InetAddress.getByName(text(app, R.id.HostEdit)).getHostAddress());
        assertEquals(String.valueOf(gpio.port()), text(app, R.id.PortEdit));
        assertEquals("Werkbank", text(app, R.id.textViewDevName));

        type(app, R.id.PortEdit, "abc");
        click(app, R.id.imageButton3);
        // A port that is not a number falls back to 37155. No board in this test listens there, so
        // the name reads OFFLINE.
        assertEquals("37155", text(app, R.id.PortEdit));
        assertEquals("OFFLINE", text(app, R.id.textViewDevName));

        type(app, R.id.HostEdit, "127.0.0.1");
        type(app, R.id.PortEdit, String.valueOf(clear.port()));
        // ImageButton01 applies the typed host and port to the main screen, which then loads the
        // clear board.
        click(app, R.id.ImageButton01);
        assertTrue(Host.screen(app).startsWith("title: netPIO /CLEAR\nhost: 127.0.0.1\nport: " + clear.port()
                + "\ncaption: Flur\n"));

        // a scan that found a board reports success when its wait runs out
        netpio scan = new netpio(languages.DE);
        // The broadcast address and port are set directly, aiming the scan at the loopback
        // broadcast on the clear board's port.
        scan.BroadcastAddress = InetAddress.getByName("127.255.255.255");
        scan.device_port = clear.port();
        // Starts as null, so the assertion tells a missing listener call apart from FALSE.
        Boolean[] found = new Boolean[1];
        scan.findDevicesListener = result -> found[0] = result;
        scan.findLocalDevices();
        Host.settle();
        assertEquals(Boolean.TRUE, found[0]);
    }

    @Test
    public void makeLinkBroadcastsShortcut() throws Exception {
        NetpioBoard b = board("clear", "Flur");
        MainActivity app = Host.launch("127.0.0.1", b.port());
        app.findViewById(R.id.imageButton2).performClick();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last recorded broadcast is the one this click sent.
        Intent shortcut = sent.get(sent.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals("Flur", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent.ShortcutIconResource icon = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        assertEquals("de.brabefen.netpio:drawable/ic_launcher", icon.resourceName);
        // The nested intent is the same kind of link Host.launch builds: MainActivity with
        // NETPIO_HOST and NETPIO_PORT extras.
        Intent link = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(MainActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("127.0.0.1", link.getStringExtra("NETPIO_HOST"));
        assertEquals(b.port(), link.getIntExtra("NETPIO_PORT", 0));
    }

    @Test
    public void leavingStopsPolling() throws Exception {
        NetpioBoard b = board("clear", "Flur");
        MainActivity app = Host.launch("127.0.0.1", b.port());
        // One poll runs before counting, so requests made at launch are already in before. After
        // pause and stop, two more polls' worth of clock must add no datagram.
        Host.poll();
        int before = b.received.size();
        Host.running.pause().stop();
        Host.poll();
        Host.poll();
        assertEquals(before, b.received.size());

        // coming back, the board's channels still switch
        Host.running.restart().resume();
        Host.row(app, "EXTRA", "TEST LED").findViewById(R.id.toggleButton1).performClick();
        Host.settle();
        assertTrue(b.received.contains("LEDTOGGLE"));
    }
}
