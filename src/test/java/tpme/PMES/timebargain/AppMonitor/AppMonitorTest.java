/*
 * Checks that AppMonitor writes each key's value to a file named after the key in a temporary
 * directory, left-justified and space-padded to 20 characters. The singleton is pointed at the
 * directory once, before any test runs. Each test uses its own keys, so the shared files do not
 * clash.
 */
package tpme.PMES.timebargain.AppMonitor;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class AppMonitorTest {
	private static AppMonitor monitor;
	private static String path;

	@BeforeClass
	public static void setUp() throws IOException {
		// The trailing slash is needed because read and AppMonitor join the directory and the key
		// by plain concatenation.
		path = Files.createTempDirectory("monitor").toString() + "/";
		monitor = AppMonitor.getInstance();
		monitor.setFilePath(path);
	}

	private static String read(String key) throws IOException {
		return new String(Files.readAllBytes(new File(path + key).toPath()));
	}

	private static String padded(String value) {
		// %-20s left-justifies and pads with spaces to width 20, so "7" becomes "7" followed by 19
		// spaces.
		return String.format("%-20s", value);
	}

	@Test
	public void setWritesValueSpacePadded() throws IOException {
		monitor.set("set", 12345L);
		monitor.set("set", 7L);
		// The shorter second value must fully replace the first, with its padding covering the
		// leftover digits of 12345.
		assertEquals(padded("7"), read("set"));
	}

	@Test
	public void addAddsToStoredCounterStartingFromZero() throws IOException {
		monitor.add("add", 5L);
		assertEquals(padded("5"), read("add"));
		monitor.add("add", 3L);
		assertEquals(padded("8"), read("add"));
	}

	@Test
	public void valueLongerThanFileIsDropped() throws IOException {
		monitor.set("long", "1");
		// The 21 characters do not fit the 20-character field, so the file must still hold "1".
		monitor.set("long", "123456789012345678901");
		assertEquals(padded("1"), read("long"));
		// 7 characters, 21 bytes in UTF-8
		monitor.set("long", "一二三四五六七");
		monitor.set("long", "2");
		assertEquals(padded("2"), read("long"));
	}

	@Test
	public void mainSetsKey1AndAddsToKey2() throws Exception {
		AppMonitor.main(null);
		AppMonitor.main(null);
		// Two runs of main must leave key 1 at 1000, a set value, and key 2 at 2, one added per
		// run to an empty counter.
		assertEquals(padded("1000"), read("1"));
		assertEquals(padded("2"), read("2"));
	}
}
