package com.jaltato.unistepnet.main;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import com.jaltato.dayangek.PhoneApplication;
import com.jaltato.dayangek.log.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The terminal's TCP link: one connection per channel, each on its own thread. On connecting it
 * sends the terminal's serial number as one line; a lost connection is retried while linkCount
 * allows. The system property "link.host." + host ("host" or "host:port") points a host of the
 * code at another address, e.g. -Dlink.host.tcp.example=127.0.0.1:5051.
 */
public class LinkService extends Service {

    private static final String TAG = "LinkService";
    private static final int CONNECT_TIMEOUT = 10000;
    private static final long RETRY_DELAY = 5000;
    private static final int MAX_RETRY = 5;

    /** Channels by number; null until the service runs. */
    public static Map<Integer, IpInfo> ipInfoMap;
    public static SocketClient socketClient;
    public static String terminalSn;
    /** Connection attempts since the last one that succeeded. */
    public static int linkCount = 0;

    private final IBinder binder = new LocalBinder();
    private static PhoneApplication application;

    public class LocalBinder extends Binder {
        public LinkService getService() {
            return LinkService.this;
        }
    }

    /** The serial number falls back to the session's device number when none was given. */
    public void setApplication(PhoneApplication app) {
        application = app;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (socketClient == null) {
            ipInfoMap = new ConcurrentHashMap<>();
            socketClient = new SocketClient();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        for (Integer channel : ipInfoMap.keySet()) {
            socketClient.closeSocket(channel);
        }
        super.onDestroy();
    }

    /** One channel's address and state; linkState is 1 while connected. */
    public static class IpInfo {
        public volatile int linkState = 0;
        String host;
        int port;
        volatile boolean closed = true;
        volatile int generation = 0;
        volatile Socket socket;
    }

    public static class SocketClient {

        /** The last two arguments ("" and 0 where the code calls it) are not used. */
        public void setTcpParams(int channel, String host, int port, String backupHost, int backupPort) {
            IpInfo info = ipInfoMap.get(channel);
            if (info == null) {
                info = new IpInfo();
                ipInfoMap.put(channel, info);
            }
            info.host = host;
            info.port = port;
        }

        public void createSocket(int channel) {
            IpInfo info = ipInfoMap.get(channel);
            if (info == null || !info.closed) {
                return;
            }
            info.closed = false;
            int generation = ++info.generation;
            new Thread(() -> run(info, generation), "link-" + channel).start();
        }

        public void closeSocket(int channel) {
            IpInfo info = ipInfoMap.get(channel);
            if (info == null) {
                return;
            }
            info.closed = true;
            info.linkState = 0;
            Socket socket = info.socket;
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    LogUtils.i(TAG, "close: " + e.getMessage());
                }
            }
        }

        private void run(IpInfo info, int generation) {
            while (!info.closed && info.generation == generation) {
                linkCount++;
                link(info);
                if (info.closed || info.generation != generation || linkCount > MAX_RETRY) {
                    break;
                }
                try {
                    Thread.sleep(RETRY_DELAY);
                } catch (InterruptedException e) {
                    break;
                }
            }
            if (info.generation == generation) {
                info.closed = true;
            }
        }

        /** Holds one connection until it ends. */
        private void link(IpInfo info) {
            int port = info.port;
            String address = System.getProperty("link.host." + info.host, info.host);
            int colon = address.indexOf(':');
            if (colon > 0) {
                port = Integer.parseInt(address.substring(colon + 1));
                address = address.substring(0, colon);
            }
            Socket socket = new Socket();
            info.socket = socket;
            try {
                socket.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT);
                String sn = terminalSn;
                if (TextUtils.isEmpty(sn) && application != null) {
                    sn = application.session.deviceNumber;
                }
                OutputStream out = socket.getOutputStream();
                out.write(((sn == null ? "" : sn) + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                linkCount = 0;
                info.linkState = 1;
                InputStream in = socket.getInputStream();
                byte[] buffer = new byte[512];
                while (in.read(buffer) != -1) {
                    // the server's messages are not used by the app
                }
            } catch (IOException e) {
                LogUtils.i(TAG, "link " + address + ":" + port + ": " + e.getMessage());
            } finally {
                if (info.socket == socket) {
                    info.socket = null;
                    info.linkState = 0;
                }
                try {
                    socket.close();
                } catch (IOException e) {
                    LogUtils.i(TAG, "close: " + e.getMessage());
                }
            }
        }
    }
}
