/*
 * Starts a non-web Spring Boot context from spring.rds.* properties alone and checks that
 * auto-configuration supplies a working RdsTemplete bean. It is reached directly through hosts
 * with a password, or through a center stub that lists the secured server. A host without a port
 * must abort the start with an IllegalArgumentException whose message names the property.
 */
package com.rallato.client.springboot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;

import com.rallato.client.javaclient.CenterConnection;
import com.rallato.client.javaclient.Connection;
import com.rallato.client.javaclient.Stubs;
import com.rallato.client.stubs.CenterStub;

/** A Spring Boot application that only sets spring.rds.* properties. */
public class RdsAutoConfigurationTest {
    @Configuration
    @EnableAutoConfiguration
    static class Application {
    }

    private static ConfigurableApplicationContext start(String... properties) {
        // Each string is a key=value property; WebApplicationType.NONE keeps the context from
        // starting a web server.
        return new SpringApplicationBuilder(Application.class).web(WebApplicationType.NONE).properties(properties).run();
    }

    private static void assertWorks(ConfigurableApplicationContext context) throws Exception {
        Connection conn = context.getBean(RdsTemplete.class).getConnection();
        try {
            assertTrue(conn.set("spring-key", "v"));
            assertEquals("v", conn.get("spring-key"));
        } finally {
            // Closed in finally so that a failing assertion still releases the connection.
            conn.close();
        }
    }

    @Test
    public void rdsTempleteBeanAppearsFromProperties() throws Exception {
        try (ConfigurableApplicationContext context = start("spring.rds.hosts=127.0.0.1:" + Stubs.secured().getPort(),
                "spring.rds.secure=2", "spring.rds.password=" + Stubs.PASSWORD, "spring.rds.pool.max=2")) {
            assertWorks(context);
        }
        try (CenterStub center = new CenterStub(0)) {
            // No service property is set below, so the test relies on the context subscribing to
            // "default". The center's notice supplies the address, level 2 and the password, none
            // of which the context is given.
            center.addNodes("default", 2, Stubs.PASSWORD, "127.0.0.1:" + Stubs.secured().getPort());
            try (ConfigurableApplicationContext context = start("spring.rds.center.hosts=127.0.0.1:" + center.getPort())) {
                // With only center hosts configured, the bean hands out CenterConnection
                // instances.
                assertTrue(context.getBean(RdsTemplete.class).getConnection() instanceof CenterConnection);
                assertWorks(context);
            }
        }
    }

    @Test
    public void hostsWithoutPortFailTheStart() {
        try {
            start("spring.rds.hosts=nohost").close();
            fail();
        } catch (Exception e) {
            Throwable cause = e;
            // Spring wraps the startup failure in other exceptions; the loop walks to the
            // innermost cause, which must be the IllegalArgumentException.
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            assertTrue(cause instanceof IllegalArgumentException);
            // The message is also the assertion text, so a failure shows what it said.
            assertTrue(cause.getMessage(), cause.getMessage().contains("hosts=nohost"));
        }
    }
}
