package com.zendeno.ant;

import com.zendeno.agent.AgentEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Main;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Execute;
import org.apache.tools.ant.taskdefs.Java;
import org.apache.tools.ant.types.Commandline;
import org.apache.tools.ant.types.Environment;
import org.apache.tools.ant.types.Path;

public class ProfileTask extends Java {

    private static final String vmargsMarker = "VMARGS: ";
    private static final String paramMarker = "${PARAM}";
    private static final String versionMarker = "version ";

    private boolean useInterpreted;

    private File configFile;

    private boolean offline;
    private boolean nowait;
    private int sessionId;
    private int port;

    private File profilingArgumentsExecutable;
    private File baseDir;

    @Override
    public void init() throws BuildException {
        super.init();

        // check that our Ant version is adequate
        String version = Main.getAntVersion();
        int index = version.indexOf(versionMarker);
        if (index > -1) {
            version = version.substring(index + versionMarker.length()).trim();
        }
        if (version.startsWith("1.")) {
            if ((version.charAt(3) < '\u0006' ||
                    version.startsWith("1.6.2") ||
                    version.startsWith("1.6.1") ||
                    version.startsWith("1.6.0"))) {
                throw new BuildException("The profile task requires at least ant 1.6.3");
            }
        }

        baseDir = AgentEnvironment.getAgentBaseDir();
        if (!AgentEnvironment.isLoadedFromJAR()) {
            baseDir = new File(baseDir.getParentFile().getParentFile(), "dist/bin");
        }

        //noinspection ConstantConditions
        if (AgentEnvironment.isWindows()) {
            profilingArgumentsExecutable = new File(baseDir, "arguments.exe");
        } else {
            profilingArgumentsExecutable = new File(baseDir, "arguments");
        }
        if (!profilingArgumentsExecutable.exists()) {
            throw new BuildException("The executable " + profilingArgumentsExecutable + " does not exist");
        }
    }

    public boolean isUseInterpreted() {
        return useInterpreted;
    }

    public void setUseInterpreted(boolean useInterpreted) {
        this.useInterpreted = useInterpreted;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public boolean isNowait() {
        return nowait;
    }

    public void setNowait(boolean nowait) {
        this.nowait = nowait;
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public File getConfigFile() {
        return configFile;
    }

    public void setConfigFile(File configFile) {
        this.configFile = configFile;
    }

    @Override
    public int executeJava() throws BuildException {
        setFork(true);

        if (offline && nowait) {
            throw new BuildException("offline and nowait cannot be specified together.");
        } else if (!offline && !nowait || sessionId != 0) {
            File executablePath = new File(getCommandLine().getVmCommand().getExecutable());
            File jvmHome = executablePath.getParentFile().getParentFile();

            getProject().log("Checking VM parameters required for profiling JRE at: " + jvmHome, Project.MSG_INFO);

            String libraryOptions = getLibraryOptions();

            String profilingVMParametersTemplate = queryVMParameters(jvmHome);
            String[] replacedParams = replaceParams(profilingVMParametersTemplate, libraryOptions);

            getProject().log("profiling VM parameters: " + Arrays.asList(replacedParams));
            for (String replacedParam : replacedParams) {
                createJvmarg().setValue(replacedParam);
            }

            Commandline.Argument arg = createJvmarg();
            File bootPath = new File(baseDir, "agent.jar");
            String bootClassPath = "-Xbootclasspath/a:" + bootPath.getPath();
            arg.setValue(bootClassPath);
            getProject().log("bootclasspath addition: " + bootClassPath);

            File nativeBaseDir = new File(baseDir, AgentEnvironment.getPlatformDescriptor());
            Environment.Variable nativeLibsVariable = getModifiedLibraryPath(nativeBaseDir);
            getProject().log("native library path: " + nativeBaseDir.getPath());

            addEnv(nativeLibsVariable);
            return super.executeJava();
        } else {
            throw new BuildException("a session id must be specified if offline or nowait is specified.");
        }
    }

    private Environment.Variable getModifiedLibraryPath(File nativeBaseDir) {
        Vector<String> env = Execute.getProcEnvironment();
        Environment.Variable variable = new Environment.Variable();
        String libraryPathVariableName = AgentEnvironment.getLibraryPathVariableName();
        variable.setKey(libraryPathVariableName);
        Path path = new Path(getProject());
        path.setLocation(nativeBaseDir);
        Iterator<String> it = env.iterator();
        String prefix = libraryPathVariableName + "=";
        while (it.hasNext()) {
            String s = it.next();
            if (s.toUpperCase().startsWith(prefix)) {
                String nativePath = s.substring(prefix.length());
                Path p = new Path(getProject(), nativePath);
                path.append(p);
                variable.setKey(s.substring(0, s.indexOf('=')));
            }
        }
        variable.setPath(path);
        return variable;
    }

    private String getLibraryOptions() {
        StringBuffer libraryOptions = new StringBuffer();
        if (port > 0) {
            checkBufferForComma(libraryOptions);
            libraryOptions.append("port=").append(port);
        }
        if (offline) {
            checkBufferForComma(libraryOptions);
            libraryOptions.append("offline");
        }
        if (nowait) {
            checkBufferForComma(libraryOptions);
            libraryOptions.append("nowait");
        }
        if (offline || nowait) {
            checkBufferForComma(libraryOptions);
            libraryOptions.append("id=").append(sessionId);
        }
        if (configFile != null && configFile.getPath().length() > 0) {
            checkBufferForComma(libraryOptions);
            libraryOptions.append("config=").append(configFile.getPath());
        }
        return libraryOptions.toString();
    }

    private void checkBufferForComma(StringBuffer buffer) {
        if (buffer.length() > 0) {
            buffer.append(',');
        }
    }

    private String[] replaceParams(String paramsTemplate, String libraryOptions) {
        String[] replacedParamsArray = Commandline.translateCommandline(paramsTemplate);
        for (int i = 0; i < replacedParamsArray.length; ++i) {
            int index = replacedParamsArray[i].indexOf(paramMarker);
            if (index > -1) {
                StringBuilder sb = new StringBuilder();
                if (libraryOptions.length() > 0) {
                    sb.append(replacedParamsArray[i].substring(0, index));
                    sb.append(libraryOptions);
                } else {
                    // We need to match up with any commma that there may be, so move
                    // back a char
                    sb.append(replacedParamsArray[i].substring(0, index - 1));
                }
                sb.append(replacedParamsArray[i].substring(index + paramMarker.length()));
                replacedParamsArray[i] = sb.toString();
            }
        }
        return replacedParamsArray;
    }

    private String queryVMParameters(File jvmHome) {
        String[] commandLine = createArgumentsCommandLine(jvmHome);
        Process process;
        try {
            process = Runtime.getRuntime().exec(commandLine);
        } catch (IOException e) {
            throw createArgumentsException();
        }

        try {
            process.waitFor();
        } catch (InterruptedException ignored) {
        }

        if (process.exitValue() != 0) {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                String errorLine;
                while ((errorLine = reader.readLine()) != null) {
                    getProject().log(errorLine, Project.MSG_ERR);
                }
                throw createArgumentsException();
            } catch (IOException e) {
                throw createArgumentsException();
            }
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                if (line.startsWith(vmargsMarker)) {
                    return line.substring(vmargsMarker.length());
                }
            }
            throw createArgumentsException();
        } catch (IOException e) {
            throw createArgumentsException();
        }
    }

    private BuildException createArgumentsException() {
        return new BuildException("Error when executing " + profilingArgumentsExecutable.getPath());
    }

    private String[] createArgumentsCommandLine(File jvmHome) throws BuildException {
        List<String> commandLineList = new ArrayList<String>();
        if (!AgentEnvironment.isWindows()) {
            commandLineList.add("/bin/sh");
        }
        commandLineList.add(profilingArgumentsExecutable.getPath());
        commandLineList.add("local");
        commandLineList.add("-usecache");
        commandLineList.add(jvmHome.getPath());
        commandLineList.add(getBooleanArgument(useInterpreted));
        return commandLineList.toArray(new String[commandLineList.size()]);
    }

    private String getBooleanArgument(boolean b) {
        return b ? "true" : "false";
    }

}
