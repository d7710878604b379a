/*
 * Keeps server pools in step with a center service. A background Updater thread holds a TLS link
 * to one of the given center addresses, sends a subscribe request and blocks reading notices that
 * describe either one node list or a sharded cluster. Each notice becomes new PooledClient
 * objects, which updateAddress or updateCluster swap into Pools and Slots under the instance
 * monitor before closing the replaced ones. The constructor waits up to ten seconds for the first
 * swap. A daemon thread pings the center every five seconds and closes the link when a write
 * fails, so the Updater reconnects.
 */
package com.rallato.client.javaclient;

import com.rallato.client.dependencies.org.slf4j.Logger;
import com.rallato.client.dependencies.org.slf4j.LoggerFactory;
import com.rallato.client.javaclient.crypto.ClientSSLContextFactory;
import com.rallato.client.javaclient.util.CRC16;
import com.rallato.client.javaclient.util.PackageInputStream;
import com.rallato.client.javaclient.util.PeerFormat;
import com.rallato.client.javaclient.util.Protocol;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class CenterClient implements RdsClient {
	/**
	 * Size of the Slots table; parse fills it from inclusive begin-end ranges, and
	 * getConnection(key) indexes it with the key's CRC16 slot.
	 */
	public static final int MAX_SLOTS = 16384;

    private static final Logger logger = LoggerFactory.getLogger(CenterClient.class);

    /**
     * Applied to each pool's connector by setTableId and again whenever new pools are installed,
     * so a swap keeps the chosen table.
     */
    private volatile int TableId = 1;

	/**
	 * Subscribe message [33, service name, active code, OS text], filled once by the constructor
	 * and written again on every center connect.
	 */
	private final ArrayList DATA_SENDREQ = new ArrayList();

	/**
	 * Ping message [32, 0, load]; the ping thread overwrites index 2 with
	 * ConnectionCore.getTimesPerSecond() before each send.
	 */
	private final ArrayList DATA_SENDPING = new ArrayList() {
		{
			add(Integer.valueOf(Client.MESSAGTYPE_CLIENTPING));
			add(Integer.valueOf(0));
			add(Integer.valueOf(0));
		}
	};

	private int ConnectTimeout = 3000;

	private int SoTimeout = 5000;

	/**
	 * Set until the first notice installs pools or the constructor's wait ends; the update methods
	 * call notifyAll only while it is still set.
	 */
	private volatile boolean Starting = true;

	private final int CoreConnections;

	private final int MaxConnections;

	private volatile PooledClient[] Pools = null;

	/**
	 * Slot-to-pool table used only in cluster mode; a node-list notice sets it to null, and Pools
	 * then has one entry, so keys are not hashed.
	 */
	private volatile PooledClient[] Slots = null;

	private volatile boolean Running = true;

	private final String ServiceName;

	private final String ClusterAddress;
	
	/**
	 * Built from the last node-list notice; a cluster notice resets it to null so getPeerAddress
	 * falls back to ClusterAddress.
	 */
	private volatile String PeerAddress = null;

	private final Publisher publisher;

	private final Updater CenterUpdater;

	public CenterClient(String serviceName, String activeCode, InetSocketAddress... addrs) {
		this(serviceName, activeCode, 1, 10, addrs);
	}

	public CenterClient(String serviceName, String activeCode, int core, int max, InetSocketAddress... addrs) {
		// With core -1 and max 0 this gives 0 and 1; with core 5 and max 2 the maximum is raised
		// to 5, so MaxConnections never falls below CoreConnections or 1.
		CoreConnections = Math.max(0, core);
		MaxConnections = Math.max(1, Math.max(core, max));

		if (serviceName == null || serviceName.length() == 0) {
			serviceName = "default";
		}
		ServiceName = serviceName;
		if (activeCode == null || activeCode.length() == 0) {
			activeCode = "default";
		}
		if (addrs == null || addrs.length == 0) {
			throw new IllegalArgumentException("Center address is null");
		}
		// The result reads like "cluster{svc}-hostA:7000;hostB:7000" before PeerFormat.shorten is
		// applied.
		StringBuilder buf = new StringBuilder();
		buf.append("cluster{").append(serviceName).append("}-");
		for (int i = 0; i < addrs.length; i++) {
			if (i > 0) {
				buf.append(';');
			}
			buf.append(addrs[i].getHostString()).append(':').append(addrs[i].getPort());
		}
		ClusterAddress = PeerFormat.shorten(buf.toString());

		DATA_SENDREQ.add(Integer.valueOf(Client.MESSAGTYPE_CLIENTSUBSCRIBE));
		DATA_SENDREQ.add(serviceName);
		DATA_SENDREQ.add(activeCode);
		String os = System.getProperty("os.name", "unknow") + "(" + System.getProperty("os.version") + ")";
		DATA_SENDREQ.add(os);
		// The returned context is not kept; connect asks for it again on each attempt.
		ClientSSLContextFactory.getInstance();

		Updater updater = CenterUpdater = new Updater(this, addrs);
		updater.setDaemon(true);
		updater.start();
		// Starting is checked under the same monitor that the update methods hold while clearing
		// it, so a notice that lands before this point skips the wait. If nothing arrives within
		// ten seconds, construction goes on with no pools, and getConnection(key) throws until a
		// notice arrives.
		synchronized (this) {
			if (Starting) {
				try {
					wait(10000);
				} catch (Exception e) {
				}
			}
			Starting = false;
		}

		publisher = new Publisher(this);
	}

	@Override
	public Connection getConnection() {
		return new CenterConnection(this);
	}

	synchronized Connection getConnection(String key) throws IOException {
		if (Pools == null || Pools.length == 0) {
			logger.info("Polls is null.");
			throw new IOException("Unable to find available service nodes from the Center");
		}

		// With one pool or no key, everything goes to Pools[0]; otherwise the escaped key's CRC16
		// slot picks the pool that parse assigned to that range.
		if (Pools.length == 1 || key == null) {
			return Pools[0].getConnection();
		} else {
			int hash = CRC16.getSlot(ConnectionCore.escape(key));
			return Slots[hash].getConnection();
		}
	}

	synchronized PooledClient[] getPools() throws IOException {
		PooledClient[] pools = Pools;
		if (pools == null || pools.length == 0) {
			logger.info("Polls is null.");
			throw new IOException("Unable to find available service nodes from the Center");
		}
		return pools;
	}

	public synchronized void close() {
		// Cleared first so the Updater and ping loops stop after their current step and parse
		// drops any message still being read.
		Running = false;

		if (Pools != null) {
			for (PooledClient pool : Pools) {
				pool.close();
			}
		}
		Pools = null;
		Slots = null;
		try {// 关闭中心连接, 结束更新线程的读取
			CenterUpdater.Current.close();
		} catch (Exception e) {
		}
	}

	public synchronized void setTableId(int table) {
		TableId = table;
		if (Pools != null) {
			for (PooledClient pool : Pools) {
				pool.getConnector().setTableId(table);
			}
		}
	}

	public boolean truncate(int... tables) throws IOException {
		// Every pool is visited even after one reports false, so the result is false if any shard
		// failed; each borrowed connection is closed in finally.
		boolean ret = true;
		for (PooledClient pool : Pools) {
			Connection conn = pool.getConnection();
			try {
				if (!conn.truncate(tables)) {
					ret = false;
				}
			} finally {
				conn.close();
			}
		}
		return ret;
	}

	public void truncateAll() throws IOException {
		for (PooledClient pool : Pools) {
			Connection conn = pool.getConnection();
			try {
				conn.truncateAll();
			} finally {
				conn.close();
			}
		}
	}

	/**
	 * Handles a node-list notice. A new single pool is built when none exists or several cluster
	 * pools are active, and it takes its SSL and password settings from the first node only. An
	 * existing single pool is handed the node list through its own updateAddress instead.
	 */
	private void updateAddress(Vector<Client.Node> nodes) {
		if (nodes == null || nodes.size() == 0) {
			return;
		}

		if (Pools == null || Pools.length > 1) {
			boolean isSsl = nodes.get(0).isSsl();
			boolean needPass = nodes.get(0).needPassword();
			String passwd = nodes.get(0).getPassword();

			ArrayList<InetSocketAddress> addrs = new ArrayList<>();
			for (Client.Node node : nodes) {
				addrs.add(node.getAddress());
			}

			PooledClient[] old_pools = null;

			PooledClient[] pools = new PooledClient[1];
			pools[0] = new PooledClient(CoreConnections, MaxConnections, isSsl, needPass, passwd,
					addrs.toArray(new InetSocketAddress[0]));

			// Swapping under the monitor held by getConnection(key) means callers see either the
			// old Pools and Slots or the new ones; Slots is cleared because one pool now takes
			// every key.
			synchronized (this) {
				pools[0].getConnector().setTableId(TableId);
				Slots = null;
				old_pools = Pools;
				Pools = pools;
				if (Starting) {
					Starting = false;
					notifyAll();
				}
			}

			// The old pools are closed after the monitor is released, and errors from closing are
			// ignored.
			if (old_pools != null) {
				for (PooledClient pool : old_pools) {
					try {
						pool.close();
					} catch (Exception e) {
					}
				}
			}
		} else {
			Pools[0].updateAddress(nodes);
		}

		StringBuilder buf = new StringBuilder();
		buf.append("{").append(ServiceName).append("}-");
		for (int i = 0; i < nodes.size(); i++) {
			if (i > 0) {
				buf.append(';');
			}
			InetSocketAddress addr = nodes.get(i).getAddress();
			buf.append(addr.getHostString()).append(':').append(addr.getPort());
		}
		PeerAddress = PeerFormat.shorten(buf.toString());
	}

	private void updateCluster(PooledClient[] pools, PooledClient[] slots) {
		if (pools == null || pools.length == 0) {
			return;
		}

		// An empty pools array returns before this point, so the previous pools and label stay in
		// use.
		PeerAddress = null;

		PooledClient[] old_pools = null;
		synchronized (this) {
			for (PooledClient pool : pools) {
				pool.getConnector().setTableId(TableId);
			}
			old_pools = Pools;
			Pools = pools;
			Slots = slots;
			if (Starting) {
				Starting = false;
				notifyAll();
			}
		}

		if (old_pools != null) {
			for (PooledClient pool : old_pools) {
				try {
					pool.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * The volatile is read once, so a concurrent reset to null can't slip in between the check and
	 * the return.
	 */
	String getPeerAddress() {
		String peer = PeerAddress;
		return peer != null ? peer : ClusterAddress;
	}

	Publisher getPublisher() {
		return publisher;
	}

	/**
	 * connect chooses a center address, run reads and parses messages, and the ping thread writes
	 * on the same link. All three read or replace Current and Input under this thread object's
	 * monitor.
	 */
	private class Updater extends Thread {
		private final CenterClient Parent;

		private final InetSocketAddress[] Addrs;

		/**
		 * Kept across reconnects, so successive attempts rotate through Addrs instead of always
		 * starting at the first address.
		 */
		private int CurrentOffset = 0;

		private SSLSocket Current = null;
		
		private PackageInputStream Input = null;

		public Updater(CenterClient parent, InetSocketAddress[] addrs) {
			super();
			Parent = parent;
			Addrs = addrs;
			
			// A failed ping closes the stream and the socket, which ends the Updater's blocking
			// read with an exception and sends run back to connect.
			Thread anti_idle = new Thread() {
				public void run() {
					while (Running) {
						try {
							sleep(5000);
						} catch (Exception e) {
							return;
						}
						InputStream is;
						SSLSocket sslSocket;
						synchronized (Updater.this) {
							is = Input;
							sslSocket = Current;
						}
						if (sslSocket != null) {
							try {
								int proc = ConnectionCore.getTimesPerSecond();
								DATA_SENDPING.set(2, proc);
								sslSocket.getOutputStream().write(Protocol.encode(DATA_SENDPING));
								sslSocket.getOutputStream().flush();
							} catch (Exception e) {
								try {
									is.close();
								} catch (Exception ex) {
								}
								try {
									sslSocket.close();
								} catch (Exception ex) {
								}
							}
						}
					}
				}
			};
			anti_idle.setDaemon(true);
			anti_idle.start();
		}

		/**
		 * Numbers arrive as Longs. A notice is [34, n, then n groups of host, port, level,
		 * password]; a cluster message is [35, level, password, shards, then one list per shard].
		 */
		private void parse(ArrayList data) {
			if (!Running) {
				return;
			}
			if (data != null && data.size() >= 1) {
				int offset = 0;
				int type = ((Long) data.get(offset++)).intValue();
				if (type == Client.MESSAGTYPE_CLIENTNOTICE) {
					Vector<Client.Node> nodes = new Vector<>();
					int num = ((Long) data.get(offset++)).intValue();
					for (int i = 0; i < num; i++) {
						String host = (String) data.get(offset++);
						int port = ((Long) data.get(offset++)).intValue();
						int sec_level = ((Long) data.get(offset++)).intValue();
						String passwd = (String) data.get(offset++);
						// An entry whose address can't be built, such as one with a port outside
						// 0-65535, is skipped, and the rest of the list is still used.
						try {
							InetSocketAddress addr = new InetSocketAddress(host, port);
							Client.Node node = new Client.Node(sec_level, passwd, addr);
							nodes.add(node);
						} catch (Exception e) {
						}
					}
					Parent.updateAddress(nodes);
					logger.info("update sentinel services {} from center.", nodes);
				} else if (type == Client.MESSAGTYPE_CLIENTCLUSTER) {
					// One level applies to all shards: bit 1 means SSL and bit 2 means a password,
					// so level 3 gives both.
					int sec_level = ((Long) data.get(offset++)).intValue();
					String passwd = (String) data.get(offset++);
					int shards = ((Long) data.get(offset++)).intValue();
					// Each shard takes one list element, so the count can't exceed what remains;
					// with 6 elements and offset 4, at most 2 pass. A throw here reaches run,
					// which drops the link and reconnects.
					if (shards < 0 || shards > data.size() - offset) {
						throw new IllegalArgumentException("invalid shard count: " + shards);
					}
					PooledClient[] pools = new PooledClient[shards];
					PooledClient[] slots = new PooledClient[CenterClient.MAX_SLOTS];
					for (int i = 0; i < CenterClient.MAX_SLOTS; i++) {
						slots[i] = null;
					}
					for (int i = 0; i < shards; i++) {
						// Each shard list is [n, host, port pairs, m, begin-end pairs]. Ranges are
						// inclusive, so 0-8191 assigns 8192 slots, and a later shard overwrites
						// slots that an earlier one claimed.
						ArrayList one_data = (ArrayList) data.get(offset++);
						int one_offset = 0;
						int len = ((Long) one_data.get(one_offset++)).intValue();
						ArrayList<InetSocketAddress> nodes = new ArrayList<>();
						for (int j = 0; j < len; j++) {
							String host = (String) one_data.get(one_offset++);
							int port = ((Long) one_data.get(one_offset++)).intValue();
							InetSocketAddress addr = new InetSocketAddress(host, port);
							nodes.add(addr);
						}
						pools[i] = new PooledClient(CoreConnections, MaxConnections, (sec_level & 1) > 0,
								(sec_level & 2) > 0, passwd, nodes.toArray(new InetSocketAddress[0]));
						len = ((Long) one_data.get(one_offset++)).intValue();
						for (int j = 0; j < len; j++) {
							int begin = ((Long) one_data.get(one_offset++)).intValue();
							int end = ((Long) one_data.get(one_offset++)).intValue();
							if (begin <= end && (begin < 0 || end >= CenterClient.MAX_SLOTS)) {
								throw new IllegalArgumentException("invalid slot range: " + begin + "-" + end);
							}
							for (int k = begin; k <= end; k++) {
								slots[k] = pools[i];
							}
						}
					}
					Parent.updateCluster(pools, slots);
					logger.info("update cluster services {} from center.", Arrays.toString(pools));
				}
			}
		}

		@Override
		public void run() {
			// Current.isClosed() catches a link closed by the ping thread, by close or after a
			// failed read, and connect runs again.
			while (Running) {
				SSLSocket sslSocket = null;
				PackageInputStream bis = null;
				synchronized (this) {
					if (Current == null || Current.isClosed()) {
						logger.info("try to connect Center.");
						connect(); // 连接尝试
					}
					sslSocket = Current;
					bis = Input;
				}

				// Any read or parse failure closes both ends; the next pass finds Current closed
				// and reconnects.
				if (sslSocket != null) {
					try {
						ArrayList data = (ArrayList) Protocol.read(bis);
						parse(data);
					} catch (Exception e) {
						try {
							bis.close();
						} catch (Exception ex) {
						}
						try {
							sslSocket.close();
						} catch (Exception ex) {
						}
						bis = null;
						sslSocket = null;
					}
				} else {
					try {
						// No center address accepted a connection, so the whole list is retried
						// after ten seconds.
						sleep(10000);
					} catch (Exception e) {
					}
				}
			}
		}

		/**
		 * Runs with the Updater monitor held. It tries each address at most once, starting at
		 * CurrentOffset and advancing after every attempt. With 3 addresses and offset 1 the order
		 * is 1, 2, 0, and success at 1 leaves the offset at 2.
		 */
		private void connect() {
			if (Current != null) { // 还是关闭原来的连接吧
				try {
					Input.close();
				} catch (Throwable e) {
				}
				try {
					Current.close();
				} catch (Throwable e) {
				}
				Input = null;
				Current = null;
			}
			SSLSocket sslSocket = null;
			for (int i = 0; i < Addrs.length && sslSocket == null; i++) {
				try {
					SSLContext ssc = ClientSSLContextFactory.getInstance();
					sslSocket = (SSLSocket) ssc.getSocketFactory().createSocket();
					sslSocket.setTcpNoDelay(true);
					sslSocket.setSoTimeout(0); // 0-表示读取无超时,线程的run方法将会持续在这个套接字的 InputStream 上调用
												// read
					sslSocket.connect(Addrs[CurrentOffset], ConnectTimeout);
					sslSocket.startHandshake();

					// The subscription is written before Input and Current are published, so the
					// ping thread never writes on a link that hasn't subscribed.
					sslSocket.getOutputStream().write(Protocol.encode(DATA_SENDREQ)); // 发送订阅请求
					sslSocket.getOutputStream().flush();

					Input = new PackageInputStream(sslSocket.getInputStream());
					Current = sslSocket;
				} catch (Exception e) {
					try {
						Input.close();
					} catch (Exception ex) {
					}
					try {
						sslSocket.close();
					} catch (Exception ex) {
					}
					sslSocket = null;
					Input = null;
					Current = null;
				}
				CurrentOffset = (CurrentOffset + 1) % Addrs.length;
			}
		}
	}
}
