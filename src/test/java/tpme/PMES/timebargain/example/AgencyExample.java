/*
 * Starts two RMI echo services in this JVM, seeds four server rows in an in-memory H2 database,
 * and prints what each lookup and invoke call returns. The socket factory is installed before any
 * export. Each registry gets its own port. The rows cover the cases the agency must handle: a
 * reachable server per group, a row whose port has no registry, and a disabled row alone in its
 * group.
 */
package tpme.PMES.timebargain.example;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMISocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Connection;
import java.sql.PreparedStatement;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;

import tpme.PMES.timebargain.service.RMIClientAgency;
import tpme.PMES.timebargain.service.SMRMISocket;
import tpme.PMES.timebargain.service.dao.BasicDao;

/**
 * What a caller does to use the library: one RMI service on this machine, T_LB_Server rows for
 * it, the three BasicDao lookups and the four RMIClientAgency invoke methods. H2 in memory stands
 * in for the production database.
 */
public class AgencyExample {
	public static final String HOST = "127.0.0.1";
	public static final String SERVICE_NAME = "EchoService";
	/**
	 * All rows share this module id, so getAllLBServerName and the agency see them together.
	 */
	private static final String MODULE_ID = "E";
	private static final int SERVICE_PORT = 21000;
	private static final int REGISTRY_PORT_A = 21001;
	private static final int REGISTRY_PORT_B = 21002;
	/**
	 * No registry is started on this port, so row C points at a port where this program listens
	 * for nothing.
	 */
	private static final int NO_REGISTRY_PORT = 21003;

	/**
	 * 示例远程服务
	 */
	public interface EchoService extends Remote {
		String echo(String text) throws RemoteException;
	}

	public static class EchoServer implements EchoService {
		/**
		 * The name prefixes every reply, so the output shows which server answered; for example,
		 * EchoServer("A").echo("x") gives "A:x".
		 */
		private String name;

		public EchoServer(String name) {
			this.name = name;
		}

		public String echo(String text) {
			return name + ":" + text;
		}
	}

	/**
	 * 在本机端口上建立RMI注册表并绑定服务（注册表持有服务对象本身，服务不会被回收）
	 */
	public static void startServer(int registryPort, EchoService service) throws Exception {
		// Port 0 leaves the choice of listening port to the socket factory in effect, and
		// exporting first gives the registry a stub to bind.
		UnicastRemoteObject.exportObject(service, 0);
		// createRegistry fails if the port is already taken, so every call needs a distinct
		// registryPort.
		LocateRegistry.createRegistry(registryPort).rebind(SERVICE_NAME, service);
	}

	/**
	 * H2内存库，执行一次T_LB_Server.sql建表
	 */
	public static DataSource createDataSource(String dbName) throws Exception {
		JdbcDataSource dataSource = new JdbcDataSource();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes;
		// without it, the table created below would vanish when conn is closed.
		dataSource.setURL("jdbc:h2:mem:" + dbName + ";DB_CLOSE_DELAY=-1");
		Connection conn = dataSource.getConnection();
		try {
			conn.createStatement().execute("RUNSCRIPT FROM 'classpath:/T_LB_Server.sql'");
		} finally {
			conn.close();
		}
		return dataSource;
	}

	public static void addServer(DataSource dataSource, int id, String name, String moduleId,
			int port, int groupId, String enabled) throws Exception {
		Connection conn = dataSource.getConnection();
		try {
			// Only id, name, module, port, group and the enabled flag vary; quota, sync mode and
			// sync number are fixed.
			PreparedStatement prepstmt = conn.prepareStatement("insert into T_LB_Server (Server_Id, Server_Name, Server_URL, Server_Port, Server_Quota, Server_ModuleId, Server_ModuleName, Server_GroupId, Server_Enabled, Server_SyncMode, Server_SyncNum) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			prepstmt.setInt(1, id);
			prepstmt.setString(2, name);
			prepstmt.setString(3, HOST);
			prepstmt.setInt(4, port);
			prepstmt.setInt(5, 100);
			prepstmt.setString(6, moduleId);
			prepstmt.setString(7, "module " + moduleId);
			prepstmt.setInt(8, groupId);
			prepstmt.setString(9, enabled);
			prepstmt.setString(10, "A");
			prepstmt.setInt(11, 0);
			prepstmt.executeUpdate();
			prepstmt.close();
		} finally {
			conn.close();
		}
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.rmi.server.hostname", HOST);
		// 导出的远程对象都固定在SERVICE_PORT上
		RMISocketFactory.setSocketFactory(new SMRMISocket(SERVICE_PORT));
		startServer(REGISTRY_PORT_A, new EchoServer("A"));
		startServer(REGISTRY_PORT_B, new EchoServer("B"));

		DataSource dataSource = createDataSource("example");
		// A and C share group 1 but C cannot be reached, B is alone in group 2, and D is disabled
		// in group 3 while reusing A's registry port.
		addServer(dataSource, 1, "A", MODULE_ID, REGISTRY_PORT_A, 1, "Y");
		addServer(dataSource, 2, "C", MODULE_ID, NO_REGISTRY_PORT, 1, "Y");
		addServer(dataSource, 3, "B", MODULE_ID, REGISTRY_PORT_B, 2, "Y");
		addServer(dataSource, 4, "D", MODULE_ID, REGISTRY_PORT_A, 3, "N");

		System.out.println("getLBServerName(A): " + BasicDao.getLBServerName("A", dataSource));
		// BasicDaoTest shows this returns another server of A's module and group; here that is C.
		System.out.println("getSlaveLBServerName(A): " + BasicDao.getSlaveLBServerName("A", dataSource));
		// BasicDaoTest shows the module listing includes disabled rows, so D appears here too.
		System.out.println("getAllLBServerName(" + MODULE_ID + "): " + BasicDao.getAllLBServerName(MODULE_ID, dataSource));

		RMIClientAgency agency = new RMIClientAgency(MODULE_ID, SERVICE_NAME, dataSource);
		System.out.println("invokeByIp: " + agency.invokeByIp("echo", "ip"));
		System.out.println("invokeRandom: " + agency.invokeRandom("echo", "random"));
		System.out.println("invokeByTradeId(T0001): " + agency.invokeByTradeId("T0001", "echo", "trade"));
		// 每组一个结果，停用的D(组3)不在其中
		System.out.println("poll: " + agency.poll("echo", "poll"));
		// 重载线程随进程一直运行
		System.exit(0);
	}
}
