/*
 * Lends out connections built on one shared Client. Construction clamps the sizes, opens the core
 * connections at once and starts a daemon thread that every 60 seconds closes surplus connections
 * idle past their deadline. getConnection hands out the newest free connection, adds two at a time
 * up to the maximum, and otherwise waits on the pool's monitor until returnObject, reached through
 * a connection's close, frees one.
 */
package com.rallato.client.javaclient;

import com.rallato.client.dependencies.org.slf4j.Logger;
import com.rallato.client.dependencies.org.slf4j.LoggerFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Enumeration;
import java.util.Vector;

public class PooledClient implements RdsClient {
	private static final int incrementalObjects = 2;
	private static final Logger logger = LoggerFactory.getLogger(PooledClient.class);

	/**
	 * Ten minutes in ms; setBusy moves a connection's deadline to now plus this when it is taken
	 * and when it is returned.
	 */
	private static final long IdleTime = 600000;

	private final int numObjects;
	private final int maxObjects;
	private final Client Connector;
	private final Vector<PooledObject> objects = new Vector<PooledObject>();

	private final Thread cleaner;
	private volatile boolean running = true;

	public PooledClient(boolean useSsl, boolean needPwd, String password, InetSocketAddress... addrs) {
		this(10, useSsl, needPwd, password, addrs);
	}

	public PooledClient(int max, boolean useSsl, boolean needPwd, String password, InetSocketAddress... addrs) {
		this(1, max, useSsl, needPwd, password, addrs);
	}

	/**
	 * Example: core 0 and max 0 become 1 and 1.
	 */
	public PooledClient(int core, int max, boolean useSsl, boolean needPwd, String password, InetSocketAddress... addrs) {
		if (core < 1)
			core = 1;
		if (max < core)
			max = core;
		numObjects = core;
		maxObjects = max;
		Connector = new Client(useSsl, needPwd, password, addrs);

		createObjects(core);
		cleaner = new Thread() {
			@Override
			public void run() {
				while (running) {
					try {
						sleep(60 * 1000);
					} catch (Exception e) {
						break;
					}
					releaseIdle();
				}
			}
		};
		cleaner.setDaemon(true);
		cleaner.start();
	}

	@Override
	public void finalize() throws Throwable {
		try {
			close();
		} finally {
			super.finalize();
		}
	}

	void updateAddress(Vector<Client.Node> nodes) {
		this.Connector.updateAddress(nodes);
	}

	@Override
	public Connection getConnection() throws IOException {
		return getConnection(0);
	}

	public synchronized Connection getConnection(int timeout) throws IOException {
		// Zero or less waits up to Integer.MAX_VALUE ms; wait releases the lock so returnObject
		// can run, and an interrupt ends waiting with the IOException below.
		if (timeout <= 0) timeout = Integer.MAX_VALUE;
		long end = System.currentTimeMillis() + timeout;
		long ext = timeout;
		Connection conn = getFreeObject();
		while (conn == null && ext > 0) {
			try {
				this.wait(ext);
			} catch (Exception e) {
				break;
			}
			conn = getFreeObject();
			ext = end - System.currentTimeMillis();
		}
		if (conn == null) {
			logger.warn("Failed connect to {}", this.Connector);
			throw new IOException("connect to " + this.Connector + " failed.");
		}
		return conn;
	}

	private void createObjects(int num) {
		for (int x = 0; x < num; x++) {
			if (objects.size() < maxObjects) {
				ConnectionImp conn = new ConnectionImp(this.Connector, this);
				objects.addElement(new PooledObject(conn));
			}
		}
	}

	/**
	 * Checks only the front and stops at the first connection busy or in time, never going below
	 * the core count; lending scans from the back, so front entries are the least used.
	 */
	private synchronized void releaseIdle() {
		while (objects.size() > numObjects) {
			PooledObject pObj = objects.get(0);
			if (!pObj.isTimeout())
				break;
			ConnectionImp c = pObj.getObject();
			c.closeNow();
			objects.remove(0);
		}
	}

	private Connection getFreeObject() {
		Connection conn = findFreeObject();
		if (conn == null) {
			// At the maximum nothing is added, and null sends the caller back to waiting.
			createObjects(incrementalObjects);
			conn = findFreeObject();
			if (conn == null) {
				return null;
			}
		}
		return conn;
	}

	private Connection findFreeObject() {
		Connection obj = null;
		PooledObject pObj = null;
		for (int i = objects.size() - 1; i >= 0; i--) {
			pObj = objects.get(i);
			if (!pObj.isBusy()) {
				obj = pObj.getObject();
				// Marked while the caller holds the pool lock, so two callers never get the same
				// connection.
				pObj.setBusy(true);
				break;
			}
		}
		return obj;
	}

	public synchronized void returnObject(ConnectionCore obj) {
		if (objects == null) {
			return;
		}
		// Matched by identity; an unknown connection changes nothing, but waiters are still woken.
		for (PooledObject pObj : objects) {
			if (obj == pObj.getObject()) {
				pObj.setBusy(false);
				break;
			}
		}
		this.notifyAll();
	}

	public synchronized void close() {
		this.running = false;
		PooledObject pObj = null;
		try {
			// Ends the cleaner's sleep so it leaves its loop; connections already lent out are
			// closed too.
			this.cleaner.interrupt();
		} catch (Throwable t) {
		}
		Enumeration<PooledObject> enumerate = objects.elements();
		while (enumerate.hasMoreElements()) {
			pObj = enumerate.nextElement();
			ConnectionImp conn = pObj.getObject();
			try {
				conn.closeNow();
			} catch (Throwable t) {
			}
		}
		objects.clear();
	}

	private class PooledObject {
		private ConnectionImp object = null;
		private long Timestamp = 0;
		boolean busy = false;

		public PooledObject(ConnectionImp object) {
			this.object = object;
		}

		public ConnectionImp getObject() {
			return object;
		}

		public void setObject(ConnectionImp object) {
			this.object = object;
		}

		public boolean isBusy() {
			return busy;
		}

		public void setBusy(boolean busy) {
			this.Timestamp = System.currentTimeMillis() + IdleTime;
			this.busy = busy;
		}

		public boolean isTimeout() {
			return !this.busy && this.Timestamp < System.currentTimeMillis();
		}
	}

	public Client getConnector() {
		return Connector;
	}

	@Override
	public String toString() {
		return Connector.toString();
	}
}
