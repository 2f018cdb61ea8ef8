/*
 * Broadcasts a UDP probe to each given address on port 3483 and parses each reply into a
 * ServerInfo until a timeout. run blocks the calling thread: it sends the probes, schedules stop
 * after timeoutMs, then receives until the socket is closed or times out. Results are sorted and
 * de-duplicated by name and go to the listener once through onServersFound; an IOException from
 * setting up the socket or sending goes to onError instead.
 */
package com.garmerex.android.squeezectrl.discovery;

import android.util.Log;

import com.garmerex.android.squeezectrl.ServerInfo;
import com.garmerex.android.squeezectrl.SqueezeUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class ServerSearchTask implements Runnable {
    /**
     * Static and single-threaded, so the delayed stops of all instances run one after another on
     * this one thread.
     */
    private final static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private final static byte[] packetData = "".getBytes();
    private final InetAddress[] addresses;
    /**
     * Set by stop on the scheduler thread and read by the receive loop; stop also closes the
     * socket, which is what unblocks a pending receive.
     */
    private boolean stopped ;
    private final ServerSearchListener listener;
    private DatagramSocket socket;

    private Runnable stopper = new Runnable() {
        @Override
        public void run() {
            stop();
        }
    };
    /**
     * Compares by name only, so the TreeSet treats two replies with the same name as one server
     * and keeps the first.
     */
    private Comparator<ServerInfo> mServerComparator = new Comparator<ServerInfo>()	{
        public int compare(ServerInfo first, ServerInfo second) {
            return first.name.compareTo(second.name);
        }
    };
    private int timeoutMs;

    public interface ServerSearchListener {
        public void onServersFound(List<ServerInfo> servers);
        public void onError(final String message);
    }

    public ServerSearchTask(InetAddress[] addresses, int timeout, ServerSearchListener listener){
        stopped= false;
        this.timeoutMs = timeout;
        this.listener = listener;
        this.addresses = addresses;
    }

    public void stop() {
        stopped = true;
        if(socket!=null) {
            socket.disconnect();
            socket.close();
        }
    }

    public void run() {
        try {
            Log.d("", "start");
            stopped = false;
            Set<ServerInfo> serverInfo = new TreeSet<ServerInfo>(mServerComparator);


            byte receiveData[] = new byte[1024];
            DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);

            socket = new DatagramSocket();

            socket.setBroadcast(true);
            // This is 100 ms past the scheduled stop, so normally the stopper closes the socket
            // first and receive fails with a SocketException; the timeout only ends the loop if
            // that stop comes late.
            socket.setSoTimeout(timeoutMs + 100);

            for(InetAddress broadcastAddress:addresses) {
                DatagramPacket sendPacket = new DatagramPacket(packetData,packetData.length,
                        broadcastAddress, 3483);
                socket.send(sendPacket);
            }

            scheduler.schedule(stopper,timeoutMs, TimeUnit.MILLISECONDS);
            do {
                try {
                    socket.receive(receivePacket);
                }
                catch (final SocketTimeoutException | SocketException e)
                {
                    // Either a timeout or the socket being closed by stop ends the loop after this
                    // pass.
                    stopped = true;
                }
                if(!stopped)
                {
                    if (receivePacket.getLength() > 0) {
                        // The sender's address is the default host; an IPAD entry below replaces
                        // it.
                        String host = receivePacket.getAddress().getHostAddress();
                        byte[] buf = receivePacket.getData();
                        int len = receivePacket.getLength();
                        String name = null;
                        String json = null;
                        String uuid = null;

                        // After the first byte the reply holds entries of a 4-byte tag,
                        // a 1-byte length and the value
                        int i = 1;
                        // Parsing stops once fewer than six bytes remain after i. Example with len
                        // 12 and a length byte of 5: the tag is bytes 1 to 4, the length byte is
                        // at 5, 6 + 5 = 11 fits within 12, the value is bytes 6 to 10, i becomes
                        // 11, and the loop ends.
                        while(i + 5 < len) {
                            String type = new String(buf, i, 4, "UTF-8");
                            i += 4;
                            int length = ((int)buf[i]) & 0xff;
                            // A length running past the datagram ends parsing, keeping the entries
                            // already read.
                            if (i + 1 + length > len) {
                                break;
                            }
                            String value = new String(buf, ++i, length, "UTF-8");
                            i = i + length;

                            // Unknown tags are skipped; if a tag repeats, its last value wins.
                            switch (type) {
                                case "NAME":
                                    name = value;
                                    break;
                                case "UUID":
                                    uuid = value;
                                    break;
                                case "JSON":
                                    json = value;
                                    break;
                                case "IPAD":
                                    host = value;
                                    break;
                            }
                        }

                        ServerInfo info = new ServerInfo(name,host,json);
                        info.uuid = uuid;
                        // The MAC lookup uses the final host, after any IPAD override.
                        info.macAddress = SqueezeUtils.getMacFromArp(host);
                        serverInfo.add(info);

                        // receive shrinks the packet's length to each datagram's size; resetting
                        // the data restores the full 1024-byte length so later replies are not cut
                        // short.
                        receivePacket.setData(receiveData);
                    }
                }
            }
            while (!stopped);

            Log.d("", "end. Servers found " + serverInfo.size());
            listener.onServersFound(new ArrayList<>(serverInfo));
        } catch (IOException e) {
            Log.e("", "Error finding servers: " + e.toString());
            e.printStackTrace();
            listener.onError(e.toString());
        }
        finally
        {
            // Runs on every exit path, including after onError, whether or not stop has already
            // closed the socket.
            if(socket!=null) {
                socket.disconnect();
                socket.close();
            }
        }
    }
}
