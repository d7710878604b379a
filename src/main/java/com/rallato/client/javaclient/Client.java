/*
 * Talks to a fixed list of server nodes without a center. The constructor turns each address into
 * a Node carrying SSL and password bits, and updateAddress merges these into Addresses.
 * createConnection starts at a random node and tries each one once: it opens a plain or TLS
 * socket, sends auth when needed, then sends idle and keeps the socket only if the reply line is
 * ok. The client also holds the table id, the last-change timestamps and a Publisher built on this
 * instance.
 */
package com.rallato.client.javaclient;

import com.rallato.client.dependencies.org.slf4j.Logger;
import com.rallato.client.dependencies.org.slf4j.LoggerFactory;
import com.rallato.client.javaclient.crypto.ClientSSLContextFactory;
import com.rallato.client.javaclient.util.Stringutil;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * 实现了一个无中心(非集群模式)的客户端，实例化需指定服务端密码和IP地址等字段
 *
 */
public class Client implements RdsClient {
    private Logger logger = LoggerFactory.getLogger(Client.class);
    /**
     * These codes are the first element of center messages; CenterClient sends 32 and 33 and
     * handles 34 and 35.
     */
    public static final int MESSAGTYPE_CLIENTPING = 32;//客户端向服务端发送ping信息，获取负载信息

    public static final int MESSAGTYPE_CLIENTSUBSCRIBE = 33;//客户端发送订阅数据

    public static final int MESSAGTYPE_CLIENTNOTICE = 34;//服务器数据变更通知消息

    public static final int MESSAGTYPE_CLIENTCLUSTER = 35;//服务器数据变更通知消息(集群)

    /**
     * 服务地址列表
     */
    private final Vector<Node> Addresses = new Vector<Node>();

    /**
     * Set to the first node by updateAddress when still null, and then to each node
     * createConnection tries.
     */
    private volatile InetSocketAddress CurrentConnection = null;

    private int ConnectTimeout = 3000;//连接超时

    private int SoTimeout = 5000;//读超时

    /**
     * Cleared, with notifyAll, by the first updateAddress call that receives a non-empty list
     * while Running.
     */
    private boolean Starting = true;

    private volatile boolean Running = true;


    /**
     * 客户端当前数据库id
     */
    private volatile int TableId = 1;

    /**
     * getchg 最后收到的变更时间戳, 键为 "表id:键"
     */
    final ConcurrentHashMap<String, Long> LastValuesDate = new ConcurrentHashMap<String, Long>();

    /**
     * 发布订阅客户端
     */
    private final Publisher publisher;

    /**
     * 使用指定的服务地址初始化客户端
     *
     * @param useSsl   是否使用ssl
     * @param needPwd  是否使用密码
     * @param passwd   密码
     * @param addrs    rds服务端地址列表
     */
    public Client(boolean useSsl, boolean needPwd, String passwd, InetSocketAddress... addrs) {
        // SM4.decrypt's result replaces the password only when it is non-null; otherwise the
        // string is used as given.
        if(passwd != null) {
            String new_pwd = SM4.decrypt(passwd); // 密码解密
            if (new_pwd != null) { // 密码被加密了, 需修改
                passwd = new_pwd;
            }
        }
        if(addrs != null && addrs.length > 0){
            Vector<Node> nodes = new Vector<>();
            for(InetSocketAddress addr : addrs) {//依次添加服务地址
                try {
                    // A useSsl and needPwd pair of true and true gives 3, the same bit encoding as
                    // a center cluster notice.
                    int level = useSsl ? 1 : 0;
                    if(needPwd){
                        level |= 2;
                    }
                    // Node throws on a null address, and the catch skips that entry.
                    Node node = new Node(level, passwd, addr);
                    nodes.add(node);
                } catch (Throwable e) {

                }
            }
            // Without addresses Addresses stays empty, and createConnection then returns null.
            updateAddress(nodes); //更新地址
        }
        publisher = new Publisher(this);//订阅通知客户端
    }

    /**
     * 返回当前连接到的服务端的一个链接实例
     * @return 链接
     */
    @Override
    public ConnectionImp getConnection() {
        return new ConnectionImp(this, null);
    }


    /**
     * socket连接创建(非远程命令)
     */
    synchronized Socket createConnection() {
        // The start index is drawn once from System.nanoTime modulo the node count and then wraps
        // forward. With 3 nodes and start 2 the order is 2, 0, 1.
        int start = -1;
        Socket socket = null;
        for (int i = 0; i < Addresses.size(); i++) {
            if (start < 0) {
                start = (int) Math.floorMod(System.nanoTime(), (long) Addresses.size());
            }
            try {
                Node node = Addresses.get(start);
                CurrentConnection = node.getAddress();

                logger.debug("try to connect {}", CurrentConnection);

                if (node.isSsl()) {//是否使用ssl加密
                    SSLContext ssc = ClientSSLContextFactory.getInstance();
                    socket = ssc.getSocketFactory().createSocket();
                    logger.debug("use ssl to {}", CurrentConnection);
                } else {
                    socket = new Socket();
                }
                socket.setTcpNoDelay(true);
                // Reads, including the reply wait below, fail after SoTimeout milliseconds, and
                // the next node is then tried.
                socket.setSoTimeout(SoTimeout);//设置读超时
                socket.connect(node.getAddress(), ConnectTimeout);//连接

                if (socket instanceof SSLSocket) {//开始ssl握手
                    ((SSLSocket) socket).startHandshake();
                }
                if (node.needPassword()) {//如果需要认证,发送密码auth认证
                    String pass = node.getPassword();
                    int utf8Len = Stringutil.lengthAsUtf8(pass);
                    // The length is the UTF-8 byte count, not the char count; password "abc" sends
                    // *2\n$4\nauth\n$3\nabc\n.
                    socket.getOutputStream().write(("*2\n$4\nauth\n$" + utf8Len + "\n" + pass + "\n").getBytes(StandardCharsets.UTF_8));//发送认证密码
                    socket.getOutputStream().flush();
                }
                // 发送 idle 命令
                socket.getOutputStream().write("*1\n$4\nidle\n".getBytes(StandardCharsets.UTF_8));
                socket.getOutputStream().flush();
                InputStream is = socket.getInputStream();
                int ch;
                StringBuilder reply = new StringBuilder();
                // Each byte is cast straight to a char, and end of stream before the newline
                // counts as a failed node.
                while ((ch = is.read()) != '\n') {// 读取ok信息, 其它回复(如认证失败)视为连接失败
                    if (ch < 0) {
                        throw new EOFException("connection closed");
                    }
                    reply.append((char) ch);
                }
                if (!"ok".equals(reply.toString())) {
                    throw new IOException(reply.toString());
                }

                logger.debug("connection to {} is created.", CurrentConnection);
                break;
            } catch (Exception e) {//连接失败关闭当前连接
                try {
                    socket.close();
                } catch (Exception ex) {
                }
                socket = null;
                logger.debug("connection to {} is failed: {}", CurrentConnection, e);
            }
            start = (start + 1) % Addresses.size();
        }
        logger.info("connection to {} is created.", CurrentConnection);
        return socket;
    }

    /**
     * 客户端关闭
     */
    public void close() {
        // Later updateAddress calls return without changes once this flag is cleared.
        Running = false;
    }

    /**
     * 服务地址更新
     */
    synchronized void updateAddress(Vector<Node> nodes) {
        if (nodes == null || nodes.size() == 0) {
            return;
        }

        if (!Running) {
            return;
        }

        // Merges in two passes. Missing nodes are removed back to front so indexes stay valid,
        // then new nodes are appended, keeping the order of those that remain. Equality covers
        // address, level and password, so a changed password replaces the entry.
        for (int i = Addresses.size() - 1; i >= 0; i--) {
            Node node = Addresses.get(i);
            if (!nodes.contains(node)) {
                Addresses.remove(i);
            }
        }
        for (Node node : nodes) {
            if (!Addresses.contains(node)) {
                Addresses.add(node);
            }
        }
        if (CurrentConnection == null) {
            CurrentConnection = nodes.get(0).getAddress();
        }
        if (Starting) {//初始化状态获取到通知更新
            Starting = false;
            notifyAll();
        }
    }
    /**
     * 获取当前服务地址
     */
    public InetSocketAddress getCurrentConnection() {
        return CurrentConnection;
    }

    /**
     * 获取当前所使用的数据库.
     */
    public int getTableId() {
        return TableId;
    }

    /**
     * 设置当前所使用的数据库.
     */
    public void setTableId(int tableId) {
        TableId = tableId;
    }

    Publisher getPublisher(){
        return publisher;
    }

    /**
     * 服务地址列表
     */
    @Override
    public String toString() {
        return Addresses.toString();
    }

    /**
     * 服务地址节点类
     */
    static class Node {

        private final InetSocketAddress Address;//服务地址

        private final int SecureLevel;//鉴权等级

        private final String Password;//服务密码

        /**
         * Level bit 1 marks SSL and bit 2 a required password.
         */
        Node(int level, String password, InetSocketAddress address) {
            if (address == null) {
                throw new IllegalArgumentException("null address");
            }
            this.Address = address;
            this.SecureLevel = level;
            this.Password = password;
        }

        public InetSocketAddress getAddress() {
            return Address;
        }

        public boolean isSsl() {
            return (SecureLevel & 1) != 0;
        }

        public boolean needPassword() {
            return (SecureLevel & 2) != 0;
        }

        public String getPassword() {
            return Password;
        }

        @Override
        public int hashCode() {
            // Hashes the address alone; nodes equal under equals share an address, so this stays
            // consistent with it.
            return Address.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Node)) {
                return false;
            }
            Node node = (Node) obj;
            return Address.equals(node.Address) && SecureLevel == node.SecureLevel && Objects.equals(Password, node.Password);
        }

        public String toString() {
            return Address.toString();
        }
    }
}
