/*
 * Exercises the Ant tasks and the logger through JUnit. exampleProject loads examples/build.xml
 * into a Project whose logger writes into the two in-memory streams, so a test can run a target
 * and then assert on the files it produced and on what reached out and err. The testProperty and
 * tailor helpers build a bare Project and configure one task directly, without a build file, to
 * check single behaviours. JUnit 4 makes a new instance per test, so out, err and the temporary
 * folder start empty in each test.
 */
package com.bradetec.tools.ant;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AntTasksTest
{
    /**
     * JUnit creates this folder before each test and deletes it after, so outputs and fixture
     * files never land in the working tree.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Capture of the logger's normal output, searched by the example test for the summary line and
     * for lines that must be absent.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    /**
     * Sets up a project the way Ant's launcher would: listener, init, user properties, then
     * parsing. out.dir is a user property, so a property task in the build file cannot override
     * it. basedir is the build file's folder, so relative paths in examples/build.xml resolve
     * there whatever the working directory is.
     */
    private Project exampleProject(File outDir)
    {
        Project project = new Project();
        Logger logger = new Logger();
        logger.setMessageOutputLevel(Project.MSG_INFO);
        logger.setOutputPrintStream(new PrintStream(out, true));
        logger.setErrorPrintStream(new PrintStream(err, true));
        project.addBuildListener(logger);
        project.init();
        project.setUserProperty("out.dir", outDir.getPath());
        // Resolved against the working directory, so these tests expect to run from the project
        // root.
        File buildFile = new File("examples/build.xml").getAbsoluteFile();
        project.setUserProperty("basedir", buildFile.getParent());
        ProjectHelper.configureProject(project, buildFile);
        return project;
    }

    private static String read(File f) throws Exception
    {
        // Decodes with the platform charset and turns the platform line separator into \n, so the
        // expected strings hold on Windows and on Unix.
        return new String(Files.readAllBytes(f.toPath())).replace(System.lineSeparator(), "\n");
    }

    private static File write(File f, String text) throws Exception
    {
        // Encodes with the platform charset, matching read.
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    @Test
    public void exampleBuildTailorsScriptsQuietly() throws Exception
    {
        File outDir = new File(tmp.getRoot(), "scripts");
        Project project = exampleProject(outDir);
        project.executeTarget("tailor");
        // Passing null reports a successful end of build to the listener, as the launcher would
        // after the last target.
        project.fireBuildFinished(null);

        assertEquals("#!/bin/sh\nJAVA_HOME=\"/opt/java\"\nINSTALL_DIR=\"/opt/message\"\nexport JAVA_HOME INSTALL_DIR\n",
            read(new File(outDir, "env.sh")));
        assertEquals("[client]\nBROKER_URL=tcp://localhost:2506\nLOG_LEVEL=info\n", read(new File(outDir, "client.ini")));
        assertTrue(read(new File(outDir, "antRun")).contains("INSTALL_DIR=\"/opt/message\""));
        // The tailored antRun must keep its executable bit.
        assertTrue(new File(outDir, "antRun").canExecute());
        assertTrue(new File(outDir, "env.sh.bak").exists());
        assertTrue(out.toString().contains("Tailored the scripts"));
        // Even at MSG_INFO, the copy task's progress lines are expected to be left out of out.
        assertFalse("info messages are suppressed", out.toString().contains("Copying"));
        // A successful build must write nothing at all to err.
        assertEquals("", err.toString());
    }

    @Test
    public void failingBuildPrintsExecutionFailed() throws Exception
    {
        Project project = exampleProject(tmp.getRoot());
        // As a user property, os.name overrides the JVM's value for this project, so the
        // Windows-only target fails on any host.
        project.setUserProperty("os.name", "Linux");
        try
        {
            project.executeTarget("windows-only");
            fail("the target needs Windows");
        }
        catch (BuildException e)
        {
            // Passing the exception tells the listener the build failed; the checks below expect
            // the failure banner and the target's message on err.
            project.fireBuildFinished(e);
        }
        assertTrue(err.toString().contains("EXECUTION FAILED"));
        assertTrue(err.toString().contains("This target needs a Windows JVM, not Linux"));
    }

    /**
     * Runs TestProperty on a fresh project where property in holds value and reports whether it
     * set out to "true"; an unset out or any other value gives false.
     */
    private static boolean testProperty(String value, String test, String compare, boolean ignoreCase)
    {
        Project project = new Project();
        project.init();
        project.setProperty("in", value);
        TestProperty task = new TestProperty();
        task.setProject(project);
        task.setName("in");
        task.setTest(test);
        task.setCompare(compare);
        task.setProperty("out");
        task.setIgnoreCase(ignoreCase);
        task.execute();
        return "true".equals(project.getProperty("out"));
    }

    @Test
    public void testPropertyComparisons()
    {
        // The test names match whatever their case (NotEquals, notequals), while ignoreCase
        // governs only the compared values: startswith WIN matches "Windows XP" with ignoreCase
        // true and fails with false.
        assertTrue(testProperty("Windows XP", "equals", "windows xp", true));
        assertFalse(testProperty("Windows XP", "equals", "windows xp", false));
        assertTrue(testProperty("Windows XP", "NotEquals", "Windows", false));
        assertFalse(testProperty("Windows", "notequals", "WINDOWS", true));
        assertTrue(testProperty("Windows XP", "startswith", "WIN", true));
        assertFalse(testProperty("Windows XP", "startswith", "WIN", false));
        assertTrue(testProperty("Windows XP", "endswith", "xp", true));
        assertFalse(testProperty("Windows XP", "endswith", "xp", false));
        assertFalse("an unknown test sets nothing", testProperty("a", "contains", "a", true));
    }

    @Test
    public void testPropertyNeedsItsAttributesAndAValue()
    {
        try
        {
            // With no value for in, the task is expected to throw a BuildException whose message
            // mentions null.
            testProperty(null, "equals", "x", true);
            fail("an unset property fails the build");
        }
        catch (BuildException e)
        {
            assertTrue(e.getMessage().contains("null"));
        }
        TestProperty task = new TestProperty();
        // A task with no name, test or property set; the project is not even initialised, as the
        // required-attribute check is expected to fail first.
        task.setProject(new Project());
        try
        {
            task.execute();
            fail("attributes are required");
        }
        catch (BuildException e)
        {
            assertTrue(e.getMessage().contains("required"));
        }
    }

    /**
     * Prepares a TailorScripts task in dir that reads t.properties, whose lines cover a comment, a
     * value that itself holds '=' and an empty value for C.
     */
    private TailorScripts tailor(File dir, boolean keepBackup) throws Exception
    {
        Project project = new Project();
        project.init();
        project.setBaseDir(dir);
        write(new File(dir, "t.properties"), "# comment\nA=1\nB=x=y\nC=\n");
        TailorScripts task = new TailorScripts();
        task.setProject(project);
        task.setPropertyFile("t.properties");
        task.setKeepBackup(keepBackup);
        return task;
    }

    @Test
    public void tailorScriptsRewritesPerFileType() throws Exception
    {
        File dir = tmp.getRoot();
        File sh = write(new File(dir, "a.sh"), "A=0\nB=0\nC=0\n");
        File ini = write(new File(dir, "a.ini"), ";A=0\n;Z=0\n");
        File bat = write(new File(dir, "a.bat"), "A=0\nrem B=0\n");
        File other = write(new File(dir, "other"), "A=0\n");
        File shebang = write(new File(dir, "run"), "#!/bin/sh\nA=0\n");
        TailorScripts task = tailor(dir, false);
        // One task is reused with only its file changing, so each execute judges its file's type
        // on its own.
        for (File f : new File[] {sh, ini, bat, other, shebang})
        {
            task.setFile(f);
            task.execute();
        }
        // Traced: A=0 becomes A="1", B=0 becomes B="x=y" because the split is at the first '=',
        // and C=0 stays because C's value in t.properties is empty.
        assertEquals("A=\"1\"\nB=\"x=y\"\nC=0\n", read(sh));
        // In an .ini the values are unquoted and a ;-commented key with a value is uncommented; Z
        // has no value and stays commented.
        assertEquals("A=1\n;Z=0\n", read(ini));
        // In a .bat A is set unquoted, but rem B=0 is left commented, unlike the .ini case.
        assertEquals("A=1\nrem B=0\n", read(bat));
        // A file with neither a known extension nor a shebang line is left as it was.
        assertEquals("A=0\n", read(other));
        // A #!/bin/sh first line makes a file without extension be treated as shell, so A is
        // quoted.
        assertEquals("#!/bin/sh\nA=\"1\"\n", read(shebang));
        // keepBackup is false here, so no .bak may appear.
        assertFalse(new File(dir, "a.sh.bak").exists());
    }

    @Test
    public void tailorScriptsKeepsBackupsAndLeavesForeignAntRunWhole() throws Exception
    {
        File dir = tmp.getRoot();
        File sh = write(new File(dir, "a.sh"), "A=0\n");
        // A fixed modification time, checked below to be kept after the rewrite.
        sh.setLastModified(1000000000000L);
        // The shebang has a space after #!, and this antRun is expected to be left whole, unlike
        // the run file in the previous test.
        File antRun = write(new File(dir, "antRun"), "#! /bin/sh\nA=0\n");
        TailorScripts task = tailor(dir, true);
        task.setDir(dir);
        // With dir and includes set, the task tailors every matching file in the directory instead
        // of one file.
        task.setIncludes("*.sh,antRun");
        task.execute();
        assertEquals("A=0\n", read(new File(dir, "a.sh.bak")));
        assertEquals("A=\"1\"\n", read(sh));
        // The rewrite puts back the original modification time.
        assertEquals(1000000000000L, sh.lastModified());
        assertEquals("#! /bin/sh\nA=0\n", read(antRun));
        // No temporary file may be left behind for the antRun that was skipped.
        assertFalse(new File(dir, "antRun.temp").exists());
    }
}
