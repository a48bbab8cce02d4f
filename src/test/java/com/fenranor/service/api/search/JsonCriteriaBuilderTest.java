/*
 * Checks that search criteria survive a round trip through JsonCriteriaBuilder and that bad input
 * is refused. The first test compares the printed form, paging values and JSON before and after
 * the round trip. The other two feed malformed JSON to forJson, and criteria whose links do not
 * alternate with conditions to toJson; each case must throw IllegalArgumentException.
 */
package com.fenranor.service.api.search;

import com.fenranor.service.api.internal.search.Between;
import com.fenranor.service.api.internal.search.EndsWith;
import com.fenranor.service.api.internal.search.Equals;
import com.fenranor.service.api.internal.search.GreaterOrEqual;
import com.fenranor.service.api.internal.search.GreaterThan;
import com.fenranor.service.api.internal.search.IN;
import com.fenranor.service.api.internal.search.LessOrEqual;
import com.fenranor.service.api.internal.search.LessThan;
import com.fenranor.service.api.internal.search.Like;
import com.fenranor.service.api.internal.search.NotEqual;
import com.fenranor.service.api.internal.search.NotIN;
import com.fenranor.service.api.internal.search.StartsWith;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class JsonCriteriaBuilderTest {

    /**
     * Twelve conditions, one of each type, joined by eleven alternating and/or links, plus a sort,
     * a limit of 10 and an offset of 20.
     */
    @Test
    public void criteriaWithEveryConditionTypeGoesToJsonAndBack() {
        // numbers with a fraction come back from JSON as doubles, whole ones as Integer or Long
        Criteria criteria = CriteriaBuilder.newCriteria()
                .addCondition(new Equals("authorized", true)).and()
                .addCondition(new NotEqual("state", "closed")).or()
                .addCondition(new Like("host", "_CF_")).and()
                .addCondition(new StartsWith("name", "pay")).or()
                .addCondition(new EndsWith("name", "abc")).and()
                .addCondition(new GreaterThan("amount", 10.5)).and()
                .addCondition(new GreaterOrEqual("count", 2.0)).or()
                .addCondition(new LessThan("amount", 99.5)).and()
                .addCondition(new LessOrEqual("count", 7.0)).or()
                .addCondition(new Between("created", 1.0, 5.0)).and()
                .addCondition(new IN("id", "PAY-13-ABC", "PAY-12-ABC")).or()
                .addCondition(new NotIN("id", "X-1", "X-2"))
                .sort(new OrderByElement("trans-id", SortType.DESC))
                .limitResults(10)
                .offset(20)
                .build();

        String printed = criteria.toString();
        // Each condition type name must appear with a space on both sides in the printed form, so
        // a dropped or renamed type fails here.
        for (ConditionType type : ConditionType.values()) {
            assertTrue(type + " missing in " + printed, printed.contains(" " + type + " "));
        }
        // Pins the tail of the printed form: attribute, type, bracketed values, link word, then
        // ORDER BY, LIMIT and OFFSET.
        assertTrue(printed, printed.endsWith(" created BETWEEN [1.0, 5.0] AND id IN [PAY-13-ABC, PAY-12-ABC] OR id NOT_IN [X-1, X-2]"
                + " ORDER BY trans-id DESC LIMIT 10 OFFSET 20"));

        String json = JsonCriteriaBuilder.toJson(criteria);
        Criteria back = JsonCriteriaBuilder.forJson(json).build();

        // Equal printed forms show that conditions, values, links and their order all survived the
        // round trip.
        assertEquals(printed, back.toString());
        assertEquals(10, back.getMaxResults());
        assertEquals(20, back.getOffset());
        // Converting the rebuilt criteria again must give identical JSON text, so the conversion
        // is stable.
        assertEquals(json, JsonCriteriaBuilder.toJson(back));

        // 7 fits an int and comes back as Integer; 3000000000 exceeds Integer.MAX_VALUE
        // (2147483647) and comes back as Long, which is what assertArrayEquals compares by equals.
        Criteria whole = JsonCriteriaBuilder.forJson(JsonCriteriaBuilder.toJson(CriteriaBuilder.newCriteria()
                .addCondition(new Between("id", 7, 3000000000L)).build())).build();
        assertArrayEquals(new Object[]{7, 3000000000L}, (Object[]) ((Condition) whole.getElements().get(0)).getValue());
    }

    @Test
    public void malformedCriteriaJsonIsRefused() {
        // In order: empty text, an array instead of an object, an unknown type, between with one
        // value, no attribute, two conditions with no link, a link naming an undefined Z, and an
        // unknown sort order.
        String[] malformed = {
                "",
                "[1, 2]",
                "{\"conditions\": [{\"attribute\": \"a\", \"type\": \"almost\", \"values\": [1]}]}",
                "{\"conditions\": [{\"attribute\": \"a\", \"type\": \"between\", \"values\": [1]}]}",
                "{\"conditions\": [{\"type\": \"equals\", \"values\": [1]}]}",
                "{\"conditions\": [{\"condition-name\": \"A\", \"attribute\": \"a\", \"type\": \"equals\", \"values\": [1]},"
                        + " {\"condition-name\": \"B\", \"attribute\": \"b\", \"type\": \"equals\", \"values\": [2]}]}",
                "{\"conditions\": [{\"condition-name\": \"A\", \"attribute\": \"a\", \"type\": \"equals\", \"values\": [1]}],"
                        + " \"condition-links\": [{\"link\": \"A and Z\"}]}",
                "{\"order-by\": [{\"attribute\": \"a\", \"order\": \"sideways\"}]}"
        };
        // forJson alone must throw; build() is never reached for these inputs.
        for (String json : malformed) {
            try {
                JsonCriteriaBuilder.forJson(json);
                fail("accepted: " + json);
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
    }

    @Test
    public void conditionLinksThatDoNotAlternateAreRefused() {
        // No link between two conditions, a link before any condition, and two links in a row.
        Criteria[] broken = {
                CriteriaBuilder.newCriteria().addCondition(new Equals("a", "1")).addCondition(new Equals("b", "2")).build(),
                CriteriaBuilder.newCriteria().and().addCondition(new Equals("a", "1")).build(),
                CriteriaBuilder.newCriteria().addCondition(new Equals("a", "1")).and().or().addCondition(new Equals("b", "2")).build()
        };
        for (Criteria criteria : broken) {
            try {
                // These criteria built without error, so the refusal must come from toJson itself.
                JsonCriteriaBuilder.toJson(criteria);
                fail("accepted: " + criteria);
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }

        // The two-links-in-a-row fault written directly in JSON, where or follows and; forJson
        // must refuse it as well.
        String json = "{\"conditions\": [{\"condition-name\": \"A\", \"attribute\": \"a\", \"type\": \"equals\", \"values\": [\"1\"]},"
                + " {\"condition-name\": \"B\", \"attribute\": \"b\", \"type\": \"equals\", \"values\": [\"2\"]}],"
                + " \"condition-links\": [{\"link\": \"A and or B\"}]}";
        try {
            JsonCriteriaBuilder.forJson(json);
            fail("accepted: " + json);
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }
}
