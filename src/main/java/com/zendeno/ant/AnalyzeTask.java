/*
 * Runs the jpanalyze executable on every snapshot file matched by the nested filesets. It passes
 * the optional format, then the two boolean switches, which are always sent, then the snapshot
 * paths in fileset order.
 */
package com.zendeno.ant;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.FileSet;

public class AnalyzeTask extends AbstractSnapshotTask {

    private String format;
    /**
     * Both switches default to true. They are always written out, for example "-retained=true",
     * whether or not the build file sets them.
     */
    private boolean removeUnreferenced = true;
    private boolean retained = true;
    private List<FileSet> fileSets = new ArrayList<FileSet>();

    public void setFormat(String format) {
        this.format = format;
    }

    public void setRemoveUnreferenced(boolean removeUnreferenced) {
        this.removeUnreferenced = removeUnreferenced;
    }

    public void setRetained(boolean retained) {
        this.retained = retained;
    }

    public void addFileset(FileSet set) {
        this.fileSets.add(set);
    }
    
    @Override
    protected String getExecutableName() {
        return "jpanalyze";
    }
    
    @Override
    protected void buildCommandLine(List<String> list) {
        if (this.format != null) {
            list.add(getOption("format", this.format));
        }

        list.add(getOption("removeUnreferenced", this.removeUnreferenced));
        list.add(getOption("retained", this.retained));

        for (FileSet set : this.fileSets) {
            for (String file : set.getDirectoryScanner(getProject()).getIncludedFiles()) {
                File snapFile = new File(set.getDir(getProject()), file);
                // Each path matched by the scanner is checked again, and a missing file stops the
                // build before the command is assembled.
                if (!snapFile.exists()) {
                    throw new BuildException("snapshot file " + snapFile + " does not exist");
                }

                list.add(snapFile.getPath());
            }
        }
    }

}
