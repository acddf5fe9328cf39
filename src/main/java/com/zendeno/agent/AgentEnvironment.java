/*
 * Identifies the running operating system and processor from the JVM's os.name, os.arch and
 * sun.arch.abi properties. It turns them into a platform descriptor, native library file names and
 * the name of the library search variable. It also finds the directory the agent classes were
 * loaded from. That location is worked out once, during class initialization, from the URL of this
 * class's own .class resource, and kept in static state that setBaseDir can overwrite.
 * getLibraryPath joins these pieces into the expected path of a native library: the base
 * directory, then a subdirectory named by the platform descriptor, then the platform-specific file
 * name.
 */
package com.zendeno.agent;

import java.io.File;
import java.net.URL;

public class AgentEnvironment {
    /**
     * These descriptor strings are also the names of the per-platform subdirectories that
     * getLibraryPath puts between the base directory and the library file name.
     */
    private static final String PLATFORM_DESCRIPTOR_WINDOWS = "windows";
    private static final String PLATFORM_DESCRIPTOR_WINDOWS_X64 = "windows-x64";
    private static final String PLATFORM_DESCRIPTOR_LINUX_X86 = "linux-x86";
    private static final String PLATFORM_DESCRIPTOR_LINUX_X64 = "linux-x64";
    private static final String PLATFORM_DESCRIPTOR_SOLARIS_SPARC = "solaris-sparc";
    private static final String PLATFORM_DESCRIPTOR_SOLARIS_SPARCV9 = "solaris-sparcv9";
    private static final String PLATFORM_DESCRIPTOR_SOLARIS_X86 = "solaris-x86";
    private static final String PLATFORM_DESCRIPTOR_SOLARIS_X64 = "solaris-x64";
    private static final String PLATFORM_DESCRIPTOR_MACOS = "macos";
    private static final String PLATFORM_DESCRIPTOR_HPUX_PARISC = "hpux-parisc";
    private static final String PLATFORM_DESCRIPTOR_HPUX_PARISC64 = "hpux-parisc64";
    private static final String PLATFORM_DESCRIPTOR_HPUX_IA64N = "hpux-ia64n";
    private static final String PLATFORM_DESCRIPTOR_HPUX_IA64W = "hpux-ia64w";
    private static final String PLATFORM_DESCRIPTOR_AIX_PPC = "aix-ppc";
    private static final String PLATFORM_DESCRIPTOR_AIX_PPC64 = "aix-ppc64";
    private static final String PLATFORM_DESCRIPTOR_FREEBSD_X86 = "freebsd-x86";
    private static final String PLATFORM_DESCRIPTOR_FREEBSD_X64 = "freebsd-x64";
    private static final String PLATFORM_DESCRIPTOR_LINUX_PPC = "linux-ppc";
    private static final String PLATFORM_DESCRIPTOR_LINUX_PPC64 = "linux-ppc64";
    private static final String PLATFORM_DESCRIPTOR_LINUX_ARM = "linux-arm";
    private static final String PLATFORM_DESCRIPTOR_LINUX_ARMHF = "linux-armhf";

    private static final String URL_FILE_PREFIX = "file:";
    private static final String URL_JAR_PREFIX = "jar:file:";

    private static final String SYSPROP_OS_NAME = "os.name";
    private static final String SYSPROP_OS_ARCH = "os.arch";

    /**
     * Read once when the class is loaded, and every platform check compares against these. The
     * checks call methods on them directly, so they rely on the JVM always defining the standard
     * os.name and os.arch properties.
     */
    private static final String OS_NAME  = System.getProperty(SYSPROP_OS_NAME);
    private static final String OS_ARCH  = System.getProperty(SYSPROP_OS_ARCH);
    /**
     * Defaults to the empty string when the property is absent, so isArmSoftFloat is simply false
     * instead of failing on null.
     */
    private static final String ARCH_ABI = System.getProperty("sun.arch.abi", "");
    
    /**
     * Stays null if initLoadingInformation cannot find this class as a file: or jar:file:
     * resource, unless setBaseDir is called later.
     */
    private static File baseDir;
    /**
     * True only when the class resource URL starts with jar:file:. It stays false when the
     * location could not be worked out.
     */
    private static boolean loadedFromJAR;

    static {
        // Static initializers run in textual order, so the OS_NAME, OS_ARCH and ARCH_ABI fields
        // above are already set when this runs.
        initLoadingInformation();
    }
    
    /**
     * Has no Java body. Calling it before a native implementation is bound to the JVM raises
     * UnsatisfiedLinkError.
     */
    private static native int getPid0();

    public static File getAgentBaseDir() {
        return baseDir;
    }

    public static boolean isLoadedFromJAR() {
        return loadedFromJAR;
    }

    /**
     * For libName "foo": "foo.dll" on Windows, "libfoo.jnilib" on macOS, "libfoo.sl" on HP-UX
     * PA-RISC, and "libfoo.so" everywhere else, including HP-UX on IA64.
     */
    public static String getLibraryFileName(String libName) {
        if (isWindows()) {
            return libName + ".dll";
        } else if (isMacOS()) {
            return "lib" + libName + ".jnilib";
        } else if (isHpuxParisc32() || isHpuxParisc64()) {
            return "lib" + libName + ".sl";
        } else {
            return "lib" + libName + ".so";
        }
    }

    /**
     * Keeps the part before the first hyphen, so "solaris-sparcv9" gives "solaris". A descriptor
     * without a hyphen, such as "macos", "windows" or "unknown", is returned whole.
     */
    public static String getOSDescriptor() {
        String platformDescriptor = getPlatformDescriptor();
        int sep = platformDescriptor.indexOf('-');
        if (sep > -1) {
            return platformDescriptor.substring(0, sep);
        }
        return platformDescriptor;
    }

    /**
     * The first matching check wins. Soft-float ARM is tested before plain ARM, so an ARM Linux
     * JVM with ABI "gnueabi" gets "linux-arm" and any other ARM Linux JVM gets "linux-armhf". A
     * 32-bit Windows JVM gets the bare "windows".
     */
    public static String getPlatformDescriptor() {
        if (isWindowsX86()) {
            return PLATFORM_DESCRIPTOR_WINDOWS;
        } else if (isWindowsX64()) {
            return PLATFORM_DESCRIPTOR_WINDOWS_X64;
        } else if (isLinuxX86()) {
            return PLATFORM_DESCRIPTOR_LINUX_X86;
        } else if (isLinuxX64()) {
            return PLATFORM_DESCRIPTOR_LINUX_X64;
        } else if (isLinuxPpc()) {
            return PLATFORM_DESCRIPTOR_LINUX_PPC;
        } else if (isLinuxPpc64()) {
            return PLATFORM_DESCRIPTOR_LINUX_PPC64;
        } else if (isLinuxArmSoftFloat()) {
            return PLATFORM_DESCRIPTOR_LINUX_ARM;
        } else if (isLinuxArm()) {
            return PLATFORM_DESCRIPTOR_LINUX_ARMHF;
        } else if (isSolarisSparc()) {
            return PLATFORM_DESCRIPTOR_SOLARIS_SPARC;
        } else if (isSolarisSparcv9()) {
            return PLATFORM_DESCRIPTOR_SOLARIS_SPARCV9;
        } else if (isSolarisX86()) {
            return PLATFORM_DESCRIPTOR_SOLARIS_X86;
        } else if (isSolarisX64()) {
            return PLATFORM_DESCRIPTOR_SOLARIS_X64;
        } else if (isFreeBSDx86()) {
            return PLATFORM_DESCRIPTOR_FREEBSD_X86;
        } else if (isFreeBSDx64()) {
            return PLATFORM_DESCRIPTOR_FREEBSD_X64;
        } else if (isMacOS()) {
            return PLATFORM_DESCRIPTOR_MACOS;
        } else if (isHpuxParisc32()) {
            return PLATFORM_DESCRIPTOR_HPUX_PARISC;
        } else if (isHpuxParisc64()) {
            return PLATFORM_DESCRIPTOR_HPUX_PARISC64;
        } else if (isHpuxIa64n()) {
            return PLATFORM_DESCRIPTOR_HPUX_IA64N;
        } else if (isHpuxIa64w()) {
            return PLATFORM_DESCRIPTOR_HPUX_IA64W;
        } else if (isAixPpc32()) {
            return PLATFORM_DESCRIPTOR_AIX_PPC;
        } else if (isAixPpc64()) {
            return PLATFORM_DESCRIPTOR_AIX_PPC64;
        }
        return "unknown";
    }

    /**
     * Linux, Solaris, FreeBSD and any unrecognised system all fall through to LD_LIBRARY_PATH.
     */
    public static String getLibraryPathVariableName() {
        String pathVariable;
        if (isWindows()) {
            pathVariable = "PATH";
        } else if (isMacOS()) {
            pathVariable = "DYLD_LIBRARY_PATH";
        } else if (isHpux()) {
            pathVariable = "SHLIB_PATH";
        } else if (isAix()) {
            pathVariable = "LIBPATH";
        } else {
            pathVariable = "LD_LIBRARY_PATH";
        }
        return pathVariable;
    }

    private static boolean isAix() {
        return OS_NAME.equals("AIX");
    }

    private static boolean isAixPpc64() {
        return isAix() && isPpc64();
    }

    private static boolean isAixPpc32() {
        return isAix() && isPpc();
    }

    public static boolean isSolaris() {
        return OS_NAME.equals("SunOS");
    }
    
    public static boolean isSolarisSparc() {
        return isSolaris() && OS_ARCH.equals("sparc");
    }
    
    public static boolean isSolarisSparcv9() {
        return isSolaris() && OS_ARCH.equals("sparcv9");
    }
    
    public static boolean isSolarisX86() {
        return isSolaris() && isX86();
    }
    
    public static boolean isSolarisX64() {
        return isSolaris() && isX64();
    }
    
    public static boolean isFreeBSD() {
        return OS_NAME.equals("FreeBSD");
    }
    
    public static boolean isFreeBSDx86() {
        return isFreeBSD() && isX86();
    }
    
    public static boolean isFreeBSDx64() {
        return isFreeBSD() && isX64();
    }

    public static boolean isLinux() {
        // The comparison is case-insensitive, so any os.name beginning with "Linux" matches.
        return OS_NAME.toLowerCase().startsWith("linux");
    }
    
    public static boolean isLinuxX86() {
        return isLinux() && isX86();
    }
    
    private static boolean isLinuxArmSoftFloat() {
        return isLinux() && isArmSoftFloat();
    }

    public static boolean isLinuxArm() {
        return isLinux() && isArm();
    }

    public static boolean isLinuxPpc() {
        return isLinux() && isPpc();
    }

    public static boolean isLinuxPpc64() {
        return isLinux() && isPpc64();
    }

    public static boolean isLinuxX64() {
        return isLinux() && isX64();
    }

    public static boolean isWindows() {
        // For example "Windows 10" becomes "windows 10", which starts with "win".
        return OS_NAME.toLowerCase().startsWith("win");
    }

    public static boolean isWindowsX64() {
        return isWindows() && isX64();
    }

    public static boolean isWindowsX86() {
        return isWindows() && isX86();
    }

    public static boolean isMacOS() {
        return OS_NAME.toLowerCase().startsWith("mac");
    }

    /**
     * Unlike isWindows, these prefix checks are case-sensitive.
     */
    public static boolean isWindows95() {
        return OS_NAME.startsWith("Windows 98")
            || OS_NAME.startsWith("Windows 95")
            || OS_NAME.startsWith("Windows Me");
    }

    public static boolean isWindows2000() { // really XP as well
        return OS_NAME.startsWith("Windows 2000")
            || OS_NAME.startsWith("Windows XP");
    }

    public static boolean isHpux() {
        return OS_NAME.equals("HP-UX");
    }
    
    private static boolean isHpuxIa64n() {
        return isHpux() && OS_ARCH.equals("IA64N");
    }

    private static boolean isHpuxIa64w() {
        return isHpux() && OS_ARCH.equals("IA64W");
    }
    
    public static boolean isHpuxParisc32() {
        // "PA_RISC2.0" marks the 32-bit JVM and "PA_RISC2.0W" the 64-bit one. Both count as HP-UX
        // PA-RISC for library naming.
        return isHpux() && OS_ARCH.equals("PA_RISC2.0");
    }

    public static boolean isHpuxParisc64() {
        return isHpux() && OS_ARCH.equals("PA_RISC2.0W");
    }

    private static boolean isX86() {
        // This is a substring match, so "x86", "i386" and "i686" all count. "amd64" does not
        // contain "86" and is handled only by isX64.
        return OS_ARCH.contains("86");
    }

    private static boolean isX64() {
        // Only the exact value "amd64" counts as 64-bit x86.
        return OS_ARCH.equals("amd64");
    }
    
    private static boolean isArm() {
        // A prefix match, so "arm" and any value beginning with it count.
        return OS_ARCH.startsWith("arm");
    }

    private static boolean isArmSoftFloat() {
        // Requires the exact ABI "gnueabi". Any other value, including the empty default, leaves
        // the JVM classed as hard-float ARM.
        return isArm() && ARCH_ABI.equals("gnueabi");
    }
    private static boolean isPpc() {
        return OS_ARCH.equals("ppc");
    }

    private static boolean isPpc64() {
        return OS_ARCH.equals("ppc64");
    }
    
    private static void initLoadingInformation() {
        // Produces the resource path "com/zendeno/agent/AgentEnvironment.class". The file-name
        // part taken next is "AgentEnvironment.class".
        String className = AgentEnvironment.class.getName().replace('.', '/');
        className = className + ".class";
        String simpleName = className.substring(className.lastIndexOf('/') + 1);
        
        // getResource resolves a name without a leading slash against this class's own package, so
        // the simple file name is enough to find this class.
        URL resourceUrl = getResourceUrl(simpleName);
        if (resourceUrl == null) {
            return;
        }
        
        String url = resourceUrl.toString();
        // Cuts off the class path and the single character before it. For example
        // "jar:file:/opt/agent/lib/agent.jar!/com/zendeno/agent/AgentEnvironment.class" becomes
        // "jar:file:/opt/agent/lib/agent.jar".
        // "file:/proj/classes/com/zendeno/agent/AgentEnvironment.class" becomes
        // "file:/proj/classes".
        String basePath = url.substring(0, url.lastIndexOf(className) - 1);
        basePath = decodePath(basePath);
        
        String baseDirPath;
        if (basePath.startsWith(URL_JAR_PREFIX)) {
            loadedFromJAR = true;
            // Drops the JAR file name. "jar:file:/opt/agent/lib/agent.jar" yields
            // "/opt/agent/lib", the directory that holds the JAR. Backslash is tried when the path
            // has no forward slash.
            int index = basePath.lastIndexOf('/');
            if (index == -1)
                index = basePath.lastIndexOf('\\');
            if (index == -1)
                return;
            
            baseDirPath = basePath.substring(URL_JAR_PREFIX.length(), index);
        } else if (basePath.startsWith(URL_FILE_PREFIX)) {
            loadedFromJAR = false;
            
            // For a class in a directory, the base is the classpath root itself, such as
            // "/proj/classes".
            baseDirPath = basePath.substring(URL_FILE_PREFIX.length());
        } else {
            // Any other URL scheme leaves baseDir and loadedFromJAR at their defaults.
            return;
        }
        
        // The path was percent-decoded above, so escaped characters such as "%20" are real
        // characters here.
        baseDir = new File(baseDirPath);
    }
    
    /**
     * Any exception becomes null. An exception thrown from the static initializer would otherwise
     * stop the class from initializing at all.
     */
    private static URL getResourceUrl(String name) {
        try {
            return AgentEnvironment.class.getResource(name);
        } catch (Exception e) {
            return null;
        }
    }
    
    // Decodes %-escaped UTF-8 sequences of up to three bytes in a URL string
    private static String decodePath(String url) {
        // Walks the string, copying plain characters and replacing each escape sequence with one
        // char. "%C3%A9" gives 0xE9 ('é'). "%E2%82%AC" gives 0x20AC. "%41" gives 'A'.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < url.length(); ) {
            char c = url.charAt(i);
            
            if (c == '%') {
                try {
                    c = unescape(url, i);
                    i += 3;

                    // lead byte of a multi-byte sequence
                    if ((c & 0x80) != 0) {
                        // The high nibble of the lead byte picks the sequence length. For 0xC3 the
                        // nibble is 12, so the result is (0x03 << 6) | (0xA9 & 0x3F) = 0xE9 and
                        // two escapes (6 characters) are consumed in total.
                        switch (c >> 4) {
                        case 12: // 2-byte encoding
                        case 13:
                            c = (char) ((c & 0x1F) << 6 | unescape(url, i) & 0x3F);
                            i += 3;
                            
                            break;
                        case 14: // 3-byte encoding
                            c = (char) ((c & 0xF) << 12 | (unescape(url, i)
                                & 0x3F) << 6 | unescape(url, i + 3) & 0x3F);
                            i += 6;
                            
                            break;
                            
                        default:
                            // A lead byte in 0x80–0xBF, which is a continuation byte, or 0xF0 and
                            // above, which starts a four-byte sequence, is rejected.
                            throw new IllegalArgumentException();
                        }
                    }
                } catch (NumberFormatException e) {
                    // Reached when the two characters after '%' are not hex digits.
                    throw new IllegalArgumentException();
                }
            } else {
                i++;
            }
            
            sb.append(c);
        }
        
        return sb.toString();
    }

    private static char unescape(String s, int i) {
        // Parses the two characters after the '%' at index i as one hex byte.
        return (char) Integer.parseInt(s.substring(i + 1, i + 3), 16);
    }

    public static void setBaseDir(File baseDir) {
        // Replaces the location computed at class load for every later caller of getAgentBaseDir
        // and getLibraryPath. It does not change isLoadedFromJAR.
        AgentEnvironment.baseDir = baseDir;
    }

    public static int getPid() {
        return getPid0();
    }
    
    public static String getLibraryPath(String libName) {
        // For base directory "/opt/agent" on 64-bit Linux and libName "foo", this gives
        // "/opt/agent/linux-x64/libfoo.so".
        return getAgentBaseDir() + 
               File.separator + 
               getPlatformDescriptor() + 
               File.separator + 
               getLibraryFileName(libName);
    }

}
