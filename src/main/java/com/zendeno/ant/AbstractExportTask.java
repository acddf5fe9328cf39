/*
 * Shared base for tasks that run an export executable over snapshot files. Subclasses supply the
 * snapshot arguments and may add global options. Each nested part, with a name, option elements
 * and an output file, is validated when Ant hands it over fully configured. It is then appended to
 * the command line as its name, its options in "-name=value" form, and its file path.
 */
package com.zendeno.ant;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;

public abstract class AbstractExportTask extends AbstractSnapshotTask {

    private boolean ignoreErrors = false;
    /**
     * Filled by the subclasses' addConfigured methods. The order of the parts here is their order
     * on the command line.
     */
    private List<ExportPart> exportParts = new ArrayList<ExportPart>();
    
    protected abstract void addSnapshotFiles(List<String> list);

    public void setIgnoreErrors(boolean ignoreErrors) {
        this.ignoreErrors = ignoreErrors;
    }
    
    @Override
    protected void buildCommandLine(List<String> list) {
        // The argument order is fixed: snapshot files first, then global options, then one group
        // per export part.
        addSnapshotFiles(list);

        addGlobalOptions(list);
        
        for (ExportPart part : this.exportParts) {
            addToCommandLine(part, list);
        }
    }

    protected void addGlobalOptions(List<String> list) {
        // Always passed, as "-ignoreErrors=false" unless the attribute was set to true.
        list.add(getOption("ignoreErrors", this.ignoreErrors));        
    }

    protected List<ExportPart> getExportParts() {
        return this.exportParts;
    }

    private void addToCommandLine(ExportPart element, List<String> list) {
        // A part named "summary" with option depth=2 and file "out/s.csv" adds the three arguments
        // "summary", "-depth=2" and "out/s.csv".
        list.add(element.name);
        
        for (Option option : element.options) {
            list.add(getOption(option.name, option.value));
        }
        
        list.add(element.file.getPath());
    }

    public static abstract class ExportPart {
        private String name;
        private File file;
        private List<Option> options = new ArrayList<Option>();

        public void addConfiguredOption(Option option) {
            // Ant calls addConfigured methods only after the nested element's attributes are set,
            // so the option can be validated here before it is stored.
            option.check();
            this.options.add(option);
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setFile(File file) {
            this.file = file;
        }

        /**
         * Subclass tasks call this from their addConfigured methods, so an incomplete part fails
         * the build while the task is being configured, before anything runs.
         */
        protected void check() throws BuildException {
            if (this.name == null) {
                throw new BuildException("The property 'name' of all " + getElementName() + " elements must be set.");
            }
            // The trimmed name replaces the stored one, so surrounding whitespace never reaches
            // the command line.
            this.name = this.name.trim();
            if (this.name.length() == 0) {
                throw new BuildException("The property 'name' of all " + getElementName() + " elements must not be empty.");
            }
            
            if (this.file == null) {
                throw new BuildException("The property 'outputFile' of all " + getElementName() + " elements must be set.");
            }
        }
        
        protected abstract String getElementName();
    }

    public static class Option {
        private String name;
        private String value;

        public void setName(String name) {
            this.name = name;
        }

        public void setValue(String value) {
            this.value = value;
        }

        /**
         * The name must be non-blank and is stored trimmed. The value only has to be non-null, so
         * an empty value produces "-name=".
         */
        private void check() throws BuildException {
            if (this.name == null) {
                throw new BuildException("The property 'name' of all option elements must be set.");
            }
            this.name = this.name.trim();
            if (this.name.length() == 0) {
                throw new BuildException("The property 'name' of all option elements must not be empty.");
            }
            
            if (this.value == null) {
                throw new BuildException("The property 'value' of all option elements must be set.");
            }
        }
    }
    
}
