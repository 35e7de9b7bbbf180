/*
 * Builds TLS sockets from an SSLContext that uses an optional custom trust manager, and restricts
 * every SSLSocket it hands out to the protocols found once at class load. A static block probes
 * the platform's default factory for supported protocols and keeps those without "SSL" in their
 * name. Each createSocket overload delegates to the context's factory, then applies that protocol
 * list when the result is an SSLSocket.
 */
package com.alvonor.GetHttpResponse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public class SSLSocketFactoryCompat extends SSLSocketFactory {

	 static String[] enabledProtocols,cipherSuites;
	 static {
	        try {
	            // An unconnected probe socket is made from the default factory only to read which
	            // protocols the platform supports.
	            SSLSocket sslSocket = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
	            if(sslSocket!=null) {

	            List<String> protocols = new LinkedList<String>();
	            for (String protocol : sslSocket.getSupportedProtocols()) {
	                // The match ignores case, so a name such as SSLv3 is dropped while TLSv1.2 is
	                // kept.
	                if (!protocol.toUpperCase().contains("SSL"))
	                    protocols.add(protocol);

	                }
	            	enabledProtocols = protocols.toArray(new String[protocols.size()]);
	            }
	        	} catch (IOException e) {
	        		// An IOException from the probe is rethrown unchecked, so class initialization
	        		// fails and the class cannot be used.
	        		throw new RuntimeException(e);
	        		}
	    		}

    private SSLSocketFactory delegate;

    public SSLSocketFactoryCompat(X509TrustManager customTrustManager)  {
        try {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // A null trust manager array makes SSLContext.init fall back to the platform's
                // default trust managers, so passing null gives standard certificate checking.
                sslContext.init(null, customTrustManager != null ? 
                				new X509TrustManager[] {customTrustManager} : null, null);
                delegate = sslContext.getSocketFactory();

        		} catch (GeneralSecurityException e) {
        			// Any failure to obtain or initialize the TLS context ends construction with
        			// an error, so a built instance always has a delegate.
        			throw new AssertionError(); // The system has no TLS. Just give up.
        			}
            }

    private void configureSocket(SSLSocket socket) {
        // If the static probe returned no socket, enabledProtocols stays null and the socket keeps
        // the delegate's default protocols.
        if (enabledProtocols != null)
            socket.setEnabledProtocols(enabledProtocols);

		}

    @Override
    public Socket createSocket() throws IOException {
        // This overload returns an unconnected socket, so the protocol list is in place before any
        // handshake.
        Socket socket = delegate.createSocket();
        if (socket instanceof SSLSocket)
            configureSocket((SSLSocket) socket);

        return socket;

    	}

    @Override
    public String[] getDefaultCipherSuites() {
        return cipherSuites;
		}

    @Override
    public String[] getSupportedCipherSuites() {
        return cipherSuites;
		}

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an existing socket s; autoClose decides whether closing the TLS socket
        // also closes s.
        Socket socket = delegate.createSocket(s, host, port, autoClose);
        if (socket instanceof SSLSocket)
            configureSocket((SSLSocket) socket);
        return socket;

    	}

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        Socket socket = delegate.createSocket(host, port);
        if (socket instanceof SSLSocket)
            configureSocket((SSLSocket) socket);
        return socket;

    	}

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
            throws IOException, UnknownHostException {
        Socket socket = delegate.createSocket(host, port, localHost, localPort);
        if (socket instanceof SSLSocket)
            configureSocket((SSLSocket) socket);
        return socket;

    	}

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        Socket socket = delegate.createSocket(host, port);
        if (socket instanceof SSLSocket)
            configureSocket((SSLSocket) socket);
        return socket;

    	}

    @Override
    public Socket createSocket(
    		InetAddress address, int port, InetAddress localAddress, int localPort)
            		throws IOException {
        Socket socket = delegate.createSocket(address, port, localAddress, localPort);
        if (socket instanceof SSLSocket)
            configureSocket((SSLSocket) socket);
        return socket;

    	}
		}
