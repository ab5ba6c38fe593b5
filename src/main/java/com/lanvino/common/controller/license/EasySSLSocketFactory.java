/*
 * Apache HttpClient socket factory that makes TLS sockets from a lazily created SSLContext. Before
 * returning any connected or layered socket, it checks the host name with the platform default
 * verifier. connectSocket binds if asked, connects with the connection timeout from params,
 * applies the socket timeout and then verifies. createSocket with an existing socket wraps it in
 * TLS and verifies it. All instances compare equal and share one hash, so a scheme registry treats
 * them as interchangeable.
 */
package com.lanvino.common.controller.license;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Wrapper for SSlSocketFactories, using the platform's default certificate and host name checks
 */
public class EasySSLSocketFactory implements LayeredSocketFactory, SocketFactory
{
	private SSLContext sslcontext = null;

	private static SSLContext createEasySSLContext() throws IOException
	{
		try
		{
			// Null managers and a null random source make init use the platform defaults; any
			// failure is rethrown as an IOException carrying its message.
			SSLContext context = SSLContext.getInstance("TLS");
		    	context.init(null, null, null);
		    	return context;
		} catch (Exception e)
		{
			throw new IOException(e.getMessage());
		}
	}

	@Override
	public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException, UnknownHostException, ConnectTimeoutException
	{
		int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
		int soTimeout = HttpConnectionParams.getSoTimeout(params);

		InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
		SSLSocket sslsock = (SSLSocket) (sock != null ? sock : createSocket());

		try
		{
			// Binds only when a local address or a positive port is given. A negative port with an
			// address becomes 0, so the system picks the port.
			if ((localAddress != null) || (localPort > 0))
			{
				// we need to bind explicitly
				if (localPort < 0)
				{
					// we have the freedom to choose what port to bind the socket to
					localPort = 0;
				}
				InetSocketAddress isa = new InetSocketAddress(localAddress, localPort);
				sslsock.bind(isa);
			}

			sslsock.connect(remoteAddress, connTimeout);
		} catch (IOException e)
		{
			// Only a socket created here is closed on failure; a socket the caller passed in is
			// left to the caller.
			if (sock == null) sslsock.close();
			throw e;
		}
		sslsock.setSoTimeout(soTimeout);
		verifyHost(sslsock, host);
		return sslsock;
	}

	private static void verifyHost(SSLSocket sslsock, String host) throws IOException
	{
		// getSession starts the handshake if needed, so a failed handshake also fails
		// verification. The socket is closed before the exception is thrown.
		if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslsock.getSession()))
		{
			sslsock.close();
			throw new SSLPeerUnverifiedException("Host name '" + host + "' could not be verified");
		}
	}

	@Override
	public Socket createSocket() throws IOException
	{
		return getSSLContext().getSocketFactory().createSocket();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException
	{
		SSLSocket sslsock = (SSLSocket) getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
		verifyHost(sslsock, host);
		return sslsock;
	}

	@Override
	public boolean equals(Object obj)
	{
		boolean result = false;
		if (obj != null)
		{
			if (obj.getClass().equals(EasySSLSocketFactory.class)) result = true;
		}

		return result;
	}

	public SSLContext getSSLContext() throws IOException
	{
		if (sslcontext == null)
		{
			sslcontext = createEasySSLContext();
		}
		return sslcontext;
	}

	@Override
	public int hashCode()
	{
		return EasySSLSocketFactory.class.hashCode();
	}

	@Override
	public boolean isSecure(Socket socket) throws IllegalArgumentException
	{
		return true;
	}
}
