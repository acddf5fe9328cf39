import com.zendeno.agent.AgentEnvironment;

import java.io.File;

// Prints what AgentEnvironment finds for the profiler's agent: ant -f example/build.xml agent
public class AgentInfo {

    public static void main(String[] args) {
        System.out.println("agent base dir: " + AgentEnvironment.getAgentBaseDir());
        System.out.println("loaded from jar: " + AgentEnvironment.isLoadedFromJAR());
        System.out.println("platform: " + AgentEnvironment.getPlatformDescriptor());
        System.out.println("OS: " + AgentEnvironment.getOSDescriptor());
        System.out.println("library path variable: " + AgentEnvironment.getLibraryPathVariableName());
        System.out.println("library path: " + AgentEnvironment.getLibraryPath("zendeno"));

        // loaded as the agent loads it: from a class of AgentEnvironment's class loader
        File library = new File(AgentEnvironment.getAgentBaseDir(), AgentEnvironment.getLibraryFileName("zendeno"));
        // The library file is taken from the agent base dir, the folder AgentEnvironment itself
        // was loaded from.
        System.load(library.getPath());
        // getPid is called only after System.load, as the pid test also loads the library before
        // calling it.
        System.out.println("process id: " + AgentEnvironment.getPid());
    }

}
