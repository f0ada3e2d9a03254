/*
 * Implements a minimal WebSocket endpoint over an SSL_Socket that can open the connection as a
 * client (handshake) or answer one (accept). After connect and one of the two handshakes,
 * send_frame builds outgoing frames and read_frame parses incoming ones, while receive_text
 * assembles text messages and answers ping and close frames. Every read goes one byte at a time
 * through NEXT_BYTE, and a negative value ends the current operation. The host stored by connect
 * also decides whether outgoing frames are masked.
 */
package com.cyratia.share.network;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Random;

public class WebSocket {
    
    SSL_Socket sock;
    String host;
    int port;
    
    /**
     * Its length also caps the initial capacity of the stream that read_frame assembles a frame
     * into.
     */
    byte[] buffer = new byte[1024];
    int buf_bytes = 0;
    int buf_p = buffer.length;
    
    
    //{{ HELPERS /////////////////////////////////////////////////////////////////////////////////////
    
    static byte OPCODE_TEXT         = 0x01;
    /**
     * These values match the opcode field, the low four bits of a frame's first byte, which
     * receive_text compares against.
     */
    static byte OPCODE_BINARY       = 0x02;
    static byte OPCODE_CONTINUATION = 0x00;
    
    static byte OPCODE_PING  = 0x09;
    static byte OPCODE_PONG  = 0x0A;
    static byte OPCODE_CLOSE = 0x08;
    
    static byte OPCODE_ERROR      = -1;
    
    
    /**
     * Hashes the UTF-8 bytes of s with SHA-1 and returns the 20-byte digest as one line of Base64
     * (28 characters); any exception leaves res null, so the result is then an empty string.
     */
    static String sha1Base64(String s) {
        
        MessageDigest digest=null;
        byte[] res=null;
        
        try {
            digest = MessageDigest.getInstance("SHA-1");
            digest.update(s.getBytes("UTF-8"));
            res = digest.digest();
            
        }catch (Exception e){}
        
        return res!=null ? Base64.encodeToString(res, Base64.NO_WRAP) : "";
    }
    
    //}} /////////////////////////////////////////////////////////////////////////////////////////////
    
    
    
    public WebSocket() {
        
        sock = new SSL_Socket();
        // The connect timeout defaults to five seconds; both timeouts can be changed through the
        // setters below.
        sock.setConnectTimeout(5000);
        sock.setReceiveTimeout(0);
    }
    
    
    
    public void setConnectTimeout(int ms) {
        sock.setConnectTimeout(ms);
    }
    
    public void setReceiveTimeout(int ms) {
        sock.setReceiveTimeout(ms);
    }
    
    
    public boolean connected() {
        return sock.connected();
    }
    
    public boolean connect(String host, int port) {
        
        // host and port are kept because the handshake Host and Origin headers use them and
        // send_frame masks only when host is non-empty.
        this.host = host;
        this.port = port;
        
        return sock.connect(host, port);
    }
    
    public int NEXT_BYTE() {
        // Every reader in this class pulls single bytes through here; a negative result is treated
        // everywhere as end of input or failure.
        return sock.receiveByte();
    }
    
    public String getError() {
        return sock.getError();
    }
    
    public boolean disconnect() {
        writeLog("WEBSOCKET: DISCONNECT");
        return sock.disconnect();
    }
    
    /**
     * Performs the client side of the opening handshake for the path ext and returns the raw
     * response headers; the returned text is not validated here.
     */
    public String handshake(String ext) {
        
        // create the challenge
        
        Random rnd = new Random();
        
        // 16 random bytes encode to a 24-character Base64 key for the Sec-WebSocket-Key header.
        byte[] random_buf = new byte[16];
        
        for (int i=0; i<random_buf.length; i++)
            random_buf[i] = (byte) rnd.nextInt(256);
        
        String secKey = Base64.encodeToString(random_buf, Base64.NO_WRAP);
        
        // send handshake
        
        String response = "";
        
        String request = "GET /" + ext + " HTTP/1.1\r\n";
        request += "Host: " + host + ":" + port + "\r\n";
        request += "Upgrade: websocket\r\n";
        request += "Connection: Upgrade\r\n";
        request += "Sec-WebSocket-Key: " + secKey + "\r\n";
        request += "Origin: " + host + "\r\n";
        request += "Sec-WebSocket-Version: 13\r\n";
        request += "\r\n";
        
        sock.sendString(request);
        
        // Reads until the blank line that ends the headers, casting each byte straight to a char;
        // end of input stops the loop with what was read so far, and no byte past the headers is
        // consumed, so the first frame stays unread.
        while (response.length() < 4 || !response.endsWith("\r\n\r\n")) {
            
            int c = NEXT_BYTE();
            if (c < 0) break;
            
            response += (char) c;
        }
        
        return response;
    }
    
    /**
     * Answers the client's opening handshake: reads its request headers, derives
     * Sec-WebSocket-Accept from its key and always replies 101, returning true without checking
     * the request.
     */
    boolean accept() {
        
        // Fixed GUID that the WebSocket handshake appends to the client key before hashing.
        String websocketGuid = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
        
        buf_bytes = 0;
        buf_p = buffer.length;
        
        // receive challenge
        
        String challenge = "", secretKey = "";
        
        while (challenge.length() < 4 || !challenge.endsWith("\r\n\r\n")) {
            
            int c = NEXT_BYTE();
            if (c < 0) break;
            
            challenge += (char) c;
        }
        
        // extract challenge key
        
        String tag = "Sec-WebSocket-Key:";
        // If the key header is absent, secretKey stays empty and the reply is derived from the
        // GUID alone.
        int i = challenge.indexOf(tag);
        
        if (i != -1) {
            i += tag.length();
            int ii = challenge.indexOf("\r\n", i);
            if (ii != -1)
                secretKey = challenge.substring(i, ii).trim();
        }
        
        // compute encode challenge
        
        secretKey += websocketGuid;
        // The reply value is Base64(SHA-1(key + GUID)), which the client recomputes from the key
        // it sent.
        secretKey = sha1Base64(secretKey);
        
        sock.sendString("HTTP/1.1 101 Switching Protocols\r\n");
        sock.sendString("Upgrade: websocket\r\n");
        sock.sendString("Connection: Upgrade\r\n");
        sock.sendString("Sec-WebSocket-Accept: "+secretKey+"\r\n");
        sock.sendString("\r\n");
        
        return true;
    }
    
    //}} HANDSHAKE ////////////////////////////////////////////////////////////////////////////////////////
    
    
    
    //{{ FRAME ///////////////////////////////////////////////////////////////////////////////////////
    
    public boolean send_frame(byte opcode, byte[] text, int pdl) {
        
        if (!sock.connected()) return false;
        
        // pdl is how many leading bytes of text to skip, so only text[pdl..] is sent; receive_text
        // passes 1 to echo a received frame without its header byte.
        int tl = text.length-pdl;
        
        // len counts the 2 fixed header bytes plus the payload; payloads of 126 to 65534 bytes add
        // a 2-byte length, larger ones an 8-byte length, and 4 mask bytes follow when masking.
        // Example: tl = 300 gives 304 bytes, or 308 masked.
        int len = tl+2;
        
        if (tl >= 0x0000FFFF) len += 8;
        else if (tl >= 126) len += 2;
        
        byte[] out = new byte[!host.equals("") ? len+4 : len];
        
        // FIN is always set, so every message goes out as one unfragmented frame.
        out[0] = (byte) (0x80 | opcode);
        
        int p = 2;
        
        if (tl < 126) {
            
            out[1] = (byte) tl;
            p = 2;
        }
        else if (tl < 0x0000FFFF){
            
            // Example: tl = 300 writes the code 126, then 0x01 and 0x2C, the big-endian 16-bit
            // length.
            out[1] = (byte) (126 & 0xFF);
            
            out[2] = (byte) ((tl >> 8) & 0xFF);
            out[3] = (byte) ((tl >> 0)  & 0xFF);
            
            p = 4;
        }
        else {
            
            out[1] = (byte) (127 & 0xFF);
            
            // The long casts make these real 64-bit shifts, yielding zero for the upper bytes; an
            // int shifted by 56 would in Java shift by 24 instead.
            out[2] = (byte) (((long) tl >> 56) & 0xFF);
            out[3] = (byte) (((long) tl >> 48) & 0xFF);
            out[4] = (byte) (((long) tl >> 40) & 0xFF);
            out[5] = (byte) (((long) tl >> 32) & 0xFF);
            out[6] = (byte) ((tl >> 24) & 0xFF);
            out[7] = (byte) ((tl >> 16) & 0xFF);
            out[8] = (byte) ((tl >> 8)  & 0xFF);
            out[9] = (byte) ((tl >> 0)  & 0xFF);
            
            p = 10;
        }
        
        // frames are masked only when a host is set
        
        byte[] mask = new byte[4];
        
        if (!host.equals("")) {
            
            // Sets the mask bit in the second byte next to the length code already stored there.
            out[1] = (byte) (out[1] | 0x80);
            
            // mask challenge
            
            Random rnd = new Random();
            
            for (int i=0; i<mask.length; i++) {
                
                mask[i] = (byte) rnd.nextInt(256);
                out[p++] = mask[i];
            }
        }
        
        // add the text to the out frame
        
        for (int i=0; i<tl; i++) {
            // Each payload byte is XORed with mask byte i % 4, cycling through the four mask
            // bytes.
            out[p++] = (byte)(text[i+pdl] ^ mask[i % 4]);
        }
        
        // The frame goes out in one call, and true is returned regardless of how the send went.
        sock.sendBytes(out);
        
        return true;
    }
    
    //}} FRAME ///////////////////////////////////////////////////////////////////////////////////////
    
    
    
    //{{ RECEIVE ///////////////////////////////////////////////////////////////////////////////////////
    
    byte[] read_frame() {
        
        // Returns the frame as one array, the raw first header byte followed by the unmasked
        // payload, or null when not connected or any byte is missing.
        if (!sock.connected()) return null;
        
        int first = NEXT_BYTE();
        if (first < 0) return null;
        
        int b = NEXT_BYTE();
        if (b < 0) return null;
        
        boolean hasMask = (b & 0x80) != 0;
        long len = b & 0x7F;
        
        // Length codes 126 and 127 mean a 2- or 8-byte big-endian length follows. Example: 0x01
        // 0x2C after code 126 gives len 300.
        if (len > 0x7D) {
            
            int pll = 0;
            
            if (len == 0x7E) pll = 2;
            if (len == 0x7F) pll = 8;
            
            len = 0;
            
            for (int i=0; i<pll; i++) {
                int c = NEXT_BYTE();
                if (c < 0) return null;
                len = (len << 8) | c;
            }
        }
        
        // An 8-byte length with its top bit set makes len negative; it is rejected along with
        // lengths too large for an array.
        if (len < 0 || len > Integer.MAX_VALUE - 1) return null;
        
        int pl = (int) len;
 
        int[] mask = new int[4];
        
        if (hasMask) {
            for (int i=0; i<4; i++) {
                int c = NEXT_BYTE();
                if (c < 0) return null;
                mask[i] = c;
            }
        }
        
        // out[0] holds the header byte (FIN + opcode), the payload follows
        
        ByteArrayOutputStream out = new ByteArrayOutputStream(1 + Math.min(pl, buffer.length));
        out.write(first);
        
        for (int i=1; i<=pl; i++) {
            int c = NEXT_BYTE();
            if (c < 0) return null;
            // Payload byte i-1 is XORed with mask byte (i-1) % 4, undoing the sender's masking.
            out.write((c ^ mask[(i-1) % 4]) & 0xFF);
        }
        
        return out.toByteArray();
    }
    
    /**
     * Reads frames until a final text or continuation frame arrives, concatenating text payloads;
     * ping, pong and close frames end the call early with their own result.
     */
    public String receive_text() {
        writeLog("WEBSOCKET: receive_text");
        
        boolean FIN = false;
        int OPCODE = -1;
        
        String out = "";
        
        // The loop continues while FIN is clear or the opcode is not text or continuation, so
        // non-final fragments and binary frames are read, and binary payloads are dropped.
        while (!FIN || !(OPCODE == OPCODE_TEXT || OPCODE == OPCODE_CONTINUATION)) {
            
            byte[] buf = read_frame();
            
            // A read failure ends the loop and returns whatever text was collected so far.
            if (buf == null) {
                writeLog("WEBSOCKET: buf == null");
                break;
            }
            
            writeLog("buf.length = " + buf.length);
            
            FIN = (buf[0] & 0x80) != 0;
            OPCODE = buf[0] & 0x0F;
            
            if (OPCODE == OPCODE_ERROR) {
                writeLog("OPCODE_ERROR");
                disconnect();
                return "";
            }
            
            if (OPCODE == OPCODE_PING) {
                writeLog("PING --> PONG");
                // The ping payload is echoed as a pong by skipping buf's header byte, and it is
                // returned with a PING: prefix instead of message text.
                send_frame(OPCODE_PONG, buf, 1);
                return "PING: " + new String(buf, 1, buf.length-1);
            }
            
            if (OPCODE == OPCODE_PONG) {
                writeLog("OPCODE_PONG");
                return "PONG: " + new String(buf, 1, buf.length-1);
            }
            
            if (OPCODE == OPCODE_CLOSE) {
                writeLog("OPCODE_CLOSE");
                
                // The close frame is echoed with its payload before the socket is closed.
                send_frame(OPCODE_CLOSE, buf, 1);
                
                disconnect();
                return "";
            }
            
            if (OPCODE == OPCODE_TEXT || OPCODE == OPCODE_CONTINUATION)
                out += new String(buf, 1, buf.length-1);
        }
        
        return out;
    }
    
    //}} RECEIVE ///////////////////////////////////////////////////////////////////////////////////////
    
    
    

    public void send_text(String text) {
        // These helpers each send one final frame and discard send_frame's result; String payloads
        // use the platform default charset.
        send_frame(OPCODE_TEXT, text.getBytes(), 0);
    }
    
    public void send_data(byte[] data) {
        send_frame(OPCODE_BINARY, data, 0);
    }
    
    public void ping(String text) {
        send_frame(OPCODE_PING, text.getBytes(), 0);
    }

    public void pong(String data) {
        send_frame(OPCODE_PONG, data.getBytes(), 0);
    }
    
    /**
     * Empty hooks, so the log lines written above go nowhere unless a subclass overrides writeLog.
     */
    public void writeLog(String msg) {}

    public void acknowledge(String method, String path) {}

    public void showToast(String m) {}


}
