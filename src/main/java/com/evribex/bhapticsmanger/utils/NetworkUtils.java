/*
 * Network helpers. getMySubnet takes the first local address that starts with 192., 172. or 10.
 * and returns its first three octets. isReachableByTcp probes a host and port by sending a raw
 * HTTP GET over a short-lived socket. Both log problems and return null or false instead of
 * throwing.
 */
package com.evribex.bhapticsmanger.utils;

import android.util.Log;

import com.evribex.commons.utils.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkUtils {
    public static final String TAG = LogUtils.makeLogTag(NetworkUtils.class);

    public static String getMySubnet() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface interf = interfaces.nextElement();
                Enumeration<InetAddress> addresses = interf.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress addr = addresses.nextElement();
                    Log.e(TAG, "ip: " + addr.getHostAddress());
                    String ip = addr.getHostAddress();
                    // The test works on the text only, so IPv6 addresses never match and any 172.x
                    // address counts.
                    if (ip.startsWith("192.") || ip.startsWith("172.") || ip.startsWith("10.")) {
                        String[] octets = ip.split("\\.");
                        String prefix = "";
                        for (int i = 0; i < octets.length - 1; i++) {
                            prefix += octets[i] + ".";
                        }

                        Log.e(TAG, "getMySubnet: " + prefix);
                        return prefix;
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e(TAG, "checkHosts: ", ex);
        }
        // Null when no interface has a matching address or when enumeration fails.
        return null;
    }

    public static boolean isReachableByTcp(String host, int port) {
        // The socket is closed on every path, a failed probe included.
        try (Socket socket = new Socket()) {
            SocketAddress socketAddress = new InetSocketAddress(host, port);

            // The connect waits at most 300 ms, and the 500 ms read timeout set next bounds the
            // wait for a reply.
            socket.connect(socketAddress, 300);
            socket.setSoTimeout(500);
            OutputStream outputStream = socket.getOutputStream();
            InputStream inputStream = socket.getInputStream();

            String content = "GET http://" + host + ":" + port + "/v2/feedbacks HTTP/1.1\r\n" +
                    "Host: localhost:2006\r\n" +
                    "Connection: keep-alive\r\n" +
                    "User-Agent: Mozilla/5.0\r\n" +
                    "\r\n";

            byte[] requestContent = content.getBytes("UTF-8");
            outputStream.write(requestContent);
            outputStream.flush();

            // Any byte, or end of stream reported as -1, counts as reachable; only an IOException,
            // such as a refused connection or a read timeout, gives false.
            inputStream.read();

            Log.d(TAG, "isReachableByTcp: found " + host);
            return true;
        } catch (IOException e) {
            Log.v(TAG, "isReachableByTcp: " + e.getMessage());
            return false;
        }
    }

}
