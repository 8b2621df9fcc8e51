/*
 * Drives RMIClientAgency against real RMI registries on free ports in this JVM, built either from
 * H2 rows or from in-memory row maps. It covers choosing a server, skipping a dead server within
 * its group, failing over to another group, passing on the remote method's own exception, and
 * reporting a missing method. It also covers recovery by a background reloading thread, observed
 * through an AppMonitor counter. The static import of freePort loads RmiTestSupport, which
 * installs the socket factory. AppMonitor is pointed at a temporary directory so that counter can
 * read its files.
 */
package tpme.PMES.timebargain.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static tpme.PMES.timebargain.example.AgencyExample.SERVICE_NAME;
import static tpme.PMES.timebargain.service.RmiTestSupport.freePort;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;

import tpme.PMES.timebargain.AppMonitor.AppMonitor;
import tpme.PMES.timebargain.example.AgencyExample;
import tpme.PMES.timebargain.example.AgencyExample.EchoServer;
import tpme.PMES.timebargain.example.AgencyExample.EchoService;

public class RMIClientAgencyTest {
	private static String monitorPath;

	@BeforeClass
	public static void setUp() throws IOException {
		monitorPath = Files.createTempDirectory("monitor").toString() + "/";
		AppMonitor.getInstance().setFilePath(monitorPath);
	}

	private static int startServer(String name) throws Exception {
		int port = freePort();
		AgencyExample.startServer(port, new EchoServer(name));
		return port;
	}

	/**
	 * Uses the same column keys that BasicDaoTest shows BasicDao returning, so an agency can be
	 * built without a database.
	 */
	private static Map<String, Object> server(int id, int port, int groupId, String enabled) {
		Map<String, Object> server = new HashMap<String, Object>();
		server.put("Server_Id", id);
		server.put("Server_Url", AgencyExample.HOST);
		server.put("Server_Port", port);
		server.put("Server_GroupId", groupId);
		server.put("Server_Enabled", enabled);
		return server;
	}

	@SafeVarargs
	private static RMIClientAgency agency(String moduleId, Map<String, Object>... servers) {
		// Each test passes a distinct module id, and the reloading counter key "rmi_reloading_R"
		// shows the module id is part of that key.
		return new RMIClientAgency(moduleId, SERVICE_NAME, new ArrayList<Map<String, Object>>(Arrays.asList(servers)));
	}

	private static long counter(String key) throws IOException {
		File file = new File(monitorPath + key);
		// A missing or blank file counts as 0, so a counter read before its first write gives 0.
		String value = file.exists() ? new String(Files.readAllBytes(file.toPath())).trim() : "";
		return value.isEmpty() ? 0 : Long.parseLong(value);
	}

	@Test
	public void invokeMethodsReturnRemoteResults() throws Exception {
		int portA = startServer("A");
		DataSource dataSource = AgencyExample.createDataSource("agency");
		AgencyExample.addServer(dataSource, 1, "A", "M", portA, 1, "Y");
		AgencyExample.addServer(dataSource, 2, "B", "M", startServer("B"), 2, "Y");
		// 停用的D独占组3，若被调用poll会多一个结果
		AgencyExample.addServer(dataSource, 3, "D", "M", portA, 3, "N");
		RMIClientAgency agency = new RMIClientAgency("M", SERVICE_NAME, dataSource);

		// IP hash, random choice and trade id may each pick either group, so single calls are only
		// checked to come from A or B.
		List<String> answers = Arrays.asList("A:x", "B:x");
		assertTrue(answers.contains(agency.invokeByIp("echo", "x")));
		assertTrue(answers.contains(agency.invokeRandom("echo", "x")));
		assertTrue(answers.contains(agency.invokeByTradeId("T1", "echo", "x")));
		// poll gives one answer per enabled group; sorted, the answers must be exactly A:x and
		// B:x.
		List<String> polled = (List<String>) agency.poll("echo", "x");
		Collections.sort(polled);
		assertEquals(answers, polled);
	}

	@Test
	public void downServerIsSkippedForAnotherOfItsGroup() throws Exception {
		// Server 1's port was freed and has no registry, so every trade id, including any that
		// maps to server 1, must end at B in the same group.
		RMIClientAgency agency = agency("S", server(1, freePort(), 1, "Y"), server(2, startServer("B"), 1, "Y"));
		for (int i = 0; i < 10; i++) {
			assertEquals("B:x", agency.invokeByTradeId("T" + i, "echo", "x"));
		}
	}

	@Test
	public void groupWithEveryServerDownFailsOverToAnotherGroup() throws Exception {
		// invokeByIp starts from group index hostIPHashCode % 2; groups 1 and 2 stand in that order
		int downGroup = Math.abs(InetAddress.getLocalHost().getHostAddress().hashCode()) % 2 + 1;
		RMIClientAgency agency = agency("G", server(1, freePort(), downGroup, "Y"),
				server(2, startServer("B"), 3 - downGroup, "Y"));
		assertEquals("B:x", agency.invokeByIp("echo", "x"));
		// invokeRandom must also reach B, whichever group it picks first.
		for (int i = 0; i < 10; i++) {
			assertEquals("B:x", agency.invokeRandom("echo", "x"));
		}
	}

	@Test(expected = IllegalStateException.class)
	public void remoteExceptionReachesCallerUnwrapped() throws Exception {
		int port = freePort();
		AgencyExample.startServer(port, new EchoService() {
			public String echo(String text) {
				// The test expects this IllegalStateException itself, not a RemoteException or a
				// reflection wrapper around it.
				throw new IllegalStateException(text);
			}
		});
		agency("X", server(1, port, 1, "Y")).invokeRandom("echo", "x");
	}

	@Test
	public void methodTheServiceLacksFails() throws Exception {
		RMIClientAgency agency = agency("L", server(1, startServer("A"), 1, "Y"));
		// Calling a name the service interface lacks must raise a RuntimeException with exactly
		// this message.
		assertEquals("反射获取方法失败", assertThrows(RuntimeException.class, () -> agency.invokeRandom("nothing", "x")).getMessage());
	}

	@Test
	public void everyInvokeThrowsWithNoEnabledServer() throws Exception {
		// The only row is disabled, so all four methods must throw even though the server is up.
		RMIClientAgency agency = agency("N", server(1, startServer("A"), 1, "N"));
		assertThrows(RuntimeException.class, () -> agency.invokeByIp("echo", "x"));
		assertThrows(RuntimeException.class, () -> agency.invokeRandom("echo", "x"));
		assertThrows(RuntimeException.class, () -> agency.invokeByTradeId("T1", "echo", "x"));
		assertThrows(RuntimeException.class, () -> agency.poll("echo", "x"));
	}

	@Test
	public void reloadingThreadFindsServerThatComesUpLater() throws Exception {
		int port = freePort();
		RMIClientAgency agency = agency("R", server(1, port, 1, "Y"));
		// Nothing listens on the port yet, so the first call must fail.
		assertThrows(RuntimeException.class, () -> agency.invokeRandom("echo", "x"));
		// Later readings must exceed this baseline to show that the reloading thread ran after the
		// server started.
		long rounds = counter("rmi_reloading_R");
		AgencyExample.startServer(port, new EchoServer("late"));
		Object answer = null;
		// Polls up to 100 times at 100 ms, about 10 seconds, until a call succeeds and the counter
		// has moved past the baseline.
		for (int i = 0; i < 100 && (answer == null || counter("rmi_reloading_R") <= rounds); i++) {
			Thread.sleep(100);
			try {
				answer = agency.invokeRandom("echo", "x");
			} catch (RuntimeException e) {
				// 重载线程还未找到服务
			}
		}
		assertEquals("late:x", answer);
		assertTrue(counter("rmi_reloading_R") > rounds);
	}

	@Test
	public void retryAfterConnectionErrorReachesServiceBoundAgain() throws Exception {
		int port = freePort();
		EchoServer first = new EchoServer("first");
		AgencyExample.startServer(port, first);
		RMIClientAgency agency = agency("B", server(1, port, 1, "Y"));
		UnicastRemoteObject.unexportObject(first, true);
		// A fresh object is bound under the same name, so "again:x" can only come through a new
		// lookup after the first object stopped answering.
		LocateRegistry.getRegistry(port).rebind(SERVICE_NAME, UnicastRemoteObject.exportObject(new EchoServer("again"), 0));
		assertEquals("again:x", agency.invokeRandom("echo", "x"));
	}

	@Test
	public void deadServerWhoseStubStaysInRegistryIsSkippedForAnotherOfItsGroup() throws Exception {
		int portA = freePort();
		int portB = freePort();
		EchoServer a = new EchoServer("A");
		EchoServer b = new EchoServer("B");
		// 通过注册表的远程接口绑定，注册表持有存根，同独立的rmiregistry
		LocateRegistry.createRegistry(portA);
		LocateRegistry.getRegistry(portA).bind(SERVICE_NAME, UnicastRemoteObject.exportObject(a, 0));
		LocateRegistry.createRegistry(portB);
		LocateRegistry.getRegistry(portB).bind(SERVICE_NAME, UnicastRemoteObject.exportObject(b, 0));
		RMIClientAgency agency = agency("D", server(1, portA, 1, "Y"), server(2, portB, 1, "Y"));
		// a's stub stays bound in the registry on portA, so lookups still succeed but calls on it
		// fail; every trade id must then reach B in the same group.
		UnicastRemoteObject.unexportObject(a, true);
		for (int i = 0; i < 10; i++) {
			assertEquals("B:x", agency.invokeByTradeId("T" + i, "echo", "x"));
		}
	}
}
