/*
 * Checks that an object exported on port 0 is reachable on the fixed SERVICE_PORT from
 * RmiTestSupport, and that its stub answers calls.
 */
package tpme.PMES.timebargain.service;

import static org.junit.Assert.assertEquals;

import java.net.Socket;
import java.rmi.server.UnicastRemoteObject;

import org.junit.Test;

import tpme.PMES.timebargain.example.AgencyExample;
import tpme.PMES.timebargain.example.AgencyExample.EchoServer;
import tpme.PMES.timebargain.example.AgencyExample.EchoService;

public class SMRMISocketTest {

	@Test
	public void objectExportedOnPortZeroListensOnFixedPort() throws Exception {
		EchoServer server = new EchoServer("S");
		EchoService stub = (EchoService) UnicastRemoteObject.exportObject(server, 0);
		try {
			// The connection succeeds only if something listens on SERVICE_PORT; the echo call
			// then shows that the exported stub works.
			new Socket(AgencyExample.HOST, RmiTestSupport.SERVICE_PORT).close();
			assertEquals("S:x", stub.echo("x"));
		} finally {
			// Forced unexport stops the object even if calls are pending, so it does not stay
			// listening for later tests.
			UnicastRemoteObject.unexportObject(server, true);
		}
	}
}
