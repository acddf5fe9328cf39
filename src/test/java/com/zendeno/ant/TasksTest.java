/*
 * Runs targets of the tasks.xml buildfile found on the classpath, with a fresh Ant Project for
 * each call. Each test checks what a target writes into a temporary out folder, the properties it
 * sets, the messages it logs, or the message of the BuildException it fails with. Before each
 * test, two empty .jps snapshots and an empty out folder are created. run passes their paths as
 * the user properties snapshots, snapshot and out, plus any extra name/value pairs. failure runs a
 * target that must throw and returns the exception's message.
 */
package com.zendeno.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TasksTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Every run in one test logs into this same buffer, so the logs of several runs pile up.
     * profileFailsOnWrongSettings checks the log only after its third failing run.
     */
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private File snapshots;
    private File snapshot;
    private File out;

    @Before
    public void createSnapshots() throws IOException {
        this.snapshots = this.temp.newFolder("snapshots");
        this.snapshot = new File(this.snapshots, "first.jps");
        // The snapshot files are created empty.
        this.snapshot.createNewFile();
        new File(this.snapshots, "second.jps").createNewFile();
        this.out = this.temp.newFolder("out");
    }

    @Test
    public void exportWritesEachView() throws Exception {
        run("export");

        // The expected file contents name the view, its options and the snapshot path; read trims
        // trailing line breaks before comparing.
        assertEquals("CallTree -threadStatus=all " + this.snapshot, read("views/calltree.html"));
        assertEquals("HotSpots " + this.snapshot, read("hotspots.html"));
        assertTrue(getLog().contains("-ignoreErrors=false -sessionId=3 CallTree"));
    }

    @Test
    public void exportFailsOnMissingParts() {
        assertEquals("property \"snapshotFile\" must be set for task export", failure("export-without-snapshot"));
        // Later failure calls in this test now pass the path of a file that does not exist, which
        // produces the existence message on the next line.
        this.snapshot = new File(this.snapshots, "none.jps");
        assertEquals("snapshot file " + this.snapshot + " does not exist", failure("export"));
        assertEquals("The property 'name' of all view elements must be set.", failure("view-without-name"));
        assertEquals("The property 'name' of all view elements must not be empty.", failure("view-with-blank-name"));
        assertEquals("The property 'outputFile' of all view elements must be set.", failure("view-without-file"));
        assertEquals("The property 'value' of all option elements must be set.", failure("option-without-value"));
    }

    @Test
    public void compareWritesTheComparisonOfAllSnapshots() throws Exception {
        run("compare");

        String snapshots = read("compare.html");
        // Only the presence of each snapshot path is asserted, not the order in which the two
        // appear.
        assertTrue(snapshots, snapshots.startsWith("CallTree -sortBy=time "));
        assertTrue(snapshots, snapshots.contains(this.snapshot.getPath()));
        assertTrue(snapshots, snapshots.contains(new File(this.snapshots, "second.jps").getPath()));
        assertTrue(getLog().contains("-ignoreErrors=false -sortbytime=true"));
    }

    @Test
    public void compareFailsWithoutSnapshots() {
        assertEquals("You have to add snapshot files to the task compare", failure("compare-without-snapshots"));
    }

    @Test
    public void analyzeRunsOnEachSnapshot() throws Exception {
        run("analyze");

        String options = ": -format=xml -removeUnreferenced=true -retained=false";
        assertTrue(getLog(), getLog().contains("analyzed " + this.snapshot + options));
        assertTrue(getLog(), getLog().contains("analyzed " + new File(this.snapshots, "second.jps") + options));
    }

    @Test
    public void profileStartsTheProgramWithTheAgentOptions() throws Exception {
        Project project = run("profile");

        // The expected string contains the temporary out folder, so it is built at run time rather
        // than written as a constant.
        assertEquals("port=8849,offline,id=5,config=" + new File(this.out, "config.xml"), project.getProperty("output"));
    }

    @Test
    public void profileFailsOnWrongSettings() throws Exception {
        assertEquals("offline and nowait cannot be specified together.", failure("profile", "nowait", "true"));
        // A session id of 0 counts as not specified.
        assertEquals("a session id must be specified if offline or nowait is specified.", failure("profile", "sessionId", "0"));

        // newFolder creates jre/bin, but no java file is put in it. The expected log names
        // jre.getParent(), the folder above bin.
        File jre = this.temp.newFolder("jre", "bin");
        String message = failure("profile", "vm", new File(jre, "java").getPath());
        assertTrue(message, message.startsWith("Error when executing ") && message.endsWith("arguments"));
        assertTrue(getLog(), getLog().contains("No Java VM found at " + jre.getParent()));
    }

    private Project run(String target, String... properties) throws Exception {
        Project project = new Project();
        project.init();
        project.setUserProperty("snapshots", this.snapshots.getPath());
        project.setUserProperty("snapshot", this.snapshot.getPath());
        project.setUserProperty("out", this.out.getPath());
        // Extra properties come in name/value pairs; an odd count makes properties[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < properties.length; i += 2) {
            project.setUserProperty(properties[i], properties[i + 1]);
        }
        // the buildfile's folder is its basedir, as when Ant runs it
        File buildFile = new File(getClass().getResource("/tasks.xml").toURI());
        // The basedir is set before configureProject, so relative paths in the buildfile resolve
        // against the buildfile's own folder.
        project.setBasedir(buildFile.getParent());
        ProjectHelper.configureProject(project, buildFile);

        DefaultLogger logger = new DefaultLogger();
        // At MSG_INFO, verbose and debug messages are dropped, so log assertions can only match
        // messages at info level or above.
        logger.setMessageOutputLevel(Project.MSG_INFO);
        // Output and errors share one auto-flushing UTF-8 stream, so getLog sees both,
        // interleaved, as soon as they are printed.
        logger.setOutputPrintStream(new PrintStream(this.log, true, "UTF-8"));
        logger.setErrorPrintStream(new PrintStream(this.log, true, "UTF-8"));
        project.addBuildListener(logger);

        project.executeTarget(target);
        return project;
    }

    private String failure(String target, String... properties) {
        // assertThrows fails the test if the target completes without a BuildException.
        return assertThrows(BuildException.class, () -> run(target, properties)).getMessage();
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(this.out, name).toPath()), StandardCharsets.UTF_8).trim();
    }

    private String getLog() throws IOException {
        return this.log.toString("UTF-8");
    }

}
