/*
 * Checks the text a search model prints and the factory that builds one. criteria makes a node
 * printing as "id = 1", fill adds two such nodes to a group, and each group kind joins its items
 * with its own word or prefix. GroupFactoryImpl is driven through its Object-typed API to show
 * that a node added with a null parent goes under the root that first() returns.
 */
package apple.finder.search.data.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import apple.finder.search.data.IGroup;

public class SearchModelTest {

    private static CriteriaImpl criteria(String id) {
        CriteriaImpl criteria = new CriteriaImpl();
        criteria.id = id;
        criteria.operator = "=";
        criteria.value = 1;
        return criteria;
    }

    /**
     * items() is used as a live list; on a criteria node add throws UnsupportedOperationException,
     * as searchText checks.
     */
    private static IGroup fill(IGroup group) {
        group.items().add(criteria("a"));
        group.items().add(criteria("b"));
        return group;
    }

    @Test
    void searchText() {
        assertEquals("(a = 1 AND b = 1)", fill(new AndGroupImpl()).toString());
        assertEquals("(a = 1 OR b = 1)", fill(new OrGroupImpl()).toString());
        assertEquals("NOT (a = 1 AND b = 1)", fill(new NotGroupImpl()).toString());
        assertThrows(UnsupportedOperationException.class, new Executable() {
            @Override
            public void execute() {
                // A criteria is an IGroup too, but its item list refuses additions.
                fill(criteria("c"));
            }
        });
    }

    @Test
    void groupFactoryOffersNoFieldAndBuildsUnderOneRoot() {
        GroupFactoryImpl factory = new GroupFactoryImpl();
        assertTrue(factory.getFields().isEmpty());
        assertTrue(factory.isEmpty(factory.first()));
        Object not = factory.newNotGroup();
        // A null parent puts the NOT group under the root; the root prints as a bare parenthesised
        // list, as the last assertion shows.
        factory.addTo(null, not);
        // A criteria with null field and operator is still built, and its text shows both as null.
        factory.addTo(not, factory.newCriteria(null, null, "v"));
        assertFalse(factory.isEmpty(factory.first()));
        assertTrue(factory.isNotGroup(factory.items(factory.first()).next()));
        assertEquals("(NOT (null null v))", factory.first().toString());
    }
}
