/*
 * Runs jpcompare over the snapshot files matched by the nested filesets, followed by one export
 * part for each nested comparison element. execute gathers and checks the files first.
 * addSnapshotFiles then writes their paths, one per line, to a temporary list file and passes only
 * that file as "-listFile=path". After "-ignoreErrors" it adds "-sortbytime".
 */
package com.zendeno.ant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.FileSet;

public class CompareTask extends AbstractExportTask {

    private boolean sortByTime = false;
    private List<FileSet> fileSets = new ArrayList<FileSet>();
    private List<File> snapshotFiles = new ArrayList<File>();
    
    public void addFileset(FileSet set) {
        this.fileSets.add(set);
    }
    
    public void setSortByTime(boolean sortByTime) {
        this.sortByTime = sortByTime;
    }
    
    public void addConfiguredComparison(Comparison element) {
        // Validates the name and file before the comparison becomes an export part, so a bad
        // element fails the build during configuration.
        element.check();
        getExportParts().add(element);
    }
    
    @Override
    public void execute() throws BuildException {
        for (FileSet set : this.fileSets) {
            for (String file : set.getDirectoryScanner(getProject()).getIncludedFiles()) {
                File snapFile = new File(set.getDir(getProject()), file);
                if (!snapFile.exists()) {
                    throw new BuildException("snapshot file " + snapFile + " does not exist");
                }
                
                this.snapshotFiles.add(snapFile);
            }
        }
        
        // At least one snapshot file is required. The check runs before super.execute builds the
        // command line.
        if (this.snapshotFiles.isEmpty()) {
            throw new BuildException("You have to add snapshot files to the task " + getTaskName());
        }
        
        super.execute();
    }

    @Override
    protected void addSnapshotFiles(List<String> list) {
        File file;
        try {
            // the snapshot paths are passed to the executable through a list file
            file = File.createTempFile("zendeno_compare", null);
            // The temporary list file is deleted when the JVM exits, not when the command
            // finishes, because the executable reads it while it runs.
            file.deleteOnExit();
            
            PrintWriter pw = new PrintWriter(new FileOutputStream(file));
            for (File snapFile : this.snapshotFiles) {
                pw.println(snapFile.getPath());
            }
            pw.close();
        } catch (IOException e) {
            throw new BuildException("Could not write temporary file: " + e.getMessage());
        }
        
        list.add("-listFile=" + file.getPath());
    }
    
    @Override
    protected void addGlobalOptions(List<String> list) {
        super.addGlobalOptions(list);
        
        // The option name is lowercase, "-sortbytime", and it is always passed, with "false" by
        // default.
        list.add(getOption("sortbytime", this.sortByTime));
    }

    @Override
    protected String getExecutableName() {
        return "jpcompare";
    }

    public static class Comparison extends ExportPart {

        @Override
        protected String getElementName() {
            return "comparison";
        }
        
    }

}
