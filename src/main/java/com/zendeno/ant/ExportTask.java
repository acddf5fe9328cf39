/*
 * Runs jpexport on one snapshot file, followed by an export part for each nested view element. The
 * command line holds the snapshot path, "-ignoreErrors", "-sessionId" only when a session id was
 * given, and then the views in the order they were declared.
 */
package com.zendeno.ant;

import java.io.File;
import java.util.List;

import org.apache.tools.ant.BuildException;

public class ExportTask extends AbstractExportTask {

    private String sessionId = null;
    private File snapshotFile;

    public void setSnapshotFile(File snapshotFile) {
        this.snapshotFile = snapshotFile;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void addConfiguredView(View element) {
        element.check();
        getExportParts().add(element);
    }
    
    @Override
    public void execute() throws BuildException {
        // The snapshot file is checked here, before super.execute, so addSnapshotFiles can rely on
        // a non-null, existing file.
        if (this.snapshotFile == null) {
            throw new BuildException("property \"snapshotFile\" must be set for task " + getTaskName());
        }
        if (!this.snapshotFile.exists()) {
            throw new BuildException("snapshot file " + this.snapshotFile + " does not exist");
        }
        
        super.execute();
    }
    
    @Override
    protected void addSnapshotFiles(List<String> list) {
        list.add(this.snapshotFile.getPath());
    }
    
    @Override
    protected void addGlobalOptions(List<String> list) {
        super.addGlobalOptions(list);
        
        // Left off the command line entirely when the attribute is not set.
        if (this.sessionId != null) {
            list.add(getOption("sessionId", this.sessionId));
        }
    }

    @Override
    protected String getExecutableName() {
        return "jpexport";
    }

    public static class View extends ExportPart {

        @Override
        protected String getElementName() {
            return "view";
        }
        
    }

}
