/*
 * Task that lists both loaded and failed opening trees through the injected OpeningTreeManager,
 * returning the same list from get.
 */
package com.sytania;

import java.util.List;

public final class ListOpeningTreesTask extends DescribedObject<List<OpeningTree>> {

    @Inject
    private OpeningTreeManager openingTreeManager;
    
    public List<OpeningTree> listOpeningTrees() {
        return openingTreeManager.getOpeningTrees();
    }

    @Override
    public List<OpeningTree> get() {
        return listOpeningTrees();
    }
    
}
