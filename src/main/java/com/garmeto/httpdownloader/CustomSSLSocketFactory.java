/*
 * Wraps a TLS SSLSocketFactory so that each socket it creates gets extra setup. On Android API
 * 16–19 every supported protocol is enabled, and if verbose logging was on when the factory was
 * built, a listener logs the negotiated protocol, cipher and peer. Callers go through
 * getSSLSocketFactory. With no trust manager they share one lazily built, double-checked singleton
 * that uses the platform's default trust. A supplied TrustManager yields a fresh, uncached
 * factory. The nested TrustManager delegates to the system X509TrustManager, which is cached the
 * same way, so subclasses need only override the server check.
 */
package com.garmeto.httpdownloader;

import android.os.Build;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CustomSSLSocketFactory extends SSLSocketFactory
{
	/**
	 * Empty arrays serve only as monitors; each one guards the lazy creation of the matching
	 * volatile field below.
	 */
	private static final Object m_CustomSSLSocketFactoryLock = new Object[0];
	private static final Object m_X509TrustManagerLock = new Object[0];
	
	/**
	 * Volatile so that the unlocked first check in each getter sees a fully built instance that
	 * was published inside the synchronized block.
	 */
	private static volatile SSLSocketFactory m_CustomSSLSocketFactory;
	private static volatile X509TrustManager m_X509TrustManager;
	
	//check android version within jellybean or kitkat
	private static final boolean IS_JELLYBEAN_OR_KITKAT = Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT < 20;
	
	private final SSLSocketFactory m_Factory;
	private final CustomHandshakeCompletedListener m_HandshakeListener;
	/**
	 * A null array makes SSLContext.init fall back to the installed providers' default trust
	 * managers. The listener is decided once here, so turning verbose logging on later does not
	 * add it to a factory that already exists.
	 */
	private CustomSSLSocketFactory(TrustManager[] trustManagers) throws KeyManagementException, NoSuchAlgorithmException
	{
		SSLContext context = SSLContext.getInstance("TLS");
		
		context.init(null, trustManagers, null);
		
		m_Factory = context.getSocketFactory();
		
		m_HandshakeListener = HttpDownloadLogger.LOG_VERBOSE ? new CustomHandshakeCompletedListener() : null;
	}

    /**
     * Returns null rather than throwing when the TLS context cannot be built; the failure is only
     * logged, and only when warnings are enabled.
     */
    public static SSLSocketFactory getSSLSocketFactory(TrustManager trustManager)
    {
	    SSLSocketFactory returnFactory = null;
	    try
	    {
		    if(trustManager == null)
		    {
			    returnFactory = getSSLSocketFactory();
		    }
		    else
		    {
			    returnFactory = new CustomSSLSocketFactory(new TrustManager[] { trustManager });
		    }
	    }
        catch (Exception e)
	    {
			if(HttpDownloadLogger.LOG_WARN)
			{
				HttpDownloadLogger.Log(HttpDownloadLogger.WARN, "CustomSSLSocketFactory: Failed to create SSLSocketFactory (" + e.getMessage() + ")");
			}
	    }
        return returnFactory;
    }
	
	private static SSLSocketFactory getSSLSocketFactory() throws KeyManagementException, NoSuchAlgorithmException
	{
		if(m_CustomSSLSocketFactory != null)
		{
			return m_CustomSSLSocketFactory;
		}
		
		synchronized (m_CustomSSLSocketFactoryLock)
		{
			// This second check inside the lock stops two threads that both saw null from each
			// building their own factory.
			if(m_CustomSSLSocketFactory != null)
			{
				return m_CustomSSLSocketFactory;
			}
			m_CustomSSLSocketFactory = new CustomSSLSocketFactory(null);
			return m_CustomSSLSocketFactory;
		}
	}
	
	private static X509TrustManager getX509TrustManager()
	{
		if(m_X509TrustManager != null)
		{
			return m_X509TrustManager;
		}
		
		synchronized (m_X509TrustManagerLock)
		{
			if(m_X509TrustManager != null)
			{
				return m_X509TrustManager;
			}
			
			try
			{
				// Initialising with a null KeyStore loads the platform's default certificate
				// store. The first X509TrustManager among the results is kept, and null is
				// returned if there is none or if setup throws.
				TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				trustManagerFactory.init((KeyStore)null);
				// Fully qualified because the nested TrustManager class below hides the
				// javax.net.ssl name.
				javax.net.ssl.TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
				
				for (javax.net.ssl.TrustManager trustManager : trustManagers)
				{
					if (trustManager instanceof X509TrustManager)
					{
						m_X509TrustManager = (X509TrustManager) trustManager;
						return m_X509TrustManager;
					}
				}
			}
			catch (Exception e)
			{
				if(HttpDownloadLogger.LOG_WARN)
				{
					HttpDownloadLogger.Log(HttpDownloadLogger.WARN, "CustomSSLSocketFactory: Failed to find X509TrustManager (" + e.getMessage() + ")");
				}
			}
			return null;
		}
	}
	
	/**
	 * Every createSocket overload delegates to the wrapped factory and passes the result through
	 * enableSupportedProtocols, so each socket gets the same setup.
	 */
	@Override
	public Socket createSocket(Socket socket, String host, int i, boolean b) throws IOException
	{
		return enableSupportedProtocols(m_Factory.createSocket(socket, host, i, b));
	}
	
	@Override
	public Socket createSocket(String s, int i) throws IOException, UnknownHostException
	{
		return enableSupportedProtocols(m_Factory.createSocket(s, i));
	}
	
	@Override
	public Socket createSocket(InetAddress inetAddress, int i) throws IOException
	{
		return enableSupportedProtocols(m_Factory.createSocket(inetAddress, i));
	}
	
	@Override
	public Socket createSocket(InetAddress inetAddress, int i, InetAddress inetAddress1, int i1) throws IOException
	{
		return enableSupportedProtocols(m_Factory.createSocket(inetAddress, i, inetAddress1, i1));
	}
	
	@Override
	public Socket createSocket(String s, int i, InetAddress inetAddress, int i1) throws IOException, UnknownHostException
	{
		return enableSupportedProtocols(m_Factory.createSocket(s, i, inetAddress, i1));
	}
	
	@Override
	public Socket createSocket() throws IOException
	{
		return enableSupportedProtocols(m_Factory.createSocket());
	}
	
	private Socket enableSupportedProtocols(Socket socket)
	{
		// Null and plain sockets pass through untouched; only SSLSocket instances are adjusted.
		if(socket != null && socket instanceof SSLSocket)
		{
			// On Jelly Bean / KitKat, enable every supported protocol so that
			// newer TLS versions such as TLS 1.2 can be used.
			if (IS_JELLYBEAN_OR_KITKAT)
			{
				((SSLSocket)socket).setEnabledProtocols(((SSLSocket)socket).getSupportedProtocols());
			}
			// Null whenever verbose logging was off when this factory was constructed.
			if (m_HandshakeListener != null)
			{
				((SSLSocket)socket).addHandshakeCompletedListener(m_HandshakeListener);
			}
		}
		return socket;
	}
	
	@Override
	public String[] getDefaultCipherSuites()
	{
		return m_Factory.getDefaultCipherSuites();
	}
	
	@Override
	public String[] getSupportedCipherSuites()
	{
		return m_Factory.getSupportedCipherSuites();
	}
	
	/**
	 * Reads the session once the handshake ends. If the peer is unverified, getPeerPrincipal
	 * throws and the peer is logged with an empty name.
	 */
	class CustomHandshakeCompletedListener implements HandshakeCompletedListener
	{
		@Override
		public void handshakeCompleted(HandshakeCompletedEvent evt)
		{
			final SSLSession session = evt.getSession();
			final String cipherSuite = session.getCipherSuite();
			final String protocol = session.getProtocol();
			String peerName;
			
			try
			{
				peerName = session.getPeerPrincipal().getName();
			}
			catch (SSLPeerUnverifiedException e)
			{
				peerName = "";
			}
			if(HttpDownloadLogger.LOG_VERBOSE)
			{
				HttpDownloadLogger.Log(HttpDownloadLogger.VERBOSE, "Connected to " + peerName + " using " + protocol + " protocol and " + cipherSuite + " cipher.");
			}
		}
	}
	
	/**
	 * Each instance looks up the shared system X509TrustManager when it is constructed. Only
	 * checkServerTrusted can be overridden; the client check and accepted issuers are final and
	 * always use the system trust.
	 */
	public static abstract class TrustManager implements X509TrustManager
	{
		protected X509TrustManager m_SystemTrust;
		
		public TrustManager()
		{
			m_SystemTrust = getX509TrustManager();
		}
		
		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws IllegalArgumentException, CertificateException
		{
		    m_SystemTrust.checkServerTrusted(chain, authType);
		}
		
		@Override
		public final void checkClientTrusted(X509Certificate[] certificates, String s) throws IllegalArgumentException, CertificateException
		{
			m_SystemTrust.checkClientTrusted(certificates, s);
		}
		
		@Override
		public final X509Certificate[] getAcceptedIssuers()
		{
			return m_SystemTrust.getAcceptedIssuers();
		}
	}
}
