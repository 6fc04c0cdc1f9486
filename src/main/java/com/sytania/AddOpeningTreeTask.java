/*
 * Task that, when executed, adds one opening-tree file through the injected OpeningTreeManager and
 * reports the file's absolute path as its parameter.
 */
package com.sytania;

import java.io.File;

public final class AddOpeningTreeTask extends ErrorAwareEvent<Void, OpeningTreeException2> {

    @Inject
    private OpeningTreeManager openingTreeManager;
    
    private final File openingTreeFile;
    
    public AddOpeningTreeTask(File openingTreeFile) {
        this.openingTreeFile = openingTreeFile;
    }
    
    /**
     * Returns null as Void so execute can pass it through; failures propagate as
     * OpeningTreeException2.
     */
    public Void addOpeningTree() throws OpeningTreeException2 {
        openingTreeManager.addOpeningTree(openingTreeFile);
        return null;
    }

    @Override
    protected String[] getParameters() {
        return new String[] {openingTreeFile.getAbsolutePath()};
    }

    @Override
    public Void execute() throws OpeningTreeException2 {
        return addOpeningTree();
    }

}
