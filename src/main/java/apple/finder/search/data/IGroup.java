/*
 * A node of the search tree that exposes its child nodes as a list.
 */
package apple.finder.search.data;

import java.util.List;

public interface IGroup {
    List<IGroup> items();
}
