package com.fenranor.service.api.search;

import java.io.Serializable;

/**
 * Represents an order-by element which can be associated with a {@link Criteria}
 * to specify order by of result
 *
 *
 */
public class OrderByElement implements com.fenranor.service.api.search.CriteriaElement, Serializable {

	/**
	 * Both fields are final, so an element cannot change after construction.
	 */
	private final String attribute;
	private final SortType sortType;

	/**
	 * Constructs an {@link com.fenranor.service.api.search.OrderByElement}
	 * with a default {@link com.fenranor.service.api.search.SortType} of {@link com.fenranor.service.api.search.SortType#ASC}
	 * @param attribute The attribute on which the ordering has to be done
	 */
	public OrderByElement(String attribute) {
		// Delegates so ascending order is the single default for callers omitting a sort type.
		this(attribute, SortType.ASC);
	}

	/**
	 * Constructs an {@link com.fenranor.service.api.search.OrderByElement}
	 * using the passed in <code>attribute</code> and <code>sortType</code>
	 * @param attribute The attribute on which the ordering has be done
	 * @param sortType The order in which the results should be ordered based on the <code>attribute</code>
	 */
	public OrderByElement(String attribute, SortType sortType) {
		// No argument is checked: a null attribute or sort type is kept and later returned
		// unchanged.
		this.attribute = attribute;
		this.sortType = sortType;
	}

	/**
	 * Returns the name of the attribute on which the ordering should be done
	 * @return
	 */
	public String getAttribute() {
		return attribute;
	}

	/**
	 * Returns the ordering in which the result should be ordered according to the value
	 * associated with the attribute {@link #getAttribute()}.
	 *
	 * @return
	 */
	public SortType getSortType() {
		return sortType;
	}
}
