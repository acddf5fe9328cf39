/*
 * Base for Ant tasks that find a bundled executable beside the agent and run it with arguments
 * built by subclasses. init resolves the executable path through AgentEnvironment and fails the
 * build if the file is missing. execute then puts the executable first and the subclass arguments
 * after it, and runs the command through Ant.
 */
package com.zendeno.ant;

import com.zendeno.agent.AgentEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Execute;

public abstract class AbstractSnapshotTask extends Task {

    private File executable;
    private File baseDir;
    
    @Override
    public void init() throws BuildException {
        super.init();
        
        this.baseDir = AgentEnvironment.getAgentBaseDir();
        if (!AgentEnvironment.isLoadedFromJAR()) {
            // Outside a JAR the base is a classes directory, and the executables are looked for
            // two levels up under "dist/bin". For example "/proj/build/classes" gives
            // "/proj/dist/bin".
            this.baseDir = new File(this.baseDir.getParentFile().getParentFile(), "dist/bin");
        }
            
        String exec = getExecutableName();
        if (AgentEnvironment.isWindows()) {
            this.executable = new File(this.baseDir, exec + ".exe");
        } else {
            this.executable = new File(this.baseDir, exec);
        }
        if (!this.executable.exists()) {
            throw new BuildException("The executable " + this.executable + " does not exist");
        }
    }
    
    protected abstract String getExecutableName();

    protected abstract void buildCommandLine(List<String> list);

    @Override
    public void execute() throws BuildException {
        super.execute();
        
        String[] command = createCommandLine();
        
        Execute.runCommand(this, command);
    }

    private String[] createCommandLine() throws BuildException {
        List<String> list = new ArrayList<String>();
        
        if (!AgentEnvironment.isWindows()) {
            // On non-Windows systems the executable is handed to /bin/sh as a script, so it does
            // not need its execute bit set.
            list.add("/bin/sh");
        }
        list.add(this.executable.getPath());

        buildCommandLine(list);
        
        return list.toArray(new String[list.size()]);
    }
    
    protected String getOption(String name, boolean value) {
        return getOption(name, getBooleanArgument(value));
    }

    protected String getOption(String name, String value) {
        // Adds a leading hyphen unless the name already has one. ("format", "xml") gives
        // "-format=xml", and ("-x", "1") gives "-x=1".
        return (name.startsWith("-") ? "" : "-") + name + "=" + value;
    }

    private String getBooleanArgument(boolean bool) {
        return bool ? "true" : "false";
    }
    
}
