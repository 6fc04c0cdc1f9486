/*
 * Task that lists both loaded and failed opening trees through the injected OpeningTreeManager,
 * returning the same list from describeArgs.
 */
package com.sytania;

import java.util.List;

public final class ListOpeningTreesTask extends DescribedObject {

    @Inject
    private OpeningTreeManager openingTreeManager;
    
    public List<OpeningTree> listOpeningTrees() {
        return openingTreeManager.getOpeningTrees();
    }

    public Object describeArgs() {
        return listOpeningTrees();
    }
    
}
