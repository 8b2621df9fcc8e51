/*
 * Reads rows of the T_LB_Server table through a caller-supplied DataSource and copies eleven
 * columns of each row into a map. The three static lookups share one pattern: borrow a connection,
 * run one parameterized query, copy the matching row or rows, then close the connection in
 * finally. They find the row for a server name, another server in the same module and group, or
 * every server of a module. Any exception during a query is logged and turns the result into null.
 */
package tpme.PMES.timebargain.service.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import tpme.PMES.timebargain.service.RMIClientAgency;

public class BasicDao {

	/**
	 * Messages are logged under the RMIClientAgency logger category, not this class's.
	 */
	private static final transient Log log = LogFactory.getLog(RMIClientAgency.class);
	
	/**
	 * 通过服务器名称得到相应信息
	 * 
	 * @param serverName
	 * @return service info, or null when the query fails
	 */
	public static Map<String, Object> getLBServerName(String serverName, DataSource dataSource) {
		// An empty map means no row matched, which callers can tell apart from null on failure.
		Map<String, Object> resultMap = new HashMap<String, Object>();
		Connection conn = null;
		try {
			conn = dataSource.getConnection();
			PreparedStatement prepstmt = conn.prepareStatement("select * from T_LB_Server where Server_Name = ?");
			prepstmt.setString(1, serverName);
			ResultSet result = prepstmt.executeQuery();
			// Only the first row is read, so any further rows with the same name are ignored.
			if (result.next()) {
				// 返回值
				resultMap.put("Server_Id", result.getInt("Server_Id"));
				resultMap.put("Server_Name", result.getString("Server_Name"));
				// The key is spelled Server_Url although the column is Server_URL; callers must
				// use the key spelling.
				resultMap.put("Server_Url", result.getString("Server_URL"));
				// getInt yields 0 for a SQL NULL, so a missing port reads as 0.
				resultMap.put("Server_Port", result.getInt("Server_Port"));
				resultMap.put("Server_Quota", result.getInt("Server_Quota"));
				resultMap.put("Server_ModuleId", result.getString("Server_ModuleId"));
				resultMap.put("Server_ModuleName", result.getString("Server_ModuleName"));
				resultMap.put("Server_GroupId", result.getInt("Server_GroupId"));
				resultMap.put("Server_Enabled", result.getString("Server_Enabled"));
				resultMap.put("Server_SyncMode", result.getString("Server_SyncMode"));
				resultMap.put("Server_SyncNum", result.getInt("Server_SyncNum"));
			}
			result.close();
			result = null;
			prepstmt.close();
			prepstmt = null;
		} catch (Exception e) {
			log.error("getLBServerName error!", e);
			// Keys already put are discarded, so callers never get a half-filled map.
			resultMap = null;
		} finally {
			try {
				// conn stays null when getConnection itself threw, so there is nothing to close.
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
				// A close failure is only logged; the map built above is still returned.
				log.error(e);
			}
		}

		return resultMap;
	}
	
	/**
	 * 通过服务器名称获取其备用服务器相应信息
	 * 
	 * @param serverName
	 * @return slaveserver info, or null when the query fails
	 */
	public static Map<String, Object> getSlaveLBServerName(String serverName, DataSource dataSource) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		Connection conn = null;
		try {
			conn = dataSource.getConnection();
			PreparedStatement prepstmt = conn
					.prepareStatement("select * from T_LB_Server where Server_ModuleId = (select Server_ModuleId from T_LB_Server where Server_Name = ?) and Server_GroupId = (select Server_GroupId from T_LB_Server where Server_Name = ?) and Server_Name != ?");
			// The same name fills all three placeholders in order.
			prepstmt.setString(1, serverName);
			prepstmt.setString(2, serverName);
			prepstmt.setString(3, serverName);
			ResultSet result = prepstmt.executeQuery();
			// With several peers, only the first returned row is used, and without ORDER BY which
			// one comes first is up to the database.
			if (result.next()) {
				// 返回值
				resultMap.put("Server_Id", result.getInt("Server_Id"));
				resultMap.put("Server_Name", result.getString("Server_Name"));
				resultMap.put("Server_Url", result.getString("Server_URL"));
				resultMap.put("Server_Port", result.getInt("Server_Port"));
				resultMap.put("Server_Quota", result.getInt("Server_Quota"));
				resultMap.put("Server_ModuleId", result.getString("Server_ModuleId"));
				resultMap.put("Server_ModuleName", result.getString("Server_ModuleName"));
				resultMap.put("Server_GroupId", result.getInt("Server_GroupId"));
				resultMap.put("Server_Enabled", result.getString("Server_Enabled"));
				resultMap.put("Server_SyncMode", result.getString("Server_SyncMode"));
				resultMap.put("Server_SyncNum", result.getInt("Server_SyncNum"));
			}
			result.close();
			result = null;
			prepstmt.close();
			prepstmt = null;
		} catch (Exception e) {
			log.error("getLBServerName error!", e);
			resultMap = null;
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
				log.error(e);
			}
		}
		return resultMap;
	}
	
	/**
	 * 获取某一服务模块下所有服务器相应信息
	 * 
	 * @param moduleId
	 * @return instance info, or null when the query fails
	 */
	public static List<Map<String, Object>> getAllLBServerName(String moduleId, DataSource dataSource) {
		// A module with no servers gives an empty list rather than null.
		List<Map<String, Object>> allLBServer = new ArrayList<Map<String, Object>>();
		Connection conn = null;
		try {
			conn = dataSource.getConnection();
			PreparedStatement prepstmt = conn.prepareStatement("select * from T_LB_Server where Server_ModuleId = ?");
			prepstmt.setString(1, moduleId);
			ResultSet result = prepstmt.executeQuery();
			while (result.next()) {
				// A new map for each row keeps the list entries independent.
				Map<String, Object> resultMap = new HashMap<String, Object>();
				// 返回值
				resultMap.put("Server_Id", result.getInt("Server_Id"));
				resultMap.put("Server_Name", result.getString("Server_Name"));
				resultMap.put("Server_Url", result.getString("Server_URL"));
				resultMap.put("Server_Port", result.getInt("Server_Port"));
				resultMap.put("Server_Quota", result.getInt("Server_Quota"));
				resultMap.put("Server_ModuleId", result.getString("Server_ModuleId"));
				resultMap.put("Server_ModuleName", result.getString("Server_ModuleName"));
				resultMap.put("Server_GroupId", result.getInt("Server_GroupId"));
				resultMap.put("Server_Enabled", result.getString("Server_Enabled"));
				resultMap.put("Server_SyncMode", result.getString("Server_SyncMode"));
				resultMap.put("Server_SyncNum", result.getInt("Server_SyncNum"));
				allLBServer.add(resultMap);
			}
			result.close();
			result = null;
			prepstmt.close();
			prepstmt = null;
		} catch (Exception e) {
			log.error("getAllLBServerName error!", e);
			// Rows already added are dropped, so a failure always returns null, not a partial
			// list.
			allLBServer = null;
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
				log.error(e);
			}
		}

		return allLBServer;
	}
}
