/*
 * Tests the app's own WebSocket client against a java_websocket echo server that runs TLS on
 * loopback. setUp starts the server, waits for it to listen, then connects and handshakes the
 * client. Each test exchanges text, pings or a close, and tearDown disconnects the client before
 * stopping the server. The server's callbacks run on its own threads and hand connections,
 * handshakes and pong payloads to the test through blocking queues.
 */
package com.cyratia.share.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.Framedata;
import org.java_websocket.framing.PingFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebSocketTest {

    /** Echoes text over TLS on loopback and records the pongs it receives. */
    static class EchoServer extends WebSocketServer {
        /**
         * Counted down in onStart. setUp waits on it so the client never connects before the
         * server listens.
         */
        final CountDownLatch started = new CountDownLatch(1);
        /**
         * Each queue holds four items, and add throws once one is full. The single connection each
         * test opens stays well under that.
         */
        final BlockingQueue<WebSocket> connections = new ArrayBlockingQueue<>(4);
        final BlockingQueue<String> pongs = new ArrayBlockingQueue<>(4);
        final BlockingQueue<ClientHandshake> handshakes = new ArrayBlockingQueue<>(4);

        EchoServer() throws Exception {
            // Port 0 binds a free port, and getPort gives the real one once the server has
            // started.
            super(new InetSocketAddress("127.0.0.1", 0));
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = getClass().getResourceAsStream("/test-keystore.p12")) {
                keys.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, "changeit".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            // Only key managers are given, so the server presents the keystore's key. Trust
            // managers and randomness use the defaults.
            context.init(kmf.getKeyManagers(), null, null);
            setWebSocketFactory(new DefaultSSLWebSocketServerFactory(context));
        }

        public void onOpen(WebSocket conn, ClientHandshake handshake) { connections.add(conn); handshakes.add(handshake); }
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {}
        public void onMessage(WebSocket conn, String message) { conn.send(message); }
        public void onError(WebSocket conn, Exception ex) {}
        public void onStart() { started.countDown(); }

        @Override
        public void onWebsocketPong(WebSocket conn, Framedata f) {
            pongs.add(new String(f.getPayloadData().array(), f.getPayloadData().position(), f.getPayloadData().remaining()));
        }
    }

    EchoServer server;
    com.cyratia.share.network.WebSocket ws = new com.cyratia.share.network.WebSocket();

    @Before
    public void setUp() throws Exception {
        server = new EchoServer();
        server.start();
        assertTrue(server.started.await(10, TimeUnit.SECONDS));
        assertTrue(ws.connect("127.0.0.1", server.getPort()));
        // The reply must open with the 101 status line, which means the upgrade was accepted.
        assertTrue(ws.handshake("").startsWith("HTTP/1.1 101"));
    }

    @After
    public void tearDown() throws Exception {
        ws.disconnect();
        server.stop(1000);
    }

    @Test
    public void echoesTextMessages() throws Exception {
        ClientHandshake request = server.handshakes.take();
        // The key is 16 random bytes in Base64, which comes to 24 characters.
        assertEquals(24, request.getFieldValue("Sec-WebSocket-Key").length());
        // Checks sha1Base64 on a known key and GUID against its known accept value.
        assertEquals("s3pPLMBiTxaQ9kYGzzhZRbK+xOo=", com.cyratia.share.network.WebSocket.sha1Base64("dGhlIHNhbXBsZSBub25jZQ==258EAFA5-E914-47DA-95CA-C5AB0DC85B11"));

        ws.send_text("hello");
        assertEquals("hello", ws.receive_text());
        ws.send_text("second");
        assertEquals("second", ws.receive_text());

        // 70000 bytes exceeds 65535, so the frame needs the 64-bit length field instead of the
        // 16-bit one.
        String large = "x".repeat(70000);
        ws.send_text(large);
        String echoed = ws.receive_text();
        assertEquals(large.length(), echoed.length());
        assertTrue(large.equals(echoed));
    }

    @Test
    public void answersPingsAndReportsPongs() throws Exception {
        ws.ping("p");
        // The server answers the ping with a pong, which the client returns as text prefixed with
        // PONG.
        assertEquals("PONG: p", ws.receive_text());

        PingFrame ping = new PingFrame();
        ping.setPayload(ByteBuffer.wrap("s".getBytes()));
        server.connections.take().sendFrame(ping);
        // A server ping reaches the client as text prefixed with PING, and the server records the
        // client's pong.
        assertEquals("PING: s", ws.receive_text());
        // poll with a timeout fails on null instead of hanging if no pong arrives.
        assertEquals("s", server.pongs.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void serverCloseDisconnects() throws Exception {
        server.connections.take().close();
        // After a server close, receive_text yields no text and connected() reports false.
        assertEquals("", ws.receive_text());
        assertFalse(ws.connected());
    }

    @Test
    public void connectFailureIsReported() throws Exception {
        int port;
        // The port is bound and released at once, so nothing listens on it and the connect is
        // refused.
        try (ServerSocket unused = new ServerSocket(0)) {
            port = unused.getLocalPort();
        }
        com.cyratia.share.network.WebSocket other = new com.cyratia.share.network.WebSocket();
        assertFalse(other.connect("127.0.0.1", port));
        assertTrue(other.getError().contains("Connection refused"));
    }
}
