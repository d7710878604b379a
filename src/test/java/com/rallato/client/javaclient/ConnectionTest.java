/*
 * Exercises Client connection setup against the servers from Stubs. assertWorks runs heartbeat,
 * set and get, then closes the connection. The tests cover plain and SM4-encrypted passwords, TLS,
 * skipping a down address, resending a command after the server drops the socket, and how server
 * error replies reach the caller.
 */
package com.rallato.client.javaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** Logging in, TLS, several addresses, dropped sockets and server errors. */
public class ConnectionTest {
    private static void assertWorks(Client client) throws Exception {
        ConnectionImp conn = client.getConnection();
        assertTrue(conn.heartbeat());
        assertTrue(conn.set("conn-test", "v"));
        assertEquals("v", conn.get("conn-test"));
        conn.close();
    }

    @Test
    public void passwordPlainOrSm4EncryptedLogsIn() throws Exception {
        assertWorks(new Client(false, true, Stubs.PASSWORD, Stubs.address(Stubs.secured())));
        // The SM4-encrypted form of the password logs in just as the plain one does.
        assertWorks(new Client(false, true, SM4.encrypt(Stubs.PASSWORD), Stubs.address(Stubs.secured())));
        // A refused login shows up as heartbeat returning false, not as an exception.
        assertFalse(new Client(false, true, "wrong", Stubs.address(Stubs.secured())).getConnection().heartbeat());
        // a refused password leaves no connection behind
        assertEquals(-1, new Client(false, true, "wrong", Stubs.address(Stubs.secured())).getConnection().getRemotePort());
        // Connecting to the secured server with no password fails the same way.
        assertFalse(new Client(false, false, null, Stubs.address(Stubs.secured())).getConnection().heartbeat());
    }

    @Test
    public void tlsConnects() throws Exception {
        assertWorks(new Client(true, false, null, Stubs.address(Stubs.tls())));
        // A plain socket to the TLS server does not work.
        assertFalse(new Client(false, false, null, Stubs.address(Stubs.tls())).getConnection().heartbeat());
    }

    @Test
    public void anAddressThatIsDownIsSkipped() throws Exception {
        // The closed address comes first. Four rounds show that every new connection still skips
        // it and reaches the plain server.
        Client client = new Client(false, false, null, Stubs.closedAddress(), Stubs.address(Stubs.plain()));
        for (int i = 0; i < 4; i++) {
            assertWorks(client);
        }
    }

    @Test
    public void commandIsResentAfterTheServerDropsTheSocket() throws Exception {
        ConnectionImp conn = Stubs.connection(30);
        conn.set("k", "v");
        // Each drop closes the socket on the server side; the next get or set must reconnect and
        // resend the command.
        Stubs.plain().dropClients();
        assertEquals("v", conn.get("k"));
        Stubs.plain().dropClients();
        assertTrue(conn.set("k", "w"));
        assertEquals("w", conn.get("k"));
    }

    @Test
    public void serverErrorsBecomeProcessExceptionAndNotFoundNull() throws Exception {
        ConnectionImp conn = Stubs.connection(30);
        conn.set("text", "abc");
        try {
            conn.incr("text");
            fail();
        } catch (ProcessException e) {
            // An incr on a non-numeric value fails with a message that mentions integer.
            assertTrue(e.getMessage(), e.getMessage().contains("integer"));
        }
        try {
            conn.lpush("text", "x");
            fail();
        } catch (ProcessException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("WRONGTYPE"));
        }
        // Missing keys give null rather than an error, and the failed commands above left "text"
        // unchanged.
        assertNull(conn.get("missing"));
        assertNull(conn.lpop("missing"));
        assertEquals("abc", conn.get("text"));
    }
}
