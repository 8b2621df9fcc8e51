/*
 * RMI socket factory that opens plain client sockets and binds server sockets to the fixed port
 * given at construction whenever RMI requests port 0.
 */
package tpme.PMES.timebargain.service;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

public class SMRMISocket extends RMISocketFactory {

	private int smport;

	public SMRMISocket(int _smport) {
		this.smport = _smport;
	}

	public Socket createSocket(String host, int port)
			throws IOException {
		return new Socket(host, port);
	}

	public ServerSocket createServerSocket(int port) throws IOException {
		// Port 0 would let the system choose any free port, so exported objects would listen on an
		// unpredictable port.
		if (0 == port)
			port = this.smport;
		return new ServerSocket(port);
	}

}
