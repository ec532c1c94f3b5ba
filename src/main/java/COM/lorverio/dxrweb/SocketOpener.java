/*
 * Opens a TCP socket while bounding how long the connect may take. Each constructor wraps its
 * address arguments in a SocketFactory, records the timeout and calls openSocket. openSocket
 * starts this object as a daemon thread whose run does the blocking connect and hands back the
 * socket or IOException under the object's monitor. The constructor either returns with getSocket
 * ready or throws.
 */
package COM.lorverio.dxrweb;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;

/**
 * This class will try to open a socket, with a timeout
 */
class SocketOpener extends Thread
{
    SocketFactory socketFactory;
    /**
     * Milliseconds openSocket waits; zero makes wait block until run notifies.
     */
    long timeout;
    /**
     * Written by run under the monitor; stays null if the connect has not finished in time.
     */
    Socket socket;
    IOException ioexception;

    /**
     * Defers the Socket construction so run can do it on this thread, whichever address form the
     * constructor chose.
     */
    abstract static class SocketFactory
    {
	abstract Socket makeSocket() throws IOException;
    }

    public SocketOpener(final String host, final int port,
			int ms_timeout) throws IOException
	{
	    timeout = ms_timeout;
	    socketFactory = new SocketFactory() {
		public Socket makeSocket() throws IOException {
		    return new Socket(host, port);
		}
	    };
	    openSocket();
	}

    public SocketOpener(final InetAddress address, final int port,
			int ms_timeout) throws IOException
	{
	    this.timeout = ms_timeout;
	    socketFactory = new SocketFactory() {
		public Socket makeSocket() throws IOException {
		    return new Socket(address, port);
		}
	    };
	    openSocket();
	}
    
    public SocketOpener(final String host, final int port,
			final InetAddress localAddr, final int localPort,
			int ms_timeout) throws IOException
	{
	    timeout = ms_timeout;
	    socketFactory = new SocketFactory() {
		public Socket makeSocket() throws IOException {
		    return new Socket(host, port, localAddr, localPort);
		}
	    };
	    openSocket();
	}
    
    public SocketOpener(final InetAddress address, final int port,
			final InetAddress localAddr, final int localPort,
			int ms_timeout) throws IOException
	{
	    timeout = ms_timeout;
	    socketFactory = new SocketFactory() {
		public Socket makeSocket() throws IOException {
		    return new Socket(address, port, localAddr, localPort);
		}
	    };
	    openSocket();
	}

    void openSocket() throws IOException
	{
	    socket = null;
	    ioexception = null;	    
   	    // Daemon status keeps a connect that is still blocked from holding the JVM open.
   	    setDaemon(true);
	    // start is called while the monitor is held, so run cannot reach notify until wait
	    // releases it, and the result cannot be missed.
	    synchronized(this) {
		start();
		try {
		    wait(timeout);
		} catch(InterruptedException e) {}
		interrupt();
	    }
	    if (ioexception != null) {
		throw ioexception;
	    }
	    // With no error and no socket, the wait ran out before run finished.
	    if (socket == null) {
		throw new NoRouteToHostException("Operation timed out");
	    }
	}
    
    public Socket getSocket()
	{
	    return socket;
	}

    public void run()
	{
	    Socket newSocket=null;
	    IOException newIOException=null;
	    
	    try {
		newSocket=socketFactory.makeSocket();
	    } catch (IOException e) {
		newIOException=e;
	    }
	    synchronized(this) {
		socket = newSocket;
		ioexception = newIOException;
		notify();
	    }
	}
}
