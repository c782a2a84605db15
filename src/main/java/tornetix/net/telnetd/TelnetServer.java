/*
 * Listens on one port and wraps each accepted socket in a TelnetConnection, whose constructor
 * starts that connection's reading and writing threads; subclasses can override
 * newTelnetConnection to return their own connection type.
 */
package tornetix.net.telnetd;

import java.io.Closeable;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class TelnetServer implements Closeable {

	private ServerSocket serverSocket;

	public TelnetServer(int port) throws IOException {
		serverSocket = new ServerSocket(port);
	}

	@Override
	public void close() throws IOException {
		serverSocket.close();
	}

	public TelnetConnection getNextConnection() throws IOException 
	{
		// Blocks until a client connects; closing the server makes a pending accept throw an
		// exception.
		return newTelnetConnection(serverSocket.accept());
	}

	protected TelnetConnection newTelnetConnection(Socket socket) throws IOException {
		return new TelnetConnection(socket);
	}

	public ServerSocket getServerSocket() {
		return serverSocket;
	}
}
