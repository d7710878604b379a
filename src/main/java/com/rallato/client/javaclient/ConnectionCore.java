/*
 * Sends commands to a server over one socket per instance and reads one reply line per request.
 * Each exchange method encodes its arguments with protocolObject, writes them as UTF-8, reads a
 * line, and on any failure reconnects once through connect() and resends the same text; escape and
 * splitString are the encoding and decoding halves of the text escaping. Every instance joins a
 * shared list that a daemon thread checks every 5 seconds, dropping closed instances and queueing
 * an "idle" command for the rest. The exchange methods and closeNow lock the instance, so its
 * requests run one at a time.
 */
package com.rallato.client.javaclient;

import com.rallato.client.dependencies.org.slf4j.Logger;
import com.rallato.client.dependencies.org.slf4j.LoggerFactory;
import com.rallato.client.javaclient.util.DaemonThreadFactory;
import com.rallato.client.javaclient.util.LineReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

abstract public class ConnectionCore implements Connection {
	private static final Logger logger = LoggerFactory.getLogger(ConnectionCore.class);
	/**
	 * Shared by all instances: each exchangeDataBoolean or exchangeDataString call takes the next
	 * value as its request id, and getTimesPerSecond compares it with CurrentId and LastTime, the
	 * value and moment of its previous call.
	 */
	private static AtomicLong SessionId = new AtomicLong(0);
	private static long CurrentId = 0;
	private static long LastTime = System.currentTimeMillis();

	/**
	 * Only checkConnections removes entries, and only after isClosed is set, so an instance that
	 * is never closed stays listed and keeps getting idle commands.
	 */
	private static final Vector<ConnectionCore> CONNECTION_CORES = new Vector<ConnectionCore>();
	/**
	 * Runs the idle commands, so the checker thread only submits work and never waits on a
	 * connection's lock.
	 */
	private static final ExecutorService EXECUTOR = new ThreadPoolExecutor(10, 10, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new DaemonThreadFactory());

	private final Client Connector;
	private final PooledClient POOL;
	private volatile Socket SocketConn = null;
	private volatile String PeerAddress = null;
	private volatile Writer Writer = null;
	private volatile LineReader Reader = null;
	private volatile boolean isClosed = false;

	static {
		// Sleeps 5000 ms and then checks connections, for the life of the process; an interrupted
		// sleep or an error from the check is ignored so the loop never ends.
		Thread thread = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(5000);
				} catch (Throwable e) {

				}

				try {
					checkConnections();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	public static void checkConnections() {
		synchronized (CONNECTION_CORES) {
			// Walking from the end keeps remove(i) from shifting entries not yet visited; the
			// list's own monitor is the one Vector.add uses, so constructors wait while it is
			// scanned.
			for (int i = CONNECTION_CORES.size() - 1; i >= 0; i--) {
				ConnectionCore core = CONNECTION_CORES.get(i);
				if (core.isClosed) {
					CONNECTION_CORES.remove(i);
					logger.info("Connection to {} is closed.", core.Connector);
				} else {
					// The idle command takes the instance's lock, so it waits behind any request
					// in progress.
					EXECUTOR.submit(core::antiIdle);
					logger.debug("Connection to {} is alive.", core.Connector);
				}
			}
		}
	}

	/**
	 * Counts session ids issued since the last call and divides by the time elapsed (at least 1 ms),
	 * capped at 65535. Each call starts a new window. Example: 12000 ids over 4000 ms gives 12000
	 * / 4 = 3000.
	 */
	public static synchronized int getTimesPerSecond() {
		long elapse = Math.max(1, System.currentTimeMillis() - LastTime);
		// Multiplying by 1000 before dividing keeps precision, and clamping in long before the int
		// cast stops a huge count from wrapping; the check below lowers 65536 to 65535.
		int processes = (int) Math.min(65536, (SessionId.get() - CurrentId) * 1000 / elapse);
		CurrentId = SessionId.get();
		LastTime = System.currentTimeMillis();
		if (processes > 65535)
			processes = 65535;
		return processes;
	}

	/**
	 * Connects at once; if no socket could be made the instance is still registered, and its first
	 * exchange fails on the missing writer and goes down the reconnect path.
	 */
	public ConnectionCore(Client connector, PooledClient pool) {
		this.Connector = connector;
		this.POOL = pool;
		connect();

		CONNECTION_CORES.add(this);
	}

	@Override
	public void close() {
		// A pooled instance goes back to the pool marked free, with its socket still open for the
		// next borrower; without a pool the socket is closed and the checker later unregisters the
		// instance.
		if (POOL != null)
			POOL.returnObject(this);
		else
			closeNow();
	}

	synchronized void closeNow() {
		// Set first so every later exchange fails with "Connection is closed" instead of
		// reconnecting; being synchronized, this waits for a request in progress.
		isClosed = true;
		if (SocketConn != null) {
			try {
				SocketConn.close();
			} catch (Exception e) {
			}
			SocketConn = null;
		}
	}

	@Override
	public void select(int table) {
		// The table id lives on the Client, which every connection built from it shares, so this
		// changes it for all of them.
		this.Connector.setTableId(table);
	}

	public int getTableId() {
		return this.Connector.getTableId();
	}

	private void connect() {
		// Socket, writer and reader are closed one by one with errors ignored, each reference
		// cleared in finally, so one failed close does not stop the others.
		if (SocketConn != null) {
			try {
				SocketConn.close();
			} catch (Exception e) {
			} finally {
				SocketConn = null;
			}

			try {
				Writer.close();
			} catch (Exception e) {
			} finally {
				Writer = null;
			}

			try {
				Reader.close();
			} catch (Exception e) {
			} finally {
				Reader = null;
			}
		}

		SocketConn = Connector.createConnection();
		try {
			// Used only for logs, getPeer and error text; any exception here stores a fixed
			// placeholder.
			PeerAddress = Connector.getCurrentConnection().getHostString() + ":" + Connector.getCurrentConnection().getPort();
		} catch (Exception e) {
			PeerAddress = "no service nodes";
		}
		// If the streams cannot be opened the socket is closed and cleared, so the next exchange's
		// error triggers another connect.
		if (SocketConn != null) {
			try {
				Writer = new OutputStreamWriter(SocketConn.getOutputStream(), StandardCharsets.UTF_8);
				Reader = new LineReader(new InputStreamReader(SocketConn.getInputStream(), StandardCharsets.UTF_8));
				logger.debug("new connection to {} is created.", PeerAddress);
			} catch (Exception e) {
				e.printStackTrace();
				try {
					SocketConn.close();
				} catch (Exception el) {
				}
				SocketConn = null;
			}
		}
	}

	public synchronized String getRemoteHost() {
		return SocketConn != null ? SocketConn.getInetAddress().getHostName() : null;
	}

	public synchronized int getRemotePort() {
		return SocketConn != null ? SocketConn.getPort() : -1;
	}

	private void antiIdle() {
		try {
			// Errors are dropped: a broken socket is reconnected by the next request, and a closed
			// instance is removed by the checker.
			exchangeCmd("idle");
		} catch (IOException e) {

		}
	}

	/**
	 * Unlike the data methods, sends no request id and splits the whole reply on single spaces
	 * without unescaping, e.g. "ok 3" gives ["ok", "3"]. On the retry an IOException is rethrown
	 * as is and any other error becomes an IOException naming the peer.
	 */
	protected synchronized String[] exchangeCmd(String... cmds) throws IOException {
		if (isClosed)
			throw new IOException("Connection is closed");

		if ((cmds == null) || (cmds.length == 0))
			throw new IOException("Null command");

		logger.debug("send {}", Arrays.toString(cmds));

		String res = null;

		// Encoded once, before the try, so the retry resends exactly the same text.
		StringBuilder buf = new StringBuilder(512);
		try {
			ArrayList data = new ArrayList();
			for (String s : cmds)
				data.add(s);
			// For {"idle"} the text is "*1\n$4\nidle\n".
			protocolObject(data, buf);

			Writer.write(buf.toString());
			Writer.flush();
			res = Reader.readLine();
			logger.debug("receive '{}'", res);
			if (res == null)
				throw new IOException("null");
		} catch (Exception e1) {
			logger.debug("failed: {}", e1);
			connect();
			try {
				Writer.write(buf.toString());
				Writer.flush();
				res = Reader.readLine();
				logger.debug("receive '{}'", res);
				if (res == null)
					throw new IOException("null");
			} catch (IOException ioe) {
				logger.info("exception occur: {}", ioe);
				throw ioe;
			} catch (Exception e) {
				logger.info("exception occur: {}", e);
				throw new IOException("connect to " + PeerAddress + " failed.");
			}
		}
		logger.info("exchangeCmd {} -> '{}'", Arrays.toString(cmds), res);
		return (res != null) ? res.split(" ") : null;
	}

	protected synchronized boolean exchangeDataBoolean(List data) throws IOException {
		if (isClosed)
			throw new IOException("Connection is closed");

		if ((data == null) || (data.size() == 0))
			throw new IOException("Null command");

		logger.debug("send {}", data);

		// Example: with the counter at 41 this request uses id 42, and only a reply starting "42
		// ok" gives true; any other reply gives false instead of throwing.
		long id = SessionId.incrementAndGet();

		final String expect = Long.toString(id) + " ok";
		// Inserts into the caller's list, which must be mutable; the id stays at index 0
		// afterwards, so reusing the list sends two ids.
		data.add(0, id);
		StringBuilder buf = new StringBuilder(512);
		protocolObject(data, buf);

		boolean resp = false;

		try {
			Writer.write(buf.toString());
			Writer.flush();
			String one_resp = Reader.readLine();
			logger.debug("receive '{}'", one_resp);
			if (one_resp == null)
				throw new IOException("null return");
			if (one_resp.startsWith(expect))
				resp = true;
		} catch (Exception e1) {
			logger.debug("failed: {}", e1);
			connect();

			try {
				Writer.write(buf.toString());
				Writer.flush();
				String one_resp = Reader.readLine();
				logger.debug("receive '{}'", one_resp);
				if (one_resp == null)
					throw new IOException("null return");
				if (one_resp.startsWith(expect))
					resp = true;
			} catch (IOException ioe) {
				throw ioe;
			} catch (Exception e) {
				throw new IOException("connect to " + PeerAddress + " failed: " + e);
			}
		}
		logger.info("exchangeDataBoolean {} -> {}", data, resp);
		return resp;
	}

	/**
	 * Writes null as "$-1", a List as "*<size>" then each element recursively, Long and Integer as
	 * ":<n>", and anything else, including other number types, as "$<UTF-8 byte length>" then its
	 * escaped toString; each item ends in a newline. Escaping turns payload newlines into
	 * backslash sequences, so each item stays on one line. Example: "a b" escapes to four chars
	 * (a, backslash, space, b), giving "$4", newline, those chars, newline.
	 */
	private void protocolObject(Object o, StringBuilder buf) {
		if (o == null) {
			buf.append('$').append(-1).append('\n');
		} else if (o instanceof List) {
			List l = (List) o;
			buf.append('*').append(l.size()).append('\n');
			for (int i = 0; i < l.size(); i++) {
				protocolObject(l.get(i), buf);
			}
		} else if (o instanceof Long) {
			long l = (Long) o;
			buf.append(':').append(l).append('\n');
		} else if (o instanceof Integer) {
			int l = (Integer) o;
			buf.append(':').append(l).append('\n');
		} else {
			String str = escape(o.toString());
			int len = lengthAsUtf8(str);
			buf.append('$').append(len).append('\n');
			buf.append(str).append('\n');
		}
	}

	/**
	 * Same id scheme as exchangeDataBoolean, but returns the tokens after "<id> ok", and a reply
	 * with neither prefix gives a single null. A malformed escape in the reply, not only a broken
	 * socket, also leads to one reconnect and resend.
	 */
	protected synchronized String[] exchangeDataString(List data) throws IOException {
		if (isClosed)
			throw new IOException("Connection is closed");

		if ((data == null) || (data.size() == 0))
			throw new IOException("Null command");

		logger.debug("send {}", data);

		long id = SessionId.incrementAndGet();

		final String expect = Long.toString(id) + " ok";
		final String error = Long.toString(id) + " error";
		data.add(0, id);
		StringBuilder buf = new StringBuilder(512);
		protocolObject(data, buf);

		Vector<String> resp = new Vector<String>();
		try {
			Writer.write(buf.toString());
			Writer.flush();
			String one_resp = Reader.readLine();
			logger.debug("receive '{}'", one_resp);
			if (one_resp == null)
				throw new IOException("null return");
			if (one_resp.startsWith(expect)) {
				// Example: id 7 and reply "7 ok 12 abc" leave " 12 abc", which splits into ["12",
				// "abc"]; a bare "7 ok" gives an empty result.
				Vector d = splitString(one_resp.substring(expect.length()), ' ', 10000000);
				Iterator<String> it = d.iterator();
				while (it.hasNext()) {
					String res = it.next();
					resp.add(res);
				}
			} else {
				// Error code "1" or an empty error tail yields a single null element; other codes
				// throw ProcessException, which reaches the caller at once: only a failed socket
				// is reconnected and the request resent.
				if (one_resp.startsWith(error)) {
					// Example: "7 error 5 bad" throws ProcessException with message " 5 bad",
					// leading space kept; "7 error 1" gives [null].
					Vector d = splitString(one_resp.substring(error.length()), ' ', 10000000);
					if (d.size() != 0)
						if (!"1".equals(d.get(0)))
							throw new ProcessException(one_resp.substring(error.length()));
					resp.add(null);
				} else {
					resp.add(null);
				}
			}
		} catch (ProcessException pe) {
			throw pe;
		} catch (Exception e1) {
			logger.debug("failed: {}", e1);
			// So the retry starts from an empty result.
			resp.clear();
			connect();

			try {
				Writer.write(buf.toString());
				Writer.flush();
				String one_resp = Reader.readLine();
				logger.debug("receive '{}'", one_resp);
				if (one_resp == null)
					throw new IOException("null return");
				if (one_resp.startsWith(expect)) {
					Vector d = splitString(one_resp.substring(expect.length()), ' ', 10000000);
					Iterator<String> it = d.iterator();
					while (it.hasNext()) {
						String res = it.next();
						resp.add(res);
					}
				} else {
					if (one_resp.startsWith(error)) {
						Vector d = splitString(one_resp.substring(error.length()), ' ', 10000000);
						if (d.size() != 0)
							if (!"1".equals(d.get(0)))
								throw new ProcessException(one_resp.substring(error.length()));
						resp.add(null);
					} else {
						resp.add(null);
					}
				}
			} catch (IOException ioe) {
				throw ioe;
			} catch (Exception e) {
				throw new IOException("connect to " + PeerAddress + " failed");
			}
		}
		logger.info("exchangeDataString {} -> '{}'", data, resp);
		return resp.toArray(new String[0]);
	}

	/**
	 * An empty result gives IOException, while non-numeric text or the null from an error reply
	 * becomes a ProcessException carrying that token.
	 */
	protected long exchangeDataLong(List data) throws IOException {
		String[] response = exchangeDataString(data);
		long ret;
		try {
			ret = Long.parseLong(response[0]);
		} catch (Exception e) {
			if (response == null || response.length == 0)
				throw new IOException("null responsed");
			else
				throw new ProcessException(response[0]);
		}
		return ret;
	}

	/**
	 * Same rules as exchangeDataLong, parsed as a double.
	 */
	protected double exchangeDataDouble(List data) throws IOException {
		String[] response = exchangeDataString(data);
		double ret;
		try {
			ret = Double.parseDouble(response[0]);
		} catch (Exception e) {
			if (response == null || response.length == 0)
				throw new IOException("null responsed");
			else
				throw new ProcessException(response[0]);
		}
		return ret;
	}

	/**
	 * Indexed by byte value: null means the byte is written as is, otherwise the entry holds the
	 * bytes that replace it; filled by the static block at the end of the class.
	 */
	private final static byte[][] char2escape = new byte[256][];
	private static final byte[] NULL_BYTES = new byte[0];

	/**
	 * Returns 1 or 2, the count of continuation bytes, for a valid 2- or 3-byte UTF-8 sequence at
	 * offset, or -1 for ASCII, truncated, malformed or overlong input, a surrogate, or any lead
	 * byte from 0xf0 up. Example: 0xC3 0xA9 combine to 0xE9, inside 0x80–0x7ff, so 1.
	 */
	private final static int checkUtf8CodeLength(byte[] data, int offset) {
		if (data == null || data.length == 0 || offset >= data.length) return -1;
		int ch = data[offset] & 0xff;
		if (ch <= 0x7f) return -1;
		if (ch < 0xe0) {
			if (offset + 1 < data.length) {
				int ch1 = data[offset + 1] & 0xff;
				if (((ch & 0xe0) != 0xc0) || ((ch1 & 0xc0) != 0x80)) return -1;
				ch = ((ch & 0x1f) << 6) | (ch1 & 0x3f);
				if ((ch <= 0x007f) || (ch > 0x07ff)) return -1;
				return 1;
			}
		} else {
			if (ch < 0xf0) {
				if (offset + 2 < data.length) {
					int ch1 = data[offset + 1] & 0xff;
					int ch2 = data[offset + 2] & 0xff;
					if (((ch & 0xf0) != 0xe0) || ((ch1 & 0xc0) != 0x80) || ((ch2 & 0xc0) != 0x80)) return -1;
					ch = ((ch & 0x0f) << 12) | ((ch1 & 0x3f) << 6) | (ch2 & 0x3f);
					if ((ch <= 0x07ff) || ch > 0xffff) return -1;
					if (Character.isSurrogate((char) ch)) return -1;
					return 2;
				}
			}
		}
		return -1;
	}

	/**
	 * Returns the string unchanged when no char is at or above 256 and none has a table entry.
	 * Otherwise, on the UTF-8 bytes, bytes without an entry and valid 2- or 3-byte sequences are
	 * copied, and every other byte, including each byte of a 4-byte sequence, is replaced by its
	 * escape. Example: "a\nb" becomes a, backslash, n, b; U+00E9 takes this path but its two bytes
	 * are kept.
	 */
	public static final String escape(String str) {
		if (str == null || str.length() == 0) return str;
		boolean need = false;
		for (int i = 0; i < str.length(); i++) {
			int ch = str.charAt(i) & 0xffff;
			if (ch >= char2escape.length || char2escape[ch] != null) {
				need = true;
				break;
			}
		}
		if (!need) return str;

		byte[] data = str.getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length * 2);

		int end = data.length;
		for (int i = 0; i < end; i++) {
			int ch = data[i] & 0xff;
			if (char2escape[ch] == null) {
				bos.write(ch);
				continue;
			}
			int num = checkUtf8CodeLength(data, i);
			if (num < 0) {
				bos.write(char2escape[ch], 0, char2escape[ch].length);
			} else {
				bos.write(data, i, num + 1);
				i += num;
			}
		}
		return new String(bos.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Splits on c while undoing escape: a separator before a token is skipped, a separator
	 * followed by another or by the end gives null, two double quotes give "", \r \n \b \t \f and
	 * \xHH are decoded, and any other escaped char is kept literally. Plain chars share one byte
	 * buffer with decoded \xHH bytes, so those bytes can form multibyte chars. Example: "  x"
	 * gives [null, "x"]. At most max tokens; max of 0 or less returns null.
	 */
	private static final Vector<String> splitString(String src, char c, int max) {
		if (max <= 0) return null;
		Vector<String> spliter = new Vector<String>();
		if (src == null) return spliter;
		int begin = 0, end = 0, len = src != null ? src.length() : 0;
		ByteArrayOutputStream bos = new ByteArrayOutputStream(src.length());
		for (int i = 0; i < max; i++) {
			begin = end;
			boolean haveNext = false;
			if (begin < len && src.charAt(begin) == c) {
				begin++;
				haveNext = true;
			}
			end = begin;
			bos.reset();
			if (haveNext && (end == len || src.charAt(end) == c) ) {
				spliter.add(null);
			} else if (end + 1 < len && src.charAt(end) == '"' && src.charAt(end+1) == '"') {
				spliter.add("");
				end += 2;
			} else if (end < len) {
				for (; end < len; end++) {
					int ch = src.charAt(end);
					if (ch == '\\') {
						end++;

						int ch1 = src.charAt(end);
						if (ch1 == 'r') {
							ch = '\r';
						} else if (ch1 == 'n') {
							ch = '\n';
						} else if (ch1 == 'b') {
							ch = '\b';
						} else if (ch1 == 't') {
							ch = '\t';
						} else if (ch1 == 'f') {
							ch = '\f';
						} else if (ch1 == 'x') {
							ch = 0;
							for (int j = 0; j < 2; j++) {
								end++;
								ch1 = src.charAt(end);
								if (ch1 > '9') ch1 |= 0x20;
								if (ch1 >= 'a' && ch1 <= 'z')
									ch1 = ch1 - 'a' + 10;
								else if (ch1 >= '0' && ch1 <= '9')
									ch1 -= '0';
								else
									throw new IllegalArgumentException("error char at " + end + " in '" + src + "'");
								// Two hex digits make one byte, e.g. \x0a gives 0*16 + 10 = 10.
								ch = (ch << 4) + ch1;
							}
						} else {
							ch = ch1;
						}
						bos.write(ch);
					} else {
						if (ch == c) break;
						// Re-encodes the char as UTF-8, e.g. 0xE9 becomes 0xC3 0xA9.
						if (ch <= 0x7f) {
							bos.write(ch);
						} else if (ch <= 0x7ff) {
							bos.write((ch >> 6) | 0xc0);
							bos.write((ch & 0x3f) | 0x80);
						} else {
							bos.write((ch >> 12) | 0xe0);
							bos.write(((ch >> 6) & 0x3f) | 0x80);
							bos.write((ch & 0x3f) | 0x80);
						}
					}
				}
				spliter.add(new String(bos.toByteArray(), StandardCharsets.UTF_8));
			}

			// Stops once the input is used up; otherwise the next pass starts at the separator
			// that ended this token.
			if (end >= len) break;
		}
		return spliter;
	}

	/**
	 * Adds 1 per char, 1 more from 0x80 and 1 more from 0x800, e.g. a, U+00E9, U+4E2D give 3 + 1 +
	 * 2 = 6. This matches true UTF-8 length when there are no surrogates, as in escape output,
	 * where 4-byte sequences become ASCII.
	 */
	public static int lengthAsUtf8(String str) {
		if (str == null || str.length() == 0) return 0;
		int b, c, i = b = str.length();
		while (--i >= 0) if ((c = str.charAt(i)) >= 0x80) b += c >= 0x800 ? 2 : 1;
		return b;
	}

	@Override
	public String getPeer() {
		return this.PeerAddress;
	}

	@Override
	public void subscribe(String channel, RdsPubSub pubsub) throws IOException {
		// Goes through the Client's shared publisher, not this instance's socket.
		this.Connector.getPublisher().subscribe(channel, pubsub);
	}

	@Override
	public boolean unsubscribe(String channel, RdsPubSub pubsub) {
		return this.Connector.getPublisher().unsubscribe(channel, pubsub);
	}

	static {
		// Named escapes for backspace, tab, newline, form feed and carriage return, a backslash
		// before '/', backslash and space, no entry for other chars 32–126, and lowercase \xNN for
		// every other byte, e.g. 200 gives \xc8.
		for (int i = 0; i < char2escape.length; i++) {
			if (i == '\b')
				char2escape[i] = "\\b".getBytes();
			else if (i == '\t')
				char2escape[i] = "\\t".getBytes();
			else if (i == '\n')
				char2escape[i] = "\\n".getBytes();
			else if (i == '\f')
				char2escape[i] = "\\f".getBytes();
			else if (i == '\r')
				char2escape[i] = "\\r".getBytes();
			else if (i == '/')
				char2escape[i] = "\\/".getBytes();
			else if (i == '\\')
				char2escape[i] = "\\\\".getBytes();
			else if (i == ' ')
				char2escape[i] = "\\ ".getBytes();
			else if (i > 31 && i < 127) {
				char2escape[i] = null;
			} else {
				char2escape[i] = String.format("\\x%02x", i).getBytes();
			}
		}
	}

}
