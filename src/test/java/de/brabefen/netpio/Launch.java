/*
 * Runs as a manual demo, not a check: nothing is asserted and only screen snapshots are printed.
 */
package de.brabefen.netpio;

import board.NetpioBoard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: a board stand-in of the type given by -Dboard (default gpio18) on a loopback port, and
 * MainActivity launched from a link to it; prints the main screen after launch and after two polls.
 * Run with: mvn -q test -Dtest=Launch -Dboard=TYPE
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        String type = System.getProperty("board", "gpio18");
        NetpioBoard board = new NetpioBoard(type, 0, "netPIO " + type);
        board.start();
        MainActivity app = Host.launch("127.0.0.1", board.port());
        // Prints at 0, 5 and 10 s, polling after each print, so the third poll runs but its screen
        // is never shown.
        for (int poll = 0; poll <= 2; poll++) {
            System.out.println("--- after " + (poll * 5) + " s\n" + Host.screen(app));
            Host.poll();
        }
        board.close();
    }
}
