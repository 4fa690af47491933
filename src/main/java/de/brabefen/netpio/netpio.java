package de.brabefen.netpio;

import android.os.AsyncTask;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

//***************************************************************************************
//*
//*   Super class definition/interface for all netPIO devices
//*
//**************************************************************************************


public class netpio
{

    private class GetDataTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... params)
        {
            try
            {
                // The busy flag is released in onPostExecute, which runs for every returned value,
                // including the early false returns.
                while (device_busy) {}  // wait until device no longer busy
                device_busy = true;

                byte RequestLen = 5;  // 5 byte request payload
                byte ResponseLen = 21; // expected response length
                byte[] request = new byte[RequestLen];
                // Sends "TXDATA", five zero bytes, the expected reply length 21 and sync byte 0.
                // The reply is then read from the same socket.
                sendRequest(request, ResponseLen, (byte)0);

                byte[] response = new byte[ResponseLen]; // allocate the response variable
                int bytesread;
                DatagramPacket pp = new DatagramPacket(response, response.length);
                try
                {
                    // The flush inside sendRequest leaves the socket timeout at 10 ms, so it is
                    // raised again before waiting for the reply.
                    UDP.setSoTimeout(2000); // 2 second until timeout
                    UDP.receive(pp);
                }
                catch (Exception e)
                {
                    return false;
                }

                bytesread = pp.getLength();
                // A reply of any other length counts as a failed poll, and the AUX port is not
                // read.
                if (bytesread != ResponseLen)
                    return false;

                // The AUX state is fetched only after a complete data reply.
                PollAUXPort();
                return true;
            }
            catch (Exception e)
            {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            try
            {
                if (dataListener != null) dataListener.onData(result);
                // Listeners are one-shot and cleared after one call, so the caller must set one
                // again before each request.
                dataListener = null;
            }
            catch (Exception e)
            {
            }
            // Reached even when the listener throws, because that exception is swallowed above.
            device_busy = false;
        }
    }

    private class GetConfigTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... params)
        {
            try
            {
                while (device_busy) {}  // wait until device no longer busy
                device_busy = true;

                sendCommand("GETCONFIG");

                byte[] response = new byte[ConfigSize];
                int bytesread;
                DatagramPacket p = new DatagramPacket(response, response.length);
                try
                {
                    UDP.setSoTimeout(2000); // 2 second until timeout
                    UDP.receive(p);
                }
                catch (Exception e)
                {
                    // The name fields are set to status texts before returning false, so the
                    // listener can display them directly.
                    device_user_name = "OFFLINE";
                    device_name = "netPIO /?";
                    return false;
                }

                bytesread = p.getLength();
                if (bytesread != ConfigSize) // bytes of full config string
                {
                    device_user_name = "OFFLINE";
                    device_name = "netPIO /?";
                    return false;
                }

                try
                {
                    byte[] Friendlyname = new byte[19];
                    // Copies config bytes 22..39 (18 bytes) into a 19-byte array. The last element
                    // stays 0, and trim() strips it along with any padding.
                    for (int i = 22; i < ConfigSize; i++)
                    {
                        Friendlyname[i - 22] = response[i]; // friendly name
                    }
                    // ISO-8859-1 maps each byte to exactly one char, so no byte is dropped or
                    // merged.
                    device_user_name = new String(Friendlyname, "ISO-8859-1").trim();

                    // take the device port from the config response if requested
                    if (readDevicePort)
                    {
                        // Bytes 0 and 1 of the config hold the port, low byte first. For example
                        // 0x23, 0x91 gives 0x9123 = 37155.
                        device_port = GetWordInt(response[0], response[1]);
                        readDevicePort = false;
                    }
                    // request the type from the device
                    sendCommand("VERSINFO");

                    byte[] versinfo = new byte[8];
                    DatagramPacket pp = new DatagramPacket(versinfo, versinfo.length);
                    UDP.setSoTimeout(2000); // 2 second until timeout
                    // A timeout here is not an UnsupportedEncodingException, so it falls through
                    // to the outer catch and reports "OFFLINE".
                    UDP.receive(pp);

                    bytesread = pp.getLength();
                    if (bytesread != 8)
                    {
                        device_name = "netPIO /?";
                        device_user_name = "READ ERROR";
                        return false;
                    }

                    // versinfo[1] is used as the DeviceTypes ordinal. A value outside the enum,
                    // including a negative byte, throws and ends in the outer catch.
                    device_type = DeviceTypes.values()[versinfo[1]];

                    switch (device_type)
                    {
                        case clear:
                            device_name = "netPIO /CLEAR";
                            break;

                        case temp12:
                            device_name = "netPIO /TEMP12";
                            break;

                        case gpio18:
                            device_name = "netPIO /GPIO18";
                            break;

                        case freq:
                            device_name = "netPIO /FREQ";
                            break;

                        case incr3:
                            device_name = "netPIO /INCR3";
                            break;

                        case pwmio18:
                            device_name = "netPIO /PWMIO18";
                            break;

                        default:
                            device_name = "netPIO /?";
                            break;
                    }
                }
                catch (UnsupportedEncodingException e)
                {
                    device_user_name = "BAD ENCODING";
                    device_name = "netPIO /?";
                    return false;
                }
                return true;
            }
            catch (Exception e)
            {
                device_name = "netPIO /?";
                device_user_name = "OFFLINE";
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            try
            {
                if (configListener != null) configListener.onConfigData(result);
                configListener = null;
            }
            catch (Exception e)
            {
            }
            device_busy = false;
        }
    }

    public class SendCommandTask extends AsyncTask<String, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(String... command)
        {
            try
            {
                while (device_busy) {}  // wait until device no longer busy
                device_busy = true;

                sendCommand(command[0]);
            }
            catch (Exception e)
            {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            device_busy = false;
        }
    }

    public class FindLocalDevicesTask extends AsyncTask<String, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(String... command)
        {
            try
            {
                while (device_busy) {}  // wait until device no longer busy
                device_busy = true;


                // create a UDP socket to send the broadcast
                DatagramSocket UDPbroadcast;
                try
                {
                    UDPbroadcast = new DatagramSocket();
                }
                catch (SocketException e)
                {
                    return false;
                }

                // formulate the broadcast message to send
                ByteArrayOutputStream message = new ByteArrayOutputStream();
                try
                {
                    message.write("netPIO?".getBytes());
                    int msg_length = "netPIO?".length();
                    DatagramPacket p = new DatagramPacket(message.toByteArray(), msg_length, BroadcastAddress, device_port); // send to broadcast address + user requested remote port
                    // Sending to a broadcast address requires SO_BROADCAST on the socket.
                    UDPbroadcast.setBroadcast(true);
                    UDPbroadcast.send(p);
                    UDPbroadcast.setBroadcast(false);
                }
                catch (IOException e)
                {
                    UDPbroadcast.close();
                    return false;
                }


                // retrieve the device responses
                byte ResponseLen = 11;
                // A new list replaces the old one, so anyone holding the previous reference keeps
                // the earlier results.
                localDevices = new ArrayList<>(); // clears the list
                int bytesread;
                do
                {
                    byte[] response = new byte[ResponseLen]; // allocate the response variable
                    DatagramPacket pp = new DatagramPacket(response, response.length);
                    // Each reply restarts the 2 s wait, so the scan lasts about 2 s after the last
                    // device answers. The wait running out ends the scan: it succeeded if any device
                    // answered.
                    try // we allow 2 seconds wait time per device found
                    {
                        UDPbroadcast.setSoTimeout(2000); // 2 second until timeout
                        UDPbroadcast.receive(pp);
                    }
                    catch (Exception e)
                    {
                        UDPbroadcast.close();
                        return !localDevices.isEmpty(); // timeout
                    }
                    bytesread = pp.getLength();
                    if (bytesread != ResponseLen)
                    {
                        UDPbroadcast.close();
                        return false; // unexpected response length
                    }

                    // Bytes 7..10 of the 11-byte reply hold the responder's IPv4 address, most
                    // significant byte first, as getByAddress expects.
                    byte[] address = new byte[4]; // IP address of the responding device
                    address[0] = response[7];
                    address[1] = response[8];
                    address[2] = response[9];
                    address[3] = response[10];
                    localDevices.add(InetAddress.getByAddress(address)); // adds one responding netPIO to list
                } while (bytesread > 0);

            }
            catch (Exception e)
            {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            try
            {
                if (findDevicesListener != null) findDevicesListener.onFoundDevices(result);
                findDevicesListener = null;
            }
            catch (Exception e)
            {
            }
            device_busy = false;
        }
    }


    // GLOBAL VARIABLES ----------------------------------------------------------------------------------------------------

    public PIOConfigListener configListener = null;
    public PIODataListener dataListener = null;
    public PIOAUXListener AUXListener = null;
    public PIOFindDevicesListener findDevicesListener = null;

    /**
     * This is the exact length a GETCONFIG reply must have to be accepted.
     */
    public final int ConfigSize = 40;
    // UDP socket for communication of the derived netPIO clients
    public DatagramSocket UDP;

    // current language for text output -------------------------------------------------------------------------------------
    public languages Sprache = languages.UK;

    // use just one broadcast address object ------------------------------------------------------------------------------
    public InetAddress BroadcastAddress;

    // current device type id descriptor ----------------------------------------------------------------------------------
    public DeviceTypes device_type_id = DeviceTypes.clear;

    // current device type (set !AFTER! config info response is received, used to identify application type) ---------------
    public DeviceTypes device_type = DeviceTypes.unknown;

    // current device ip host domain name or ip (string), default invalid local ip--------------------------------------------
    public String device_host = "192.168.0.0";


    // current device device name (string) -------------------------------------------------------------------------
    public String device_name = "netPIO"; // not changed by user, is just short type info

    // reserved integer
    public Integer device_reserved_int = 0;

    // current device user name (string) complete name by user configuration --------------------------------------------------
    public String device_user_name = "";

    // remote port as configured on the netPIO --------------------------------------------------------------------------------
    public Integer device_port = 37155;

    // hide disabled channels Y=true/N=false -------------------------------------------------------------------------------------
    public Boolean device_hide_disabled_channels = true;

    // available Y=true/N=false -------------------------------------------------------------------------------------
    public Boolean device_available = false;

    // device busy Y=true/N=false -------------------------------------------------------------------------------------
    public volatile Boolean device_busy = false;


    // list of available channels ------------------------------------------------------------------------------------------------
    public ArrayList<PIOChannel> device_channels = new ArrayList<>();

    // shortened list of active channels ------------------------------------------------------------------------------------------------
    public ArrayList<PIOChannel> active_channels_list = new ArrayList<>();

    // scan count ------------------------------------------------------------------------------------------------
    public Integer scanCount = 0;

    // last raw AUX status string received from the device
    public String AUXString;

    // the list of IP address of netPIO devices found --------------------------------------------------
    public ArrayList<InetAddress> localDevices;
    public boolean readDevicePort = false;  // take the device port from the next config response

    // monitor auxiliary IO
    public ArrayList<PIOChannel> AUXPort = new ArrayList<>();


    // the device extra channels - user add-ons to the device
    public ArrayList<PIOChannel> device_extras = new ArrayList<>();


    // CONSTRUCTOR ---------------------------------------------------------------------------------------------------------------

    public netpio(languages aSprache)
    {
        try
        {
            // UDP stays null when no local socket can be bound.
            UDP = new DatagramSocket();
        }
        catch (SocketException e)
        {
            UDP = null;
        }

        Sprache = aSprache;
    }


    // COMMON PUBLIC CLASS METHODS -----------------------------------------------------------------------------------------------

    public int numChannelGroups()
    {
        // The base class has a single status group, and subclasses may return more.
        return 1;
    }


    // return the name of the group at position parameter 1
    public String GroupName(int GroupPosition)
    {
        String result = "STATUS";

        // With one group, position 0 is "STATUS", 1 is "AUX" and 2 is "EXTRA". Any other position
        // also yields "STATUS". A subclass that raises numChannelGroups() shifts AUX and EXTRA
        // along.
        if (GroupPosition == (0 + numChannelGroups()))
        {
            result = "AUX";
        }

        if (GroupPosition == (1 + numChannelGroups()))
        {
            result = "EXTRA";
        }
        return result;
    }

    public ArrayList<PIOChannel> ChannelGroup(int groupIndex)
    {
        // Indexes beyond EXTRA fall back to the full channel list.
        ArrayList<PIOChannel> result = device_channels;
        if (groupIndex < numChannelGroups())
            result = device_active_channels(false);
        if (groupIndex == (0 + numChannelGroups()))
            result = AUXPort;
        if (groupIndex == (1 + numChannelGroups()))
            result = device_extras;
        return result;
    }

    // populate send channels and receive channel group specific
    public void getChannelList()
    {

        // AUX elements ! ---------------------------------------------------------------
        for (byte i = 0; i <= 5; i++)   // AUX-C0 ... AUX-C5
        {
            PIOChannel aChannel = new PIOChannel(this, (int) i);
            AUXPort.add(aChannel);
            aChannel.channel_name = "AUX-C" + i + " " + "INPUT^";
            aChannel.channel_user_name = "AUX-C" + i;
        }

        for (byte i = 0; i <= 5; i++)   // AUX-D2 ... AUX-D7
        {
            // Output numbers restart at 0. Only the position in AUXPort tells them apart from the
            // inputs.
            PIOChannel aChannel = new PIOChannel(this, (int) i);
            AUXPort.add(aChannel);
            aChannel.channel_name = "AUX-D" + (i + 2) + " " + "OUTPUT";
            aChannel.channel_user_name = "AUX-D" + (i + 2);
            aChannel.channel_can_toggle = true;
        }


        // Extra elements ! ---------------------------------------------------------------

        TestLEDChannel = new PIOChannel(this, 0);
        this.device_extras.add(TestLEDChannel);
        TestLEDChannel.channel_name = "TEST LED";
        TestLEDChannel.channel_user_name = "TEST LED";
        TestLEDChannel.channel_can_toggle = true;

        ResetChannel = new PIOChannel(this, 1);
        this.device_extras.add(ResetChannel);
        ResetChannel.channel_name = "RESET netPIO";
        ResetChannel.channel_user_name = "RESET";
        ResetChannel.channel_can_toggle = true;
        // Resets are flagged so the UI can ask for confirmation before calling channelAction.
        ResetChannel.must_confirm_action = true;

        ResetAppChannel = new PIOChannel(this, 2);
        this.device_extras.add(ResetAppChannel);
        ResetAppChannel.channel_name = "RESET APPLICATION CONTROLLER";
        ResetAppChannel.channel_user_name = "RESET";
        ResetAppChannel.channel_can_toggle = true;
        ResetAppChannel.must_confirm_action = true;
    }

    private PIOChannel TestLEDChannel;
    private PIOChannel ResetChannel;
    private PIOChannel ResetAppChannel;


    /**
     * Channels are matched by reference, not by number, because AUX inputs and outputs both use
     * numbers 0..5.
     */
    public void channelAction(PIOChannel aChannel)
    {
        try
        {
            UDP.setSoTimeout(2000); // 2 second until timeout
        }
        catch (SocketException e)
        {
        }

        // toggle the test led
        if (aChannel == TestLEDChannel)
        {
            SendCommandTask task = new SendCommandTask();
            task.execute("LEDTOGGLE");
        }

        // reset the netPIO
        if (aChannel == ResetChannel)
        {
            SendCommandTask task = new SendCommandTask();
            task.execute("SLFRST");
        }

        // reset the application controller
        if (aChannel == ResetAppChannel)
        {
            SendCommandTask task = new SendCommandTask();
            task.execute("RSTCTRL");
        }

        // execute auxiliary output toggle commands
        for (byte i = 0; i <= 5; i++)
        {
            // Output channel i sits at AUXPort index i + 6 and is addressed as AUX-D(i+2). For
            // example i = 0 sends "AUXD2ON" or "AUXD2OFF".
            PIOChannel IOChannel = AUXPort.get(i + 6);
            if (aChannel == IOChannel)
            {
                SendCommandTask task = new SendCommandTask();
                // The command chosen depends on the last polled status, so a stale status sends
                // the same state again instead of toggling.
                if (aChannel.channel_status.equals("HIGH"))
                    task.execute("AUXD" + (i + 2) + "OFF");
                else
                    task.execute("AUXD" + (i + 2) + "ON");
            }
        }
    }

    public Boolean PollAUXPort()
    {
        // retrieve the AUX status as 4 ASCII hex digits:
        // bits 8..13 = inputs AUX-C0 ... AUX-C5
        // bits 2..7  = outputs AUX-D2 ... AUX-D7
        // bit 0      = test LED
        byte ResponseLen = 4;
        // This method does blocking network I/O for up to 2 s, so it must run off the main thread,
        // as it does inside GetDataTask.
        sendCommand("GETAUX");

        byte[] response = new byte[ResponseLen]; // allocate the response variable
        int bytesread;
        DatagramPacket pp = new DatagramPacket(response, response.length);
        try
        {
            UDP.setSoTimeout(2000); // 2 second until timeout
            UDP.receive(pp);
        }
        catch (SocketException e)
        {
            return false;
        }
        catch (IOException e)
        {
            return false;
        }

        bytesread = pp.getLength();
        if (bytesread != ResponseLen)
            return false;

        try
        {
            AUXString = new String(response, "ISO-8859-1");
        }
        catch (UnsupportedEncodingException e)
        {
            return false;
        }

        // conversion hex number to long with "#" ascii char.
        long aux;
        // The "#" prefix makes Long.decode parse hexadecimal. For example "3F05" gives 0x3F05.
        // Non-hex text throws NumberFormatException, which is not caught here.
        aux = Long.decode("#" + AUXString);

        // get the circuit status of the auxiliary ports
        for (byte i = 0; i <= 5; i++)
        {
            PIOChannel IOChannel = AUXPort.get(i);
            // Inputs are read from bits 8..13 and outputs from bits 2..7. With 0x3F05, all six
            // inputs, AUX-D2 and the test LED read HIGH. This relies on getChannelList having
            // filled AUXPort with inputs at 0..5 and outputs at 6..11.
            if ((aux & (1 << (i + 8))) != 0) IOChannel.channel_status = "HIGH";
            else IOChannel.channel_status = "LOW";

            IOChannel = AUXPort.get(i + 6);
            if ((aux & (1 << (i + 2))) != 0) IOChannel.channel_status = "HIGH";
            else IOChannel.channel_status = "LOW";
        }
        // TestLEDChannel is only set by getChannelList, which must run before any poll.
        PIOChannel IOChannel = TestLEDChannel;
        if ((aux & 0x01) != 0) IOChannel.channel_status = "HIGH";
        else IOChannel.channel_status = "LOW";

        return true;
    }

    public Boolean findLocalDevices()
    {
        FindLocalDevicesTask task = new FindLocalDevicesTask();
        // Returns at once, and the outcome arrives through findDevicesListener.
        task.execute();
        return true;
    }


    // get the device config information (slow response times expected if offline)
    public Boolean getconfigdata()
    {
        try
        {
            UDP.setSoTimeout(2000); // 2 second until timeout
            // The task sets its own 2 s timeout before each receive, so the setting here only
            // matters until then.
            GetConfigTask task = new GetConfigTask();
            task.execute();
        }
        catch (SocketException e)
        {
            return false;
        }
        return true;
    }

    // posts an empty runnable delayed by ms; does not block the caller
    public void Waitms(int ms)
    {
        Runnable r = new Runnable()
            {
                @Override
                public void run()
                {
                }
            };

        // new Handler() needs a Looper on the calling thread, such as the main thread.
        Handler mHandler = new Handler();
        mHandler.postDelayed(r, ms);
    }

    public void ToggleTestLED()
    {
        sendCommand("LEDTOGGLE");
    }

    public Boolean DataRequest()
    {
        // Starts the plain data request; the result arrives through dataListener.
        GetDataTask task = new GetDataTask();
        task.execute();
        return true;
    }


    public String ChannelName(byte ChannelNo)
    {
        return "Channel " + ChannelNo;
    }


    public String ChannelUserName(byte ChannelNo)
    {
        return ChannelName(ChannelNo);
    }

    public String ChannelStatus(byte ChannelNo)
    {
        return "Status ?";
    }


    // returns all channels or only the active ones
    public ArrayList<PIOChannel> device_active_channels(Boolean showInactiveChannels)
    {
        if (showInactiveChannels)
            return (device_channels);

        // The same list object is cleared and refilled on every call, so a list returned earlier
        // changes too.
        active_channels_list.clear();
        Integer count = device_channels.size();
        for (int i = 0; i < count; i++)
        {
            PIOChannel aChannel = device_channels.get(i);
            if (aChannel.channel_active)
                active_channels_list.add(aChannel);
        }
        return active_channels_list;
    }


    // returns the 16 bit word from b1 (low byte) and b2 (high byte)
    public int GetWordInt(byte b1, byte b2)
    {
        // The top two bytes are zero, so the result is always 0..65535. ByteBuffer reads
        // big-endian by default, which is why b2 is put first.
        ByteBuffer BB = ByteBuffer.allocateDirect(4);
        BB.put((byte) 0x00);
        BB.put((byte) 0x00);
        BB.put(b2);           // high byte
        BB.put(b1);           // low byte
        // clear() resets the position to 0 so getInt reads the four bytes just written. Without
        // it, getInt would underflow.
        BB.clear();
        return BB.getInt();
    }

    public short GetADCshort(byte b1, byte b2)
    {
        // The result is signed, -32768..32767. For example b1 = 0xFF, b2 = 0xFF gives -1.
        ByteBuffer BB = ByteBuffer.allocateDirect(2);
        BB.put(b2);
        BB.put(b1);
        BB.clear();
        return BB.getShort();
    }


    // returns the 32 bit time value from b1 (lowest byte) to b4 (highest byte)
    public long GetTimeLong(byte b1, byte b2, byte b3, byte b4)
    {
        // The four leading zero bytes keep the result non-negative, 0..4294967295.
        ByteBuffer BB = ByteBuffer.allocateDirect(8);
        BB.put((byte) 0x00);
        BB.put((byte) 0x00);
        BB.put((byte) 0x00);
        BB.put((byte) 0x00);
        BB.put(b4);           // highest byte
        BB.put(b3);
        BB.put(b2);
        BB.put(b1);           // lowest byte
        BB.clear();
        return BB.getLong();
    }


    // send command, no checksum, not expecting just a fixed number of bytes as response but maybe more !
    public void sendCommand(String command)
    {
        // flush input buffer
        FlushUDP();

        ByteArrayOutputStream message = new ByteArrayOutputStream();
        try
        {
            message.write(command.getBytes());
            InetAddress remote = InetAddress.getByName(device_host);
            // This counts chars. It matches the byte count only for single-byte characters, such
            // as the ASCII commands used here.
            int msg_length = command.length();
            DatagramPacket p = new DatagramPacket(message.toByteArray(), msg_length, remote, device_port);
            try
            {
                UDP.send(p);
            }
            catch (IOException e)
            {
            }
        }
        catch (IOException e1)
        {
        }
    }

    // sends a "TXDATA" command without checksum but with expected response length
    // returns whether the request was sent
    public boolean sendRequest(byte[] inbuf, byte responselen, byte syncbyte)
    {
        // flush input buffer
        FlushUDP();
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        String command = "TXDATA";
        try
        {
            message.write(command.getBytes());
            message.write(inbuf);
            message.write(responselen);
            message.write(syncbyte);
        }
        catch (IOException e)
        {
        }
        try
        {
            InetAddress remote = InetAddress.getByName(device_host);
            // "TXDATA" is 6 bytes, and responselen and syncbyte add 2 more, so the datagram is
            // inbuf.length + 8 bytes. A 5-byte request gives a 13-byte packet.
            int msg_length = inbuf.length + 8;
            DatagramPacket p = new DatagramPacket(message.toByteArray(), msg_length, remote, device_port);
            try
            {
                UDP.send(p);
            }
            catch (IOException e)
            {
                return false;
            }
        }
        catch (UnknownHostException e)
        {
            return false;
        }
        return true;
    }

    // removes all content from the UDP receive buffer (timeout = 10ms)
    public void FlushUDP()
    {
        // A datagram longer than 10 bytes is truncated but still consumed. The loop ends when the
        // 10 ms timeout throws.
        byte[] buf = new byte[10];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        do
        {
            try
            {
                // Callers must restore their own timeout after this, since the 10 ms setting stays
                // on the socket.
                UDP.setSoTimeout(10);
                UDP.receive(p);
            }
            catch (SocketException e)
            {
                return;
            }
            catch (IOException e)
            {
                return;
            }
        }
        while (p.getLength() > 0);
    }


// RESULT LISTENER INTERFACES -------------------------------------------------------------------------------------------------

    public interface PIODataListener
    {
        public void onData(Boolean result);
    }

    public interface PIOConfigListener
    {
        public void onConfigData(Boolean result);
    }

    public interface PIOAUXListener
    {
        public void onData(Boolean result);
    }

    public interface PIOFindDevicesListener
    {
        public void onFoundDevices(Boolean result);
    }

}
