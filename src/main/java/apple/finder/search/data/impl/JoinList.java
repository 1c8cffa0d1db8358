/*
 * Builds the text of a collection with the separator between items but not after the last one: for
 * a, b, c and " AND " it gives "a AND b AND c", and an empty collection gives "".
 */
package apple.finder.search.data.impl;

import java.util.Collection;
import java.util.Iterator;

class JoinList {
    private String sep;
    private Collection<?> c;
    public JoinList(String sep, Collection<?> c) {
        this.sep = sep;
        this.c = c;
    }

    @Override
    public String toString() {
        String s = "";
        Iterator<?> iterator = c.iterator();
        while (iterator.hasNext()) {
            Object e = iterator.next();
            s += e;
            if (iterator.hasNext()) {
                s += sep;
            }
        }
        return s;
    }
}
