/*
 * Task that, when executed, removes one opening tree through the injected OpeningTreeManager and
 * reports the tree's name as its parameter.
 */
package com.sytania;

public final class RemoveOpeningTreeTask extends ErrorAwareEvent<Void, OpeningTreeException2> {

    @Inject
    private OpeningTreeManager openingTreeManager;
    
    private final OpeningTree openingTree;
    
    public RemoveOpeningTreeTask(OpeningTree openingTree) {
        this.openingTree = openingTree;
    }
    
    /**
     * Returns null as Void so execute can pass it through; an in-use tree or a failed save throws.
     */
    public Void removeOpeningTree() throws OpeningTreeException2 {
        openingTreeManager.removeOpeningTree(openingTree);
        return null;
    }

    @Override
    protected String[] getParameters() {
        return new String[] {openingTree.getName()};
    }

    @Override
    public Void execute() throws OpeningTreeException2 {
        return removeOpeningTree();
    }

}
