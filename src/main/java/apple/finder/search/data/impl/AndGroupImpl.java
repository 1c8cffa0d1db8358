/*
 * A group node that keeps its children in a live list; its text joins them with AND inside
 * parentheses, for example (a AND b).
 */
package apple.finder.search.data.impl;

import apple.finder.search.data.IGroup;

import java.util.ArrayList;
import java.util.List;

public class AndGroupImpl implements IGroup {

    private List<IGroup> items = new ArrayList<IGroup>();

    @Override
    public List<IGroup> items() {
        return items;
    }

    @Override
    public String toString() {
        return "(" + new JoinList(" AND ", items).toString() + ")";
    }
}
