/*
 * A negated group node; its text joins the children with AND and prefixes NOT, for example NOT (a
 * AND b).
 */
package apple.finder.search.data.impl;

import apple.finder.search.data.IGroup;

import java.util.ArrayList;
import java.util.List;

public class NotGroupImpl implements IGroup {

    private List<IGroup> items = new ArrayList<IGroup>();

    @Override
    public List<IGroup> items() {
        return items;
    }

    @Override
    public String toString() {
        return "NOT (" + new JoinList(" AND ", items).toString() + ")";
    }
}
