/*
 * Runs the installer's command-line entry point end to end. Each test copies examples/install into
 * a fresh temporary folder and may append property lines to its
 * config/configcomponents.properties. It then launches MFConfigAPIClient in a child JVM, with that
 * folder as sonicmq.home and its domain-store as the domain store. Each test checks the exit code,
 * the console output and the files left behind. home must be called before run, and run keeps the
 * output in a field so that assertions can print it when they fail.
 */
package com.bradetec.mq.install;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.bradetec.mq.mgmtapi.config.constants.IBrokerConstants;

/** Runs the installer command as the README does, in a child JVM, on a copy of examples/install. */
public class MFConfigAPIClientTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String output;

    /**
     * Files.walk yields src first and each folder before its contents, so folders exist before
     * their files are copied. REPLACE_EXISTING lets the root copy onto the empty temp folder.
     */
    private File home(String... lines) throws Exception
    {
        Path src = Paths.get("examples/install");
        Path home = tmp.newFolder().toPath();
        try (Stream<Path> files = Files.walk(src))
        {
            for (Path p : (Iterable<Path>) files::iterator)
                Files.copy(p, home.resolve(src.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
        append(home.toFile(), lines);
        return home.toFile();
    }

    private static void append(File home, String... lines) throws Exception
    {
        Files.write(new File(home, "config/configcomponents.properties").toPath(), Arrays.asList(lines),
            StandardOpenOption.APPEND);
    }

    /**
     * Uses the test JVM's own java and classpath and merges stderr into stdout. Reading the stream
     * to its end before waitFor keeps the child from blocking on a full pipe.
     */
    private int run(File home) throws Exception
    {
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Dsonicmq.home=" + home, "-Dmf.domain.store=" + new File(home, "domain-store"),
            "-cp", System.getProperty("java.class.path"), MFConfigAPIClient.class.getName())
            .redirectErrorStream(true).start();
        output = new String(p.getInputStream().readAllBytes());
        return p.waitFor();
    }

    @Test
    public void storesContainerAndBrokerOnceUnlessVersionOutOfSync() throws Exception
    {
        // One home serves all four runs, so each run sees the store left by the last. The first
        // run creates Container1 and Broker1. The second exits 255 because the container exists.
        // VERSION_OUTOFSYNC lets the third succeed while reporting the existing broker. A new
        // BROKER_VIEWPATH adds a second component beside the first.
        File home = home();
        assertEquals(output, 0, run(home));
        assertTrue(output, output.contains("[echo]Finished successfully"));
        String xml = new String(Files.readAllBytes(new File(home, "container.xml").toPath()));
        assertTrue(xml, xml.contains("domain=\"Domain1\" path=\"/Containers/Container1\""));
        assertTrue(xml, xml.contains("<component name=\"Broker1\" configRef=\"/Brokers/Broker1\" autoStart=\"true\"/>"));
        Properties broker = new Properties();
        try (InputStream in = new FileInputStream(new File(home, "domain-store/Domain1/Brokers/Broker1.properties")))
        {
            broker.load(in);
        }
        // The acceptor's host is not fixed, so only the tcp scheme and port 2507 are checked.
        assertTrue(broker.toString(), broker.getProperty("ACCEPTOR.TCP_ACCEPTOR").matches("tcp://.+:2507"));
        assertEquals("true", broker.getProperty(IBrokerConstants.ENABLE_SECURITY_ATTR));
        assertEquals("/Security/Authentication",
            broker.getProperty(IBrokerConstants.AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF_ATTR));
        assertEquals("/Security/Policy", broker.getProperty(IBrokerConstants.AUTHORIZATION_POLICY_CONFIG_ELEMENT_REF_ATTR));

        assertEquals(output, 255, run(home));
        assertTrue(output, output.contains("[error]Container </Containers/Container1> already exists."));

        append(home, "VERSION_OUTOFSYNC=true");
        assertEquals(output, 0, run(home));
        assertTrue(output, output.contains("[echo]Broker </Brokers/Broker1> already exists."));

        append(home, "BROKER_VIEWPATH=/Brokers/Broker2");
        assertEquals(output, 0, run(home));
        xml = new String(Files.readAllBytes(new File(home, "container.xml").toPath()));
        assertTrue(xml, xml.contains("configRef=\"/Brokers/Broker1\"") && xml.contains("configRef=\"/Brokers/Broker2\""));
    }

    @Test
    public void runsWithoutAManagementNode() throws Exception
    {
        File home = home();
        Path props = new File(home, "config/configcomponents.properties").toPath();
        List<String> lines = Files.readAllLines(props);
        // remove returns false if the example file lacks this exact empty line, which fails the
        // test before any run.
        assertTrue(lines.remove("MANAGEMENT_NODE="));
        Files.write(props, lines);
        assertEquals(output, 0, run(home));
    }

    @Test
    public void refusesADomainWithoutAFolderInTheStore() throws Exception
    {
        File home = home("DOMAIN_NAME=Domain2");
        assertEquals(output, 255, run(home));
        assertTrue(output, output.contains("[error]Domain Domain2 doesn't exist."));
        // Domain2 has no folder in the store, so the run must stop before creating one or writing
        // container.xml.
        assertFalse(new File(home, "domain-store/Domain2").exists());
        assertFalse(new File(home, "container.xml").exists());
    }

    @Test
    public void failsWithoutAuthenticationDomainOrWhenASaveFails() throws Exception
    {
        File home = home("AUTH_DOMAIN=/Security/Missing");
        assertEquals(output, 255, run(home));
        assertTrue(output, output.contains("[error]Authentication Domain /Security/Missing doesn't exist."));
        // The missing authentication domain is detected before any broker is saved.
        assertFalse(new File(home, "domain-store/Domain1/Brokers").exists());

        home = home();
        // A plain file in the place of the Containers folder makes saving the container fail, so
        // the run must exit 255 and not finish.
        assertTrue(new File(home, "domain-store/Domain1/Containers").createNewFile());
        assertEquals(output, 255, run(home));
        assertTrue(output, output.contains("Cannot create the folder /Containers"));
        assertFalse(output, output.contains("Finished successfully"));
    }
}
