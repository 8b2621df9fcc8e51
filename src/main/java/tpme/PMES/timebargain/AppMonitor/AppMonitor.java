/*
 * Keeps named counters as small text files, one per key under a monitor directory, each mapped
 * into memory read-write so that several processes can share them. getInstance builds a single
 * instance whose directory comes from the TPME_HOME environment variable (or /tpme) plus
 * /monitor/. The set and add methods obtain a key's mapping through getMappedByteBuffer, which
 * creates and caches the channel and buffer per key and rewinds the buffer. Values are stored as
 * decimal text padded with spaces to the full mapped length, and in multiMode each write holds an
 * exclusive file lock.
 */
package tpme.PMES.timebargain.AppMonitor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Hashtable;

/**
 * 
 * PMES监控信息处理
 * 
 */
public class AppMonitor {
	/**
	 * Volatile so the double-checked locking in getInstance never hands out a partly built
	 * instance.
	 */
	private static volatile AppMonitor appMonitor = null;

	private final static String TPME_HOME = "TPME_HOME";// 全局参数
	private final static String defaultTopPath = "/tpme";// 默认TPME_HOME下目录
	private final static String defaultMonitorPath = "/monitor/";// 默认监控文件目录

	private String filePath = defaultTopPath + defaultMonitorPath;
	/**
	 * Filled together in getMappedByteBuffer; set and add read the channel from here only to lock
	 * the file.
	 */
	private Hashtable<String, FileChannel> arFileChannel = new Hashtable<String, FileChannel>();
	private Hashtable<String, MappedByteBuffer> arMappedByteBuffer = new Hashtable<String, MappedByteBuffer>();

	/**
	 * Within this JVM the synchronized set and add already run one at a time; the file lock
	 * extends that to other processes.
	 */
	private boolean multiMode = true;// 多进程模式

	private AppMonitor() {
		this(null);
	}

	/**
	 * With null, TPME_HOME=/opt/x gives /opt/x/monitor/ and an unset variable gives
	 * /tpme/monitor/.
	 */
	private AppMonitor(String filePath) {
		if (null == filePath) {
			String TPME_HOME_STRING = System.getenv(TPME_HOME);// 系统根目录
			if (null == TPME_HOME_STRING) {
				TPME_HOME_STRING = defaultTopPath;
			}
			filePath = TPME_HOME_STRING + defaultMonitorPath;
		}
		setFilePath(filePath);
	}

	private MappedByteBuffer getMappedByteBuffer(String key) {
		MappedByteBuffer mappedByteBuffer = arMappedByteBuffer.get(key);
		if (null == mappedByteBuffer) {
			try {
				// The key is appended directly, so the directory must end with a separator; key 12
				// becomes <dir>12.
				String filename = filePath + key;
				RandomAccessFile file = new RandomAccessFile(filename, "rw");
				boolean isNewFile = false;
				if (0 == file.length()) {
					isNewFile = true;
					// The mapping is sized once from the file length, so this sets the largest
					// value a new key can hold.
					file.setLength(20);// 默认20个字节
				}
				FileChannel fileChannel = file.getChannel();
				mappedByteBuffer = fileChannel.map(FileChannel.MapMode.READ_WRITE, 0,
						fileChannel.size());
				arFileChannel.put(key, fileChannel);
				arMappedByteBuffer.put(key, mappedByteBuffer);
				// The reentrant call to set finds the buffer already cached, so it does not
				// recurse again.
				if (isNewFile) {
					set(key, "0");
				}
			} catch (FileNotFoundException e) {
				// Nothing is cached on failure, so the next call for the key retries; set and add
				// treat null as a silent no-op.
				return null;
			} catch (IOException e) {
				return null;
			} catch (Exception e) {
				return null;
			}
		}
		// Earlier reads and writes leave the position at the end; callers need remaining() to
		// equal the whole file length.
		mappedByteBuffer.position(0);
		return mappedByteBuffer;
	}

	/**
	 * 
	 * 将字符串转成字节流
	 */
	private byte[] str2LengthBytes(String str, int length) {
		// For example "1000" with length 20 gives 4 digit bytes then 16 spaces; the text must not
		// exceed length.
		byte[] toBytes = str.getBytes();
		byte[] Bytes = new byte[length];
		for (int i = 0; i < toBytes.length; i++) {
			Bytes[i] = toBytes[i];
		}
		for (int i = toBytes.length; i < Bytes.length; i++) {
			Bytes[i] = ' ';
		}
		return Bytes;
	}

	/**
	 * 
	 * 获取本实例。
	 * 
	 * @return AppMonitor
	 */
	public static AppMonitor getInstance() {
		if (null == appMonitor) {
			synchronized (AppMonitor.class) {
				if (null == appMonitor) {
					appMonitor = new AppMonitor();
				}
			}
		}
		return appMonitor;
	}

	/**
	 * 
	 * 设定监控数据文件存储目录。<br>
	 * 默认为系统根路径下 /monitor/
	 * 
	 * @param filePath
	 *            存储文件路径
	 * @return void
	 */
	public void setFilePath(String filePath) {
		// Buffers already cached stay on their old files; only keys opened later use the new
		// directory.
		this.filePath = filePath;
		File path = new File(this.filePath);
		if (!path.exists()) {
			path.mkdirs();
			// mkdirs can fail without throwing, so existence is checked again.
			if (!path.exists()) {
				throw new RuntimeException("创建目录失败");
			}
		}
	}

	/**
	 * 
	 * 设定是否支持多进程方式
	 * 
	 * @param multiMode
	 *            是否使用文件锁
	 * @return void
	 */
	public void setMultiMode(boolean multiMode) {
		this.multiMode = multiMode;
	}

	/**
	 * 
	 * 设定指定key的值。
	 * 
	 * @param key
	 *            要设置的key
	 * @param value
	 *            要设置的value
	 * @return void
	 */
	public void set(long key, long value) {
		set(String.valueOf(key), String.valueOf(value));
	}

	/**
	 * 
	 * 设定指定key的值。
	 * 
	 * @param key
	 *            要设置的key
	 * @param value
	 *            要设置的value
	 * @return void
	 */
	public void set(long key, String value) {
		set(String.valueOf(key), value);
	}

	/**
	 * 
	 * 设定指定key的值。
	 * 
	 * @param key
	 *            要设置的key
	 * @param value
	 *            要设置的value
	 * @return void
	 */
	public void set(String key, long value) {
		set(key, String.valueOf(value));
	}

	/**
	 * 
	 * 设定指定key的值。
	 * 
	 * @param key
	 *            要设置的key
	 * @param value
	 *            要设置的value
	 * @return void
	 */
	public synchronized void set(String key, String value) {
		MappedByteBuffer mappedByteBuffer = getMappedByteBuffer(key);
		if (null == mappedByteBuffer) {
			return;
		}
		// Text longer than the file is dropped silently; a 21-digit value never fits a 20-byte
		// file.
		if (value.getBytes().length > mappedByteBuffer.remaining()) {
			return;
		}
		FileLock lock = null;
		if (multiMode) {
			FileChannel fileChannel = arFileChannel.get(key);
			if (null != fileChannel) {
				try {
					// Blocks until no other process holds the lock; if locking fails the value is
					// not written.
					lock = fileChannel.lock();
				} catch (IOException e) {
					return;
				} catch (Exception e) {
					return;
				}
			}
		}
		// Padding to the whole remaining length overwrites leftovers, so "1000" written over
		// "123456" leaves no trailing "56".
		mappedByteBuffer.put(str2LengthBytes(value, mappedByteBuffer
				.remaining()));
		if (null != lock) {
			try {
				lock.release();
			} catch (IOException e) {
				return;
			} catch (Exception e) {
				return;
			}
		}
	}

	/**
	 * 
	 * 将指定key的值增加。
	 * 
	 * @param key
	 *            要设置的key
	 * @param value
	 *            要累加的数值
	 * @return void
	 */
	public void add(long key, long value) {
		add(String.valueOf(key), value);
	}

	/**
	 * 
	 * 将指定key的值增加。
	 * 
	 * @param key
	 *            要设置的key
	 * @param value
	 *            要累加的数值
	 * @return void
	 */
	public synchronized void add(String key, long value) {
		MappedByteBuffer mappedByteBuffer = getMappedByteBuffer(key);
		if (null == mappedByteBuffer) {
			return;
		}
		// The stored text length is unknown, so the whole region is read.
		byte[] toValueBytes = new byte[mappedByteBuffer.remaining()];
		FileLock lock = null;
		if (multiMode) {
			FileChannel fileChannel = arFileChannel.get(key);
			if (null != fileChannel) {
				try {
					lock = fileChannel.lock();
				} catch (IOException e) {
					return;
				} catch (Exception e) {
					return;
				}
			}
		}
		try {
			mappedByteBuffer.get(toValueBytes);// 读取当前值
			// Trim strips the space padding; an empty result counts as 0, so "1000" plus 1 stores
			// "1001".
			String toValue = new String(toValueBytes).trim();
			long totalValue = 0;
			if ((null != toValue) && !toValue.isEmpty()) {
				totalValue = Long.parseLong(toValue);
			}
			totalValue += value;
			// The read moved the position to the end, so it is rewound before writing back.
			mappedByteBuffer.position(0);
			mappedByteBuffer.put(str2LengthBytes(String.valueOf(totalValue),
					mappedByteBuffer.remaining()));
		} finally {
			// Released even when the stored text is not a number and parseLong throws.
			if (null != lock) {
				try {
					lock.release();
				} catch (IOException e) {
					return;
				} catch (Exception e) {
					return;
				}
			}
		}

	}

	/**
	 * Sets key 1 to 1000, then adds 1 to key 2, creating either file on first use.
	 */
	public static void main(String[] args) throws ClassNotFoundException {
		AppMonitor.getInstance().set(1L, 1000L);
		AppMonitor.getInstance().add(2L, 1L);
	}

}
