/*
 * Tests SearchEvaluator directly against one fixed property map. It covers the match and bounds of
 * each predicate kind, absent properties and properties with a null value, a null predicate, and
 * how CompoundPredicate combines its sides. matches builds a new evaluator for each predicate and
 * applies it to PROPS.
 */
package emds.epi.impl.messagestore;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import emds.epi.decl.server.message.ComparePredicate;
import emds.epi.decl.server.message.CompoundPredicate;
import emds.epi.decl.server.message.PropEmpty;
import emds.epi.decl.server.message.PropertyPredicate;
import emds.epi.decl.server.message.RangePredicate;
import emds.epi.decl.server.message.SearchPredicate;
import emds.epi.decl.server.message.StartsWithPredicate;

class SearchEvaluatorTest {

    /**
     * Map.of does not accept null values, so the null-value case builds its own HashMap.
     */
    private static final Map<String, String> PROPS = Map.of("no", "5", "name", "order", "empty", "");

    private static boolean matches(SearchPredicate predicate) {
        return new SearchEvaluator(predicate).evaluate(PROPS);
    }

    /** Each predicate kind, its bounds, and an absent property or one without a value. */
    @Test
    void predicates() {
        assertTrue(matches(new PropertyPredicate("no", "5")));
        // An absent property never equals a value.
        assertFalse(matches(new PropertyPredicate("absent", "5")));
        // "<=" accepts the equal value 5, while "<" rejects it.
        assertTrue(matches(new ComparePredicate("no", "<=", "5")));
        assertFalse(matches(new ComparePredicate("no", "<", "5")));
        assertTrue(matches(new ComparePredicate("no", ">", "4")));
        assertFalse(matches(new ComparePredicate("no", ">", "6")));
        // A comparison on an absent property is false, and the next lines show the same for a
        // property present with a null value.
        assertFalse(matches(new ComparePredicate("absent", ">", "0")));
        Map<String, String> nullValue = new HashMap<String, String>();
        nullValue.put("no", null);
        assertFalse(new SearchEvaluator(new ComparePredicate("no", ">", "0")).evaluate(nullValue));
        // Range bounds are inclusive, so 5 lies within 5..5.
        assertTrue(matches(new RangePredicate("no", "5", "5")));
        assertFalse(matches(new RangePredicate("no", "6", "9")));
        assertTrue(matches(new StartsWithPredicate("name", "ord")));
        // Even an empty prefix does not match when the property is absent.
        assertFalse(matches(new StartsWithPredicate("absent", "")));
        assertTrue(matches(new PropEmpty("empty")));
        // PropEmpty holds both for an empty value and for an absent property, but not for one with
        // text.
        assertTrue(matches(new PropEmpty("absent")));
        assertFalse(matches(new PropEmpty("name")));
        // A null predicate matches every property map.
        assertTrue(matches(null));
    }

    /** AND needs both sides; any other operator matches nothing. */
    @Test
    void compounds() {
        SearchPredicate yes = new PropertyPredicate("no", "5");
        SearchPredicate no = new PropertyPredicate("no", "6");
        assertTrue(matches(new CompoundPredicate(yes, CompoundPredicate.AND, yes)));
        assertFalse(matches(new CompoundPredicate(yes, CompoundPredicate.AND, no)));
        // AND fails whichever side is false, whether left or right.
        assertFalse(matches(new CompoundPredicate(no, CompoundPredicate.AND, yes)));
        // "OR" is not treated as a disjunction: two matching sides still give false.
        assertFalse(matches(new CompoundPredicate(yes, "OR", yes)));
    }
}
