/*
 * Stand-in for a netPIO board (a device, not rebuilt here). It plays one board of a given type on a
 * UDP port and speaks the protocol as the app reads it. Inputs and sensor readings are plain values;
 * what the app's commands set (test LED, AUX outputs, registers, counts, channel values) is kept.
 *
 * Run on its own:  java stubs/board/NetpioBoard.java <type> <port> [friendly name]
 * type: clear, temp12, gpio18, freq, incr3, pwmio18 (the app's DeviceTypes order).
 */
package board;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NetpioBoard implements Runnable {
    static final List<String> TYPES = Arrays.asList("clear", "temp12", "gpio18", "freq", "incr3", "pwmio18");

    final int type;
    final String name;
    final DatagramSocket socket;
    /** Every datagram received, as ISO-8859-1 text. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    /** When false the board stays silent, as if unplugged. */
    public volatile boolean answering = true;
    /** Frequency board: gate time in 1/100 s, 0 for counter mode. */
    public volatile int gateTime = 255;

    boolean testLed;
    int auxOut;                     // bits 2..7: AUX-D2..D7
    final int auxIn = 0x15;         // AUX-C0, C2, C4 high
    byte[] gpio = new byte[7];      // Vref, DDRB, DDRC, DDRD, PORTB, PORTC, PORTD
    long[] counts = new long[3];
    int[] zCounts = new int[3];
    long pulses;
    byte[] pwmModes = {5, 6, 4, 1, 9, 8, 11, 2, 4, 3, 0, 0, 0, 0, 0, 0, 0, 0};
    byte[] pwmValues = new byte[18];

    public NetpioBoard(String type, int port, String name) throws Exception {
        this.type = TYPES.indexOf(type);
        if (this.type < 0)
            throw new IllegalArgumentException("unknown type " + type);
        this.name = name;
        socket = new DatagramSocket(null);
        socket.bind(new InetSocketAddress(port));   // all local addresses, so broadcasts arrive
        resetController();
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void start() {
        Thread t = new Thread(this, "netPIO board");
        t.setDaemon(true);
        t.start();
    }

    public void close() {
        socket.close();
    }

    void resetController() {
        gpio = new byte[] {0, 0x0F, 0x00, (byte) 0xF0, 0x05, 0x02, 0x30};
        counts = new long[] {12345, 70000, 0xFFFFFFF0L};
        zCounts = new int[] {7, 300, 65535};
        pwmValues = new byte[] {(byte) 128, 90, 1, (byte) 200, 15, 3, 4, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0};
    }

    @Override
    public void run() {
        byte[] buf = new byte[1024];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                byte[] in = Arrays.copyOf(p.getData(), p.getLength());
                received.add(new String(in, StandardCharsets.ISO_8859_1));
                byte[] out = answer(in);
                if (out != null && answering)
                    socket.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
            } catch (Exception e) {
                // closed, or a malformed request: keep listening while open
            }
        }
    }

    byte[] answer(byte[] in) throws Exception {
        String cmd = new String(in, StandardCharsets.ISO_8859_1);
        if (cmd.equals("netPIO?")) {
            byte[] r = Arrays.copyOf("netPIO!".getBytes(StandardCharsets.ISO_8859_1), 11);
            System.arraycopy(InetAddress.getLoopbackAddress().getAddress(), 0, r, 7, 4);
            return r;
        }
        if (cmd.equals("GETCONFIG")) {
            byte[] r = new byte[40];
            r[0] = (byte) port();
            r[1] = (byte) (port() >> 8);
            byte[] n = name.getBytes(StandardCharsets.ISO_8859_1);
            System.arraycopy(n, 0, r, 22, Math.min(n.length, 18));
            return r;
        }
        if (cmd.equals("VERSINFO"))
            return new byte[] {1, (byte) type, 0, 0, 0, 0, 0, 0};
        if (cmd.equals("GETAUX"))
            return String.format("%04X", (auxIn << 8) | auxOut | (testLed ? 1 : 0)).getBytes(StandardCharsets.ISO_8859_1);
        if (cmd.equals("LEDTOGGLE"))
            testLed = !testLed;
        else if (cmd.equals("SLFRST")) {
            testLed = false;
            auxOut = 0;
        } else if (cmd.equals("RSTCTRL"))
            resetController();
        else if (cmd.matches("AUXD[2-7]O(N|FF)")) {
            int bit = 1 << (cmd.charAt(4) - '0');
            auxOut = cmd.endsWith("ON") ? auxOut | bit : auxOut & ~bit;
        } else if (cmd.startsWith("TXDATA") && in.length >= 8) {
            byte[] payload = Arrays.copyOfRange(in, 6, in.length - 2);
            byte[] r = new byte[in[in.length - 2] & 0xFF];
            controller(payload, r);
            return r;
        }
        return null;
    }

    /** The application controller: reads the payload, fills the reply of the asked length. */
    void controller(byte[] q, byte[] r) {
        switch (TYPES.get(type)) {
            case "temp12": temp12(r); break;
            case "gpio18": gpio18(q, r); break;
            case "freq": freq(r); break;
            case "incr3": incr3(q, r); break;
            case "pwmio18": pwmio18(q, r); break;
            default: break;
        }
    }

    void temp12(byte[] r) {
        // name (6), blank, status (6), blank; unit codes 1 µ, 2 and 3 °, 4 F, 5 K, 6 €
        String[] names = {"Kessel", "Boiler", "Aussen", "Keller", "Abs", "Fahr", "Vorl", "Rueck", "Puffer", "Solar", "Ost", "West"};
        String[] status = {" 65.2\3", " 48.0\3", " -3.5\3", " 12.0\2", "293.1\5", " 98.6\4", " 38.0\3", " 31.5\3",
                " 0.25\6", " 12.5\1", "  --  ", "  --  ", "  6.5\3", "  --  ", "  --  ", "  0.0\3"};
        Arrays.fill(r, (byte) ' ');
        for (int i = 0; i < 16; i++) {
            String n = String.format("%-6.6s", i < 12 ? names[i] : "");
            byte[] rec = (n + " " + status[i] + " ").getBytes(StandardCharsets.ISO_8859_1);
            System.arraycopy(rec, 0, r, i * 14, Math.min(14, r.length - i * 14));
        }
    }

    void gpio18(byte[] q, byte[] r) {
        if (q.length == 7 && q[0] != (byte) 0x80) {   // register write
            gpio = q.clone();
            return;
        }
        int[] inputs = {0x30, 0x05, 0x0C};            // levels on the input pins of B, C, D
        for (int port = 0; port < 3; port++) {
            int ddr = gpio[1 + port], out = gpio[4 + port];
            r[port] = (byte) ((ddr & out) | (~ddr & (inputs[port] | out)));   // pull-ups read high
            r[15 + port] = (byte) ddr;
            r[18 + port] = (byte) out;
        }
        for (int i = 0; i < 6; i++) {                  // ADC, 10 bit, high byte first
            int adc = 1023 * i / 5;
            r[3 + 2 * i] = (byte) (adc >> 8);
            r[4 + 2 * i] = (byte) adc;
        }
        r[21] = (byte) (0x40 | gpio[0]);
    }

    void freq(byte[] r) {
        double hz = 1234.5678;
        int gate = gateTime;
        long count;
        if (gate == 0)
            count = pulses += Math.round(hz);          // counter mode: pulses so far
        else
            count = Math.round(hz * gate / 100.0);     // pulses within the gate time
        put(r, 12, count, 4);
        r[16] = 0x01;
        r[17] = 0x02;
        r[18] = 0x04;
        r[19] = (byte) gate;
        for (int i = 0; i < 6; i++)
            put(r, 20 + 2 * i, 200 * i, 2);
    }

    void incr3(byte[] q, byte[] r) {
        char c = q.length > 0 ? (char) q[0] : 'X';
        if (c >= 'A' && c <= 'C')
            counts[c - 'A'] = 0;
        if (c >= 'D' && c <= 'F')
            zCounts[c - 'D'] = 0;
        r[2] = (byte) 0xA4;                            // D2, D5, D7 high
        for (int i = 0; i < 3; i++) {
            put(r, 3 + 4 * i, counts[i], 4);
            put(r, 15 + 2 * i, zCounts[i], 2);
        }
    }

    void pwmio18(byte[] q, byte[] r) {
        char c = q.length > 0 ? (char) q[0] : ' ';
        r[0] = (byte) c;
        if (c == 'O' && q.length > 1 && q[1] >= 1 && q[1] <= 18) {
            String[] names = {"Licht", "Servo", "Pumpe", "Sonne", "Klingel", "Blinker", "Rampe", "Tuer", "Heizung", "Taster"};
            int ch = q[1] - 1;
            String n = ch < names.length ? names[ch] : "";
            byte[] b = n.getBytes(StandardCharsets.ISO_8859_1);
            System.arraycopy(b, 0, r, 2, b.length);   // NUL-terminated by the zeros behind it
        } else if (c == 'E')
            System.arraycopy(pwmModes, 0, r, 2, 18);
        else if (c == 'T')
            System.arraycopy(pwmValues, 0, r, 2, 18);
        else if (c == 'S' && q.length > 1 && q[1] >= 1 && q[1] <= 18 && q[1] + 1 < q.length)
            pwmValues[q[1] - 1] = q[q[1] + 1];
    }

    static void put(byte[] r, int at, long value, int bytes) {   // low byte first
        for (int i = 0; i < bytes; i++)
            r[at + i] = (byte) (value >> (8 * i));
    }

    public static void main(String[] args) throws Exception {
        NetpioBoard board = new NetpioBoard(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 37155,
                args.length > 2 ? args[2] : "netPIO " + args[0]);
        System.out.println("netPIO " + args[0] + " board on UDP port " + board.port());
        board.run();
    }
}
