package com.fenranor.service.api.search;

/**
 * Simple search condition expression in format: &lt;attribute&gt; &lt;operator&gt; &lt;value&gt;
 */
public interface Condition extends CriteriaElement, Evaluable {

    /**
     * Gets the name of the attribute
     *
     * @return attribute name
     */
    String getAttribute();

    /**
     * Gets the value of the attribute. In case of {@link ConditionType#BETWEEN} the array with size of 2
     * is expected which represents lower and upper boundary of the search between values
     *
     * @return attribute value
     */
    Object getValue();

    /**
     * The operator placed between attribute and value. For BETWEEN, getValue is expected to be a
     * two-element array.
     */
    ConditionType getConditionType();
}
