/*
 * Supplies the fields offered in a criteria row and, for each field, the row factory that builds
 * its operators and value control.
 */
package apple.finder.search.ui;

import java.util.Set;

public interface IAppleFinderGridFactory {

	public Set<ICriteriaField> getFields();
	public ICriteriaRowFactory get(ICriteriaField field);

}
