/*
 * A leaf search node holding a field, an operator and a value, printed as those three joined by
 * single spaces.
 */
package apple.finder.search.data.impl;

import apple.finder.search.data.IGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CriteriaImpl implements IGroup {

    public Object id;
    public Object value;
    public Object operator;

    public String toString() {
        return id + " " + operator + " " + value;
    }

    @Override
    public List<IGroup> items() {
        // The list is unmodifiable, so adding a child to a criteria throws.
        return Collections.unmodifiableList(new ArrayList<IGroup>(1));
    }

}
