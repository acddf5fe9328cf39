/*
 * Checks AgentEnvironment from the outside. Once the native library is loaded, getPid must match
 * the process id that the runtime MXBean reports. getAgentBaseDir and isLoadedFromJAR must report
 * either a jar's folder or a classes folder, depending on where the class was loaded from.
 * getLibraryPath must join the base dir, the platform descriptor and the file name. The location
 * tests copy the compiled class into temporary folders and load it through a separate class
 * loader, so the answers come from that copy rather than from the class on the test classpath.
 */
package com.zendeno.agent;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AgentEnvironmentTest {

    private static final String CLASS_FILE = "com/zendeno/agent/AgentEnvironment.class";
    /**
     * The relative path resolves against the working directory, so the location tests need the
     * build's class output to exist there first.
     */
    private static final File COMPILED = new File("target/classes", CLASS_FILE);

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void getPidIsTheProcessId() {
        // getPid needs the native library. It is taken from dist/bin under the working directory,
        // and the path is made absolute because System.load accepts only absolute names.
        System.load(new File("dist/bin", AgentEnvironment.getLibraryFileName("zendeno")).getAbsolutePath());

        String name = ManagementFactory.getRuntimeMXBean().getName();
        // This relies on the MXBean name having the form pid@host; for "1234@box" the prefix
        // before '@' parses to 1234.
        assertEquals(Integer.parseInt(name.substring(0, name.indexOf('@'))), AgentEnvironment.getPid());
    }

    @Test
    public void baseDirIsTheFolderOfTheJar() throws Exception {
        // The space and the accented letter get percent-escaped in the class loader's URL, so the
        // base dir is only right if AgentEnvironment decodes those escapes.
        File folder = this.temp.newFolder("dist bin é");
        File jar = new File(folder, "zendeno-ant.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar.toPath()))) {
            out.putNextEntry(new JarEntry(CLASS_FILE));
            out.write(Files.readAllBytes(COMPILED.toPath()));
        }

        Class<?> loaded = load(jar);
        // The method is called reflectively because the class loaded from the jar is distinct from
        // the AgentEnvironment this test was compiled against.
        assertEquals(folder, loaded.getMethod("getAgentBaseDir").invoke(null));
        assertEquals(true, loaded.getMethod("isLoadedFromJAR").invoke(null));
    }

    @Test
    public void baseDirIsTheClassesFolder() throws Exception {
        File folder = this.temp.newFolder("classes é");
        File classFile = new File(folder, CLASS_FILE);
        classFile.getParentFile().mkdirs();
        Files.copy(COMPILED.toPath(), classFile.toPath());

        Class<?> loaded = load(folder);
        assertEquals(folder, loaded.getMethod("getAgentBaseDir").invoke(null));
        assertEquals(false, loaded.getMethod("isLoadedFromJAR").invoke(null));
    }

    @Test
    public void libraryPathJoinsBaseDirPlatformAndFileName() {
        File platformDir = new File(AgentEnvironment.getAgentBaseDir(), AgentEnvironment.getPlatformDescriptor());
        assertEquals(new File(platformDir, AgentEnvironment.getLibraryFileName("zendeno")).getPath(),
                AgentEnvironment.getLibraryPath("zendeno"));
    }

    // loads AgentEnvironment on its own, as a class loader does from an escaped URL
    private static Class<?> load(File location) throws Exception {
        // toASCIIString escapes the space and é, and the null parent keeps the application class
        // loader out. Class.forName with true then defines and initializes a fresh
        // AgentEnvironment from this location alone.
        URLClassLoader loader = new URLClassLoader(new URL[] { new URL(location.toURI().toASCIIString()) }, null);
        return Class.forName(AgentEnvironment.class.getName(), true, loader);
    }

}
