/*
 * Installs, once per JVM when the class loads, a socket factory that makes RMI objects exported
 * afterwards listen on SERVICE_PORT, a port found free at that moment.
 */
package tpme.PMES.timebargain.service;

import java.io.IOException;
import java.net.ServerSocket;
import java.rmi.server.RMISocketFactory;

/**
 * 测试共用：SMRMISocket在一个JVM里只能设一次，在本类加载时设定
 */
class RmiTestSupport {
	static final int SERVICE_PORT;

	static {
		try {
			SERVICE_PORT = freePort();
			RMISocketFactory.setSocketFactory(new SMRMISocket(SERVICE_PORT));
		} catch (IOException e) {
			// A setup failure surfaces as a class initialisation error in the first test that
			// touches this class.
			throw new ExceptionInInitializerError(e);
		}
	}

	static int freePort() throws IOException {
		// Port 0 asks the system for any free port, and the socket is closed at once so the caller
		// can bind that port.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}
}
