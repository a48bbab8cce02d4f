package com.fenranor.service.api.search;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@code CriteriaBuilder} is used to create {@link Criteria} instances,
 * which model the search queries that can be used to retrieve data.
 *
 * <p>
 * Conditions can be added by passing {@link Condition} instances to {@code addCondition}
 * and linked with {@code and} or {@code or}.
 * A builder which copies the content of an existing {@link Criteria} also exists.
 * </p>
 *
 * <p>
 * The query will look like this:
 *
 * <pre>
 * {@code <Condition> <AND/OR> <Condition> <AND/OR> ... <Condition> ORDER BY <Attribute> <SortType> LIMIT <MaxResultSize> OFFSET <Offset>}
 * </pre>
 *
 * or without any conditions and no limit set:
 *
 * <pre>
 * {@code ORDER BY <Attribute> <SortType> LIMIT 0 OFFSET 0}
 * </pre>
 *
 * </p>
 */
public class CriteriaBuilder {

    /**
     * Sort elements are kept apart from conditions and links. This lets build place every ordering
     * after all conditions, whatever order the calls came in.
     */
    private final List<CriteriaElement> conditionsAndLinks = new ArrayList<>();
    private final List<OrderByElement> orderByElements = new ArrayList<>();

    /**
     * Both stay 0 unless set or copied by fromCriteria.
     */
    private int limit;
    private int offset;

    /**
     * Instances are created only through newCriteria or fromCriteria.
     */
    private CriteriaBuilder() {
    }

    /**
     * Returns a {@link CriteriaBuilder} to create new {@link Criteria} instances.
     *
     * @return A builder for {@link Criteria} instances.
     */
    public static CriteriaBuilder newCriteria() {
        return new CriteriaBuilder();
    }

    /**
     * Returns a {@link CriteriaBuilder} that already contains all the conditions from an existing {@link Criteria} instance.
     *
     * <p>The newly created builder can then be used to modify the copy of the {@link Criteria} instance.</p>
     *
     * @param original The {@link Criteria} instance to create a copy from.
     * @return A builder for {@link Criteria} instances with already predefined content from the original {@link Criteria} instance.
     */
    public static CriteriaBuilder fromCriteria(final Criteria original) {
        final CriteriaBuilder builder = new CriteriaBuilder();

        // A null original yields the same empty builder as newCriteria.
        if (original == null)
            return builder;

        builder.limit = original.getMaxResults();
        builder.offset = original.getOffset();

        // Limit and offset have already been copied, so they survive even when the original has no
        // element list.
        if (original.getElements() == null)
            return builder;

        for (final CriteriaElement element : original.getElements()) {

            // Elements are re-sorted into the two lists so a rebuild again puts ordering last. The
            // element objects are added as they are and stay shared with the original.
            if (element instanceof OrderByElement) {
                builder.orderByElements.add((OrderByElement) element);
                continue;
            }

            builder.conditionsAndLinks.add(element);
        }

        return builder;
    }

    /**
     * Adds a condition to the final query.
     *
     * @param condition The conditions to add to the query.
     * @return The builder for further definition of the query.
     */
    public CriteriaBuilder addCondition(final Condition condition) {
        // Only null conditions are rejected. and() and or() append a link without looking at what
        // precedes it, so the caller keeps conditions and links alternating.
        if (condition == null)
            throw new IllegalArgumentException("Condition cannot be null");

        this.conditionsAndLinks.add(condition);
        return this;
    }

    /**
     * Adds an AND link to the current query.
     *
     * @return The builder for further definition of the query.
     */
    public CriteriaBuilder and() {
        this.conditionsAndLinks.add(LogicalOperator.AND);
        return this;
    }

    /**
     * Adds the passed in sort parameters to the search query.
     *
     * @param orderByElement Sort parameters to add to the search query.
     * @return The builder for further definition of the query.
     */
    public CriteriaBuilder sort(final OrderByElement orderByElement) {
        // The call order sets sort priority. CriteriaImpl.toString renders only the first entry.
        this.orderByElements.add(orderByElement);
        return this;
    }

    /**
     * Sets the maximum amount of results.
     *
     * @param limit The maximum amount of results to be returned from the search query.
     * @return The builder for further definition of the query.
     */
    public CriteriaBuilder limitResults(final int limit) {
        // The value is not range-checked. 0 is kept when it is never called.
        this.limit = limit;
        return this;
    }

    /**
     * Adds an OR link to the current query.
     *
     * @return The builder for further definition of the query.
     */
    public CriteriaBuilder or() {
        this.conditionsAndLinks.add(LogicalOperator.OR);
        return this;
    }

    /**
     * Sets the offset for the result set.
     *
     * @param offset The offset for the result set.
     * @return The builder for further definition of the query.
     */
    public CriteriaBuilder offset(final int offset) {
        this.offset = offset;
        return this;
    }

    /**
     * Returns the final query.
     *
     * @return The final query that can be used to retrieve data.
     */
    public Criteria build() {

        // Create new criteria implementation
        final List<CriteriaElement> criteriaElements = new ArrayList<>();
        // Each build copies into a fresh list, conditions first and then sort elements. Later
        // builder calls therefore leave earlier results unchanged.
        criteriaElements.addAll(conditionsAndLinks);
        criteriaElements.addAll(orderByElements);

        final CriteriaImpl criteria = new CriteriaImpl(criteriaElements);

        // Set limit and offset
        criteria.setMaxResults(limit);
        criteria.setOffset(offset);

        return criteria;
    }
}
