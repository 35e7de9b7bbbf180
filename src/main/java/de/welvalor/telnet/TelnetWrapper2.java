/*
 * Opens a TCP socket for a telnet session and routes all traffic through an anonymous protocol
 * handler. The read method feeds socket bytes into the handler and returns what its negotiate step
 * yields, while the handler's write callback and the write and flush methods send bytes to the
 * socket. The written flag records that any output went out and is reported by isWrited. connect
 * must run before reading or writing, since it alone sets in and out.
 */
package de.welvalor.telnet;

import com.alvonor.touchPTT.TerminalView;

import de.welvalor.jta.Wrapper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TelnetWrapper2 extends Wrapper {

    private Socket socket = null;

    private boolean written = false;
    /**
     * The handler reports a vt320 terminal of TerminalView's fixed size and ignores end-of-record
     * and echo notices.
     */
    protected TelnetProtocolHandler handler = new TelnetProtocolHandler() {
        @Override
        public String getTerminalType() {
            return "vt320";
        }

        @Override
        public Dimension getWindowSize() {
            return new Dimension(TerminalView.TERM_WIDTH, TerminalView.TERM_HEIGHT);
        }

        @Override
        public void write(byte[] b) throws IOException {
            TelnetWrapper2.this.out.write(b);
            written = true;
        }

        @Override
        public void notifyEndOfRecord() {
        }

        @Override
        public void setLocalEcho(boolean echo) {
        }
    };

    @Override
    public void connect(String host, int port) throws Exception {
        try{
            this.host = host;
            socket = new Socket();
            // Lingering with a zero timeout makes close reset the connection at once, dropping
            // unsent data.
            socket.setSoLinger(true, 0);
            socket.setKeepAlive(true);
            // Zero means reads block until data or end of stream arrives.
            socket.setSoTimeout(0);
            InetSocketAddress addr = new InetSocketAddress(host, port);
            socket.connect(addr);
            in = socket.getInputStream();
            out = socket.getOutputStream();

        } catch (Exception e) {
            System.err.println("Wrapper2: " + e);
            // The half-opened socket is closed before the error is rethrown, so the handler reset
            // on the next line only runs after success.
            disconnect();
            throw e;
        }
        handler.reset();
    }


    @Override
    public void disconnect() throws IOException {
        handler.reset();
        if( null != socket){
            try {
                socket.shutdownInput();
                socket.shutdownOutput();
                socket.close();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void flush() throws IOException {
        out.flush();
        written = true;
    }

    public TelnetProtocolHandler getHandler() {
        return handler;
    }

    public boolean isWrited() {
        return written;
    }



    @Override
    public int read(byte[] raw) throws IOException {
        int n;

        // Data the handler already holds is returned before the socket is read; a negative result
        // falls through to reading.
        do {
            n = handler.negotiate(raw);
            if (n > 0)
                return n;
        } while (n == 0); /* loop */

        while (true) {

            do {
                n = handler.negotiate(raw);
                if (n > 0)
                    return n;
            } while (n == 0); /* loop */

            // A negative count means end of stream and is passed straight back.
            n = in.read(raw);

            if (n < 0)
                return n;

            // If negotiating the fed bytes yields nothing, the loop reads the socket again.
            handler.inputfeed(raw, n);

            n = handler.negotiate(raw);
            if (n > 0)
                return n;
        }
    }

    @Override
    public String send(String cmd) throws IOException {
        return send(cmd.getBytes());
    }

    public void setWindowSize(int c, int r) throws IOException {
        handler.setWindowSize(c, r);
    }

    @Override
    public void write(char c) throws IOException {
        out.write(c);
        written = true;
    }

    @Override
    public String send(byte[] cmd) throws IOException {
        // With a prompt set, the reply is the output waited for up to that prompt; otherwise null.
        handler.transpose(cmd);
        if (getPrompt() != null)
            return waitfor(getPrompt());
        else
            return null;
    }

    @Override
    public void write(int i) throws IOException {
        out.write(i);
        written = true;
    }
}
