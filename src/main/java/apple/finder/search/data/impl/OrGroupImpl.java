/*
 * A group node whose text joins the children with OR inside parentheses, for example (a OR b); an
 * empty group prints ().
 */
package apple.finder.search.data.impl;

import apple.finder.search.data.IGroup;

import java.util.ArrayList;
import java.util.List;

public class OrGroupImpl implements IGroup {

    private List<IGroup> items = new ArrayList<IGroup>();

    @Override
    public List<IGroup> items() {
        return items;
    }

    @Override
    public String toString() {
        return "(" + new JoinList(" OR ", items).toString() + ")";
    }
}
