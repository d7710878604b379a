/*
 * Runs ClientTest's main in a child JVM with this test's class path and checks what it prints.
 * start builds the java command and merges stderr into stdout. run reads all output to the end
 * before waiting, so the child cannot stall on a full pipe, then requires it to exit within 30
 * seconds. The pipeline test instead reads until a report line appears and then kills the process.
 */
package com.rallato.client.javaclient;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** ClientTest run as its users run it, in its own JVM. */
public class ClientTestProgramTest {
    private static Process start(String... args) throws Exception {
        // Uses the java binary of the JVM running the tests. file.encoding=UTF-8 makes the child's
        // output match the UTF-8 reader used here.
        List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"), ClientTest.class.getName()));
        cmd.addAll(Arrays.asList(args));
        // With stderr merged in, checks such as "Connect failed." find their text whichever stream
        // it was printed to.
        return new ProcessBuilder(cmd).redirectErrorStream(true).start();
    }

    private static String run(String... args) throws Exception {
        Process p = start(args);
        StringBuilder out = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                out.append(line).append('\n');
            }
        }
        // Reached after the output ends. A child that closed its output but kept running fails the
        // test here.
        assertTrue("ClientTest did not exit", p.waitFor(30, TimeUnit.SECONDS));
        return out.toString();
    }

    @Test
    public void functionalRunPrintsTheServersResults() throws Exception {
        String out = run("-h", "127.0.0.1", "-p", Integer.toString(Stubs.plain().getPort()));
        assertTrue(out, out.contains("get: str1 = value1"));
        assertTrue(out, out.contains("get str1 expire: 5s"));
        // The trailing "\n" pins the end of the line, so no extra list items may follow "python".
        assertTrue(out, out.contains("current l1 = java C++ python\n"));
        assertTrue(out, out.contains("{age = 21}"));
        assertTrue(out, out.contains("Functional testing  ok."));
    }

    @Test
    public void noServerOrWrongPasswordPrintsConnectFailedAndUsage() throws Exception {
        String noServer = run("-h", "127.0.0.1", "-p", Integer.toString(Stubs.closedAddress().getPort()));
        String wrongPassword = run("-h", "127.0.0.1", "-p", Integer.toString(Stubs.secured().getPort()), "-a", "wrong");
        for (String out : new String[] {noServer, wrongPassword}) {
            // Both failures must print the connect error together with the usage text.
            assertTrue(out, out.contains("Connect failed.") && out.contains("ClientTest <-h|--host> host"));
        }
        String rightPassword = run("-h", "127.0.0.1", "-p", Integer.toString(Stubs.secured().getPort()), "-a", Stubs.PASSWORD);
        assertTrue(rightPassword, rightPassword.contains("Functional testing  ok."));
    }

    @Test
    public void pipelineRunReportsProcessedRequests() throws Exception {
        Process p = start("-h", "127.0.0.1", "-p", Integer.toString(Stubs.plain().getPort()), "pipeline");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            // For example "process 1200 times in 1000ms(1200/s)" matches, and group 1 is 1200,
            // which must be above zero.
            Pattern report = Pattern.compile("process (\\d+) times in \\d+ms\\(\\d+/s\\)");
            for (String line; (line = r.readLine()) != null; ) {
                Matcher m = report.matcher(line);
                if (m.matches()) {
                    assertTrue(line, Long.parseLong(m.group(1)) > 0);
                    return;
                }
            }
            // Only reached when the output ends without any report line.
            throw new AssertionError("no report line");
        } finally {
            // The pipeline run may still be working after its first report, so it is killed rather
            // than awaited.
            p.destroy();
        }
    }
}
