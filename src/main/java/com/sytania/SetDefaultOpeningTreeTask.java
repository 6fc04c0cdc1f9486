/*
 * Task that, when executed, makes the named opening tree the default through the injected
 * OpeningTreeManager and reports that name as its parameter.
 */
package com.sytania;

public final class SetDefaultOpeningTreeTask extends ErrorAwareEvent<Void, OpeningTreeException2> {

    @Inject
    private OpeningTreeManager openingTreeManager;
    
    private final String openingTreeName;
    
    public SetDefaultOpeningTreeTask(String openingTreeName) {
        this.openingTreeName = openingTreeName;
    }
    
    /**
     * Returns null as Void so execute can pass it through; a failed save throws
     * OpeningTreeException2.
     */
    public Void setDefaultOpeningTree() throws OpeningTreeException2 {
        openingTreeManager.setDefaultOpeningTree(openingTreeName);
        return null;
    }

    @Override
    protected String[] getParameters() {
        return new String[] {openingTreeName};
    }

    @Override
    public Void execute() throws OpeningTreeException2 {
        return setDefaultOpeningTree();
    }

}
