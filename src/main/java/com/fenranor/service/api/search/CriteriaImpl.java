/*
 * Holds the ordered element list that CriteriaBuilder produces, plus a result limit and offset,
 * and renders them as a readable query string. The constructor keeps the list reference it is
 * given, so addElement and addElements append to the caller's list; CriteriaBuilder.build passes a
 * freshly made list. toString walks the elements in order, writing conditions and logical
 * operators inline. It collects sort elements for a trailing ORDER BY, then appends LIMIT and
 * OFFSET.
 */
package com.fenranor.service.api.search;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * {@link Criteria} implementation
 */
class CriteriaImpl implements Criteria, Serializable {

    private static final String SPACE = " ";

    private final List<CriteriaElement> elements;

    private int maxResults;

    private int offset;


    CriteriaImpl(final List<CriteriaElement> elements) {
        this.elements = elements;
    }

    public void addElement(final CriteriaElement element) {

        elements.add(element);
    }

    public void addElements(Collection<? extends CriteriaElement> elements) {

        // A null collection is ignored rather than rejected.
        if (elements == null) {
            return;
        }

        this.elements.addAll(elements);
    }

    @Override
    public List<CriteriaElement> getElements() {

        return elements;
    }

    @Override
    public int getMaxResults() {

        return this.maxResults;
    }

    public void setMaxResults(int maxResults) {

        this.maxResults = maxResults;
    }

    @Override
    public int getOffset() {

        return offset;
    }

    public void setOffset(int offset) {

        this.offset = offset;
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        // A null or empty element list yields an empty string, even when a limit or offset has
        // been set.
        if (elements != null && !elements.isEmpty()) {
            List<OrderByElement> orderByElements = new ArrayList<>();
            for (CriteriaElement element : elements) {
                // For a condition on age with GREATER_THAN and value 18 this appends " age
                // GREATER_THAN 18"; each piece is preceded by a space, so the result starts with
                // one.
                if (element instanceof Condition) {
                    Condition ele = (Condition) element;
                    sb.append(SPACE).append(ele.getAttribute()).append(SPACE);
                    sb.append(ele.getConditionType()).append(SPACE);
                    sb.append(arrayToString(ele.getValue()));
                } else if (element instanceof LogicalOperator) {
                    LogicalOperator ele = (LogicalOperator) element;
                    sb.append(SPACE).append(ele);
                } else if (element instanceof OrderByElement) {
                    orderByElements.add((OrderByElement) element);
                }
            }
            // Only the first sort element is written; further ones are collected but left out of
            // the string.
            if (!orderByElements.isEmpty()) {
                sb.append(SPACE).append("ORDER BY").append(SPACE);
                sb.append(orderByElements.get(0).getAttribute()).append(SPACE);
                sb.append(orderByElements.get(0).getSortType());
            }
            // LIMIT and OFFSET are always appended and print 0 when unset, e.g. " LIMIT 0 OFFSET
            // 0".
            sb.append(SPACE).append("LIMIT").append(SPACE).append(maxResults).append(SPACE);
            sb.append("OFFSET").append(SPACE).append(offset);
            return sb.toString();
        }
        return "";
    }

    /**
     * Formats a condition value so arrays show their elements instead of the default array
     * identity string; null stays null, which StringBuilder appends as the text null.
     */
    private static String arrayToString(Object obj) {

        if (obj == null) {
            return null;
        }

        if (!obj.getClass().isArray()) {
            return obj.toString();
        }

        Class arrayItemClass = obj.getClass().getComponentType();
        // Any array with a reference component type can be cast to Object[], so one branch covers
        // them all, e.g. new String[]{"a", "b"} gives [a, b].
        if (!arrayItemClass.isPrimitive()) {
            return Arrays.toString((Object[]) obj);
        }

        // Each primitive component type needs its own cast because int[] and the like are not
        // Object[]; e.g. a BETWEEN value new int[]{1, 5} prints [1, 5].
        if (arrayItemClass == Integer.TYPE) {
            return Arrays.toString((int[]) obj);
        }

        if (arrayItemClass == Long.TYPE) {
            return Arrays.toString((long[]) obj);
        }

        if (arrayItemClass == Float.TYPE) {
            return Arrays.toString((float[]) obj);
        }

        if (arrayItemClass == Double.TYPE) {
            return Arrays.toString((double[]) obj);
        }

        if (arrayItemClass == Boolean.TYPE) {
            return Arrays.toString((boolean[]) obj);
        }

        if (arrayItemClass == Byte.TYPE) {
            return Arrays.toString((byte[]) obj);
        }

        if (arrayItemClass == Character.TYPE) {
            return Arrays.toString((char[]) obj);
        }

        if (arrayItemClass == Short.TYPE) {
            return Arrays.toString((short[]) obj);
        }

        // Fallback after the eight primitive component types checked above.
        return obj.toString();

    }
}
