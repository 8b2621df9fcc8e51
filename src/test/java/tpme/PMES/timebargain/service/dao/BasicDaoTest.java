/*
 * Runs the three BasicDao lookups against an H2 database seeded once with four rows. A and B are
 * enabled in module M group 1, C is disabled in M group 2, and X is in module O group 2. The cases
 * show lookup by name, an empty result for an unknown name, a partner search limited to the same
 * module and group, and a module listing that ignores the enabled flag.
 */
package tpme.PMES.timebargain.service.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;

import tpme.PMES.timebargain.example.AgencyExample;

public class BasicDaoTest {
	private static DataSource dataSource;

	@BeforeClass
	public static void setUp() throws Exception {
		dataSource = AgencyExample.createDataSource("dao");
		AgencyExample.addServer(dataSource, 1, "A", "M", 9001, 1, "Y");
		AgencyExample.addServer(dataSource, 2, "B", "M", 9002, 1, "Y");
		AgencyExample.addServer(dataSource, 3, "C", "M", 9003, 2, "N");
		AgencyExample.addServer(dataSource, 4, "X", "O", 9004, 2, "Y");
	}

	@Test
	public void getLBServerNameReturnsNamedRow() {
		Map<String, Object> server = BasicDao.getLBServerName("A", dataSource);
		// Rows come back keyed by column name, with numbers as Integer and the URL under the key
		// Server_Url.
		assertEquals(1, server.get("Server_Id"));
		assertEquals(AgencyExample.HOST, server.get("Server_Url"));
		assertEquals(9001, server.get("Server_Port"));
		assertEquals(1, server.get("Server_GroupId"));
		assertEquals("Y", server.get("Server_Enabled"));
		// An unknown name gives an empty map rather than null.
		assertTrue(BasicDao.getLBServerName("nobody", dataSource).isEmpty());
	}

	@Test
	public void getSlaveLBServerNameReturnsAnotherServerOfSameModuleAndGroup() {
		// B is A's only partner in module M group 1.
		assertEquals("B", BasicDao.getSlaveLBServerName("A", dataSource).get("Server_Name"));
		// X is in C's group but in another module
		assertTrue(BasicDao.getSlaveLBServerName("C", dataSource).isEmpty());
	}

	@Test
	public void getAllLBServerNameReturnsEveryRowOfModule() {
		List<String> names = new ArrayList<String>();
		for (Map<String, Object> server : BasicDao.getAllLBServerName("M", dataSource)) {
			names.add((String) server.get("Server_Name"));
		}
		Collections.sort(names);
		// Disabled C is included, and X from module O is not.
		assertEquals(Arrays.asList("A", "B", "C"), names);
	}
}
