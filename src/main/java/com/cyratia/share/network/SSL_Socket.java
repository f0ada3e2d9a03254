/*
 * Wraps one TLS client connection at a time, and connect() replaces any earlier socket. While none
 * is open, sends do nothing and reads return -1. Errors never throw: each catch stores the
 * exception text in error, and later successes do not clear it.
 */
package com.cyratia.share.network;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A TLS client socket from the platform's default SSL socket factory, read through a buffer.
 * Each failure is kept as the text that getError() returns.
 */
public class SSL_Socket {

    SSLSocket socket;
    InputStream in;
    OutputStream out;
    int connect_timeout = 5000;
    int receive_timeout = 0;
    String error = "";

    public void setConnectTimeout(int ms) {
        connect_timeout = ms;
    }

    /** 0 waits for ever. */
    public void setReceiveTimeout(int ms) {
        receive_timeout = ms;
        try {
            // Also applied to an open socket, so the change takes effect from the next read.
            if (socket != null) socket.setSoTimeout(ms);
        } catch (IOException e) {
            error = e.toString();
        }
    }

    public boolean connect(String host, int port) {
        disconnect();
        try {
            socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
            // Creating the socket unconnected lets connect apply connect_timeout. The explicit
            // handshake makes certificate and protocol failures show up here rather than on the
            // first read or write.
            socket.connect(new InetSocketAddress(host, port), connect_timeout);
            socket.setSoTimeout(receive_timeout);
            socket.startHandshake();
            in = new BufferedInputStream(socket.getInputStream());
            out = socket.getOutputStream();
            return true;
        } catch (IOException e) {
            error = e.toString();
            // Closes a half-open socket, so connected() is false after a failure.
            disconnect();
            return false;
        }
    }

    public boolean connected() {
        // isConnected stays true after close, so isClosed is checked too.
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    /** The next byte 0..255, or -1 at the end of the stream, on an error or a time-out. */
    public int receiveByte() {
        if (!connected()) return -1;
        try {
            return in.read();
        } catch (IOException e) {
            error = e.toString();
            return -1;
        }
    }

    public void sendString(String s) {
        // getBytes() uses the platform default charset.
        sendBytes(s.getBytes());
    }

    public void sendBytes(byte[] bytes) {
        if (!connected()) return;
        try {
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            error = e.toString();
        }
    }

    public String getError() {
        return error;
    }

    public boolean disconnect() {
        if (socket == null) return false;
        try {
            socket.close();
            return true;
        } catch (IOException e) {
            error = e.toString();
            return false;
        } finally {
            // Cleared even if close throws, so the next connect starts fresh. in and out still
            // reference the old streams, but connected() guards every use.
            socket = null;
        }
    }
}
