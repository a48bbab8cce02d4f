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

import java.io.StringReader;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonStructure;
import javax.json.JsonValue;

/**
 * <p/>
 * <pre>
 {
 "max-results": 10,
 "results-offset": 0,
 "order-by": [
 {
 "attribute": "trans-id",
 "order": "desc"
 },
 {
 "attribute": "authorized",
 "order": "desc"
 }
 ],
 "conditions": [
 {
 "condition-name": "A",
 "attribute": "authorized",
 "type": "equals",
 "values": [true]
 },
 {
 "condition-name": "B",
 "attribute": "waybill.dest",
 "type": "equals",
 "values": ["KRK01.POLHR02"]
 },
 {
 "condition-name": "C",
 "attribute": "host-global-id",
 "type": "like",
 "values": ["_CF_"]
 },
 {
 "condition-name": "D",
 "attribute": "host-global-id",
 "type": "in",
 "values": ["PAY-13-ABC", "PAY-12-ABC"]
 }
 ],
 "condition-links": [
 {
 "link": "A and B or C and D"
 }
 ]
 }
 * </pre>
 *
 */
public class JsonCriteriaBuilder {

	private static final String PROPERTY_CONDITIONS = "conditions";
	private static final String PROPERTY_CONDITION_NAME = "condition-name";
	private static final String PROPERTY_CONDITION_ATTRIBUTE = "attribute";
	private static final String PROPERTY_CONDITION_VALUES = "values";
	private static final String PROPERTY_CONDITION_TYPE = "type";
	private static final String PROPERTY_CONDITION_LINKS = "condition-links";
	private static final String PROPERTY_LINK = "link";
	private static final String PROPERTY_RESULTS_OFFSET = "results-offset";
	private static final String PROPERTY_MAX_RESULTS = "max-results";
	private static final String PROPERTY_ORDER_BY = "order-by";
	private static final String PROPERTY_ORDER_BY_ATTRIBUTE = "attribute";
	private static final String PROPERTY_ORDER_BY_ORDER = "order";
	/**
	 * Holds per-parse state, so one instance should not run several fromJson calls at the same
	 * time.
	 */
	private final Map<String, Condition> namedConditions = new HashMap<>();

	/**
	 * Creates a new JsonCriteriaBuilder
	 *
	 * @return
	 */
	public static JsonCriteriaBuilder forNewCriteria() {
		return new JsonCriteriaBuilder();
	}

	/**
	 * Creates a {@link CriteriaBuilder} by parsing the passed in Json. The {@link CriteriaBuilder} returned is equivalent
	 * to the {@link com.fenranor.service.api.search.CriteriaBuilder}
	 * that was used to construct the Json string via {@link com.fenranor.service.api.search.JsonCriteriaBuilder#toJson(Criteria)}
	 *
	 * @param json The Json structure of a Criteria. This is expected to be structured as a Criteria's Json strucutre. If it doesn't
	 * then this method throws {@link IllegalArgumentException}
	 * @return Returns a CriteriaBuilder equivalent to the one that was used to generate the Json.
	 */
	public static CriteriaBuilder forJson(String json) {
		// Each call gets a fresh builder, so condition names from earlier parses never leak in.
		JsonCriteriaBuilder builder = JsonCriteriaBuilder.forNewCriteria();
		Criteria criteria = builder.fromJson(json);
		return CriteriaBuilder.fromCriteria(criteria);
	}

	/**
	 * Converts a Criteria to its equivalent Json representation.
	 *
	 * @param criteria
	 * @return
	 */
	public static String toJson(Criteria criteria) {
		// Null elements are rejected further down; a null or empty element list still yields valid
		// Json with empty arrays.
		if (criteria == null) {
			throw new IllegalArgumentException("Criteria cannot be null");
		}
		JsonObjectBuilder criteriaJsonBuilder = Json.createObjectBuilder();
		criteriaJsonBuilder.add(PROPERTY_MAX_RESULTS, criteria.getMaxResults()).add(PROPERTY_RESULTS_OFFSET, criteria.getOffset());
		JsonArrayBuilder orderByJsonElements = Json.createArrayBuilder();
		JsonArrayBuilder conditions = Json.createArrayBuilder();

		// The condition links are built as a single string by walking through the CriteriaElements
		JsonArrayBuilder conditionLinks = Json.createArrayBuilder();
		// The empty "condition-links" array written here is what fromJson treats as "no links" and
		// ignores.
		if (criteria.getElements() == null || criteria.getElements().isEmpty()) {
			// No search conditions, just return the Json version
			criteriaJsonBuilder.add(PROPERTY_ORDER_BY, orderByJsonElements.build()).add(PROPERTY_CONDITIONS, conditions.build());
			criteriaJsonBuilder.add(PROPERTY_CONDITION_LINKS, conditionLinks.build());
			return criteriaJsonBuilder.build().toString();
		}

		// Conditions for the main criteria will be represented as elements iternally of form condition-<n>, where n is
		// a number starting from 1 and describing the order in which the Condition was found in the criteria
		int conditionCount = 0;
		ConditionsLinkChain conditionsLinkChain = new ConditionsLinkChain();
		// Order-by elements may sit anywhere in the list; they go to their own array and never
		// touch the link chain.
		for (CriteriaElement criteriaElement : criteria.getElements()) {
			if (criteriaElement == null) {
				throw new IllegalArgumentException("Criteria has a null criteria element");
			}
			if (criteriaElement instanceof Condition) {
				conditionCount++;
				Condition condition = (Condition) criteriaElement;
				// Generated names contain no whitespace, which matters because fromJson splits the
				// link string on whitespace.
				String conditionName = "condition-" + conditionCount;
				// Verify that the Condition is allowed at the current position in the criteria
				conditionsLinkChain.addCondition(conditionName, condition);
				JsonObjectBuilder conditionJson = Json.createObjectBuilder().add(PROPERTY_CONDITION_NAME, conditionName);
				conditionJson.add(PROPERTY_CONDITION_ATTRIBUTE, condition.getAttribute()).add(PROPERTY_CONDITION_TYPE, toJson(condition.getConditionType()));
				// Array and Iterable values come back as a JsonArray; everything else comes back
				// as a single JsonValue.
				JsonValue conditionValue = conditionValueToJson(condition.getValue());
				// "values" is represented as a JsonArray always, so convert the conditionValue to a JsonArray only if
				// it isn't a array already.
				conditionJson.add(PROPERTY_CONDITION_VALUES, conditionValue instanceof JsonArray ? conditionValue : Json.createArrayBuilder().add(conditionValue).build());
				conditions.add(conditionJson);

			} else if (criteriaElement instanceof LogicalOperator) {
				LogicalOperator logicalOperator = (LogicalOperator) criteriaElement;
				conditionsLinkChain.addLogicOperator(logicalOperator);

			} else if (criteriaElement instanceof OrderByElement) {
				OrderByElement orderByElement = (OrderByElement) criteriaElement;
				JsonObjectBuilder orderbyJson = Json.createObjectBuilder();
				orderbyJson.add(PROPERTY_ORDER_BY_ATTRIBUTE, orderByElement.getAttribute());
				// Any sort type other than DESC is written as "asc".
				orderbyJson.add(PROPERTY_ORDER_BY_ORDER, orderByElement.getSortType() == SortType.DESC ? "desc" : "asc");
				orderByJsonElements.add(orderbyJson);
			}
		}

		criteriaJsonBuilder.add(PROPERTY_ORDER_BY, orderByJsonElements.build()).add(PROPERTY_CONDITIONS, conditions.build());
		// The chain text is padded with spaces, e.g. " condition-1  AND  condition-2 ". fromJson
		// trims it and splits on runs of whitespace, so the padding is harmless.
		criteriaJsonBuilder.add(PROPERTY_CONDITION_LINKS, conditionLinks.add(Json.createObjectBuilder().add(PROPERTY_LINK, conditionsLinkChain.toString())));

		return criteriaJsonBuilder.build().toString();
	}

	/**
	 * Parses a Criteria Json String into the corresponding Criteria object
	 * @param json The json representation of the Criteria
	 * @return The parsed Criteria object
	 */
	public Criteria fromJson(String json) {
		// Json that cannot be parsed makes the reader throw before any of the shape checks below
		// run.
		if (json == null) {
			throw new IllegalArgumentException("JSON string cannot be null while creating a Criteria");
		}
		if (json.trim().isEmpty()) {
			throw new IllegalArgumentException("JSON string cannot be empty while creating a Criteria");
		}
		JsonReader jsonReader = Json.createReader(new StringReader(json));
		JsonStructure jsonStructure = jsonReader.read();

		// The top level JSON should be an object
		if (!(jsonStructure instanceof JsonObject)) {
			throw new IllegalArgumentException("JSON string " + json + " doesn't conform to the expected Criteria JSON structure");
		}
		JsonObject jsonObject = (JsonObject) jsonStructure;
		// Condition names are only known within one parse
		namedConditions.clear();
		// Create a CriteriaBuilder
		CriteriaBuilder builder = CriteriaBuilder.newCriteria();

		// Check if there is a value for max-results
		// -1 is used when no max-results value is present
		int maxResults = jsonObject.getInt(PROPERTY_MAX_RESULTS, -1);

		// Check if there is a value for results-offset
		// -1 is used when no offset is present
		int offset = jsonObject.getInt(PROPERTY_RESULTS_OFFSET, -1);
		builder.limitResults(maxResults).offset(offset);
		
		// Order-by elements are kept here as well, because a criteria built from a link does not
		// come from the builder and needs them added again.
		List<OrderByElement> orderByElements = new ArrayList<>();
		if (jsonObject.containsKey(PROPERTY_ORDER_BY)) {
			// Process the order-by elements
			JsonArray orderByJsonArray = jsonObject.getJsonArray(PROPERTY_ORDER_BY);
			for (int i = 0; i < orderByJsonArray.size(); i++) {
				JsonObject orderByJson = orderByJsonArray.getJsonObject(i);
				if (!orderByJson.containsKey(PROPERTY_ORDER_BY_ATTRIBUTE)) {
					throw new IllegalArgumentException("Criteria is missing '" + PROPERTY_ORDER_BY_ATTRIBUTE + "' in order by element");
				}
				String orderByAttribute = orderByJson.getString(PROPERTY_ORDER_BY_ATTRIBUTE);
				if (orderByAttribute == null || orderByAttribute.trim().isEmpty()) {
					throw new IllegalArgumentException("Order by element in criteria is having a null or empty value for '" + PROPERTY_ORDER_BY_ATTRIBUTE + "'");
				}
				SortType sortType;
				// Order defaults to ascending if not specified
				if (!orderByJson.containsKey(PROPERTY_ORDER_BY_ORDER)) {
					sortType = SortType.ASC;
				} else {
					String orderBy = orderByJson.getString(PROPERTY_ORDER_BY_ORDER);
					if (orderBy == null || orderBy.trim().isEmpty()) {
						sortType = SortType.ASC;
					} else {
						// Matching ignores case and surrounding spaces, so " DESC " is accepted.
						switch (orderBy.trim().toLowerCase(Locale.ENGLISH)) {
							case "asc": {
								sortType = SortType.ASC;
								break;
							}
							case "desc": {
								sortType = SortType.DESC;
								break;
							}
							default:
								throw new IllegalArgumentException("Unknown order by value '" + orderBy + "' for attribute '" + orderByAttribute + "'");
						}
					}

				}
				// The attribute is stored trimmed, so " id " and "id" sort on the same attribute.
				OrderByElement orderByElement = new OrderByElement(orderByAttribute.trim(), sortType);
				orderByElements.add(orderByElement);
				builder.sort(orderByElement);
			}
		}
		// Read the conditions from "conditions"
		// Create the Conditions
		if (!jsonObject.containsKey(PROPERTY_CONDITIONS)) {
			// Return just the Criteria builder as for anything other than conditions the builder is already specified above.
			return builder.build();
		}

		JsonArray conditionsJson = jsonObject.getJsonArray(PROPERTY_CONDITIONS);
		List<Condition> conditions = new ArrayList<>();
		for (int i=0; i<conditionsJson.size(); i++) {
			JsonObject conditionJson = conditionsJson.getJsonObject(i);
			// This is null only for a null entry, which is skipped instead of rejected.
			Condition condition = processCondition(conditionJson);
			if (condition != null) {
				conditions.add(condition);
				builder.addCondition(condition);
			}
		}

		// Check the conditions between the conditions aka condition-links
		if (!jsonObject.containsKey(PROPERTY_CONDITION_LINKS)) {
			// This is sort of valid.
			// If there is just one condition (atleast for now), then there is no point in having a "link".
			// Multiple conditions always need to be linked via a link
			if (conditions.size() > 1) {
				// Zero or one condition without links is accepted; the builder result is returned.
				throw new IllegalArgumentException(conditions.size() + " conditions in the Criteria but no condition links between them");
			} else {
				// No need of links conditions anyway, just one condition, so we can return
				return builder.build();
			}
		}
		// Get the condition-links
		JsonArray conditionLinksJson = jsonObject.getJsonArray(PROPERTY_CONDITION_LINKS);
		// An empty link array falls back to the builder, which already holds every condition in
		// array order.
		if (conditionLinksJson.isEmpty()) {
			// An empty list of links is ignored
			return builder.build();
		}
		// Only the first link object is ever read, so more than one is rejected instead of being
		// silently dropped.
		if (conditionLinksJson.size() > 1) {
			throw new IllegalArgumentException("No more than 1 links in " + PROPERTY_CONDITION_LINKS + " is supported currently");
		}
		JsonObject conditionLinkJson = conditionLinksJson.getJsonObject(0);
		// This is null when the "link" key is missing or blank; the builder result is used then.
		List<CriteriaElement> criteriaElements = processConditionLink(conditionLinkJson);
		if (criteriaElements == null) {
			return builder.build();
		}

		// Now we create a Criteria using the processed elements
		CriteriaImpl criteria = new CriteriaImpl(criteriaElements);
		criteria.addElements(orderByElements);
		criteria.setOffset(offset);
		criteria.setMaxResults(maxResults);
		return criteria;


	}

	/**
	 * Validates one condition object and converts it. The checks run in this order: attribute,
	 * type, values, then value count per type. The name is registered only after the Condition is
	 * built, so a condition that fails does not reserve its name. An unnamed condition is kept,
	 * but no link can refer to it.
	 */
	private Condition processCondition(JsonObject conditionJson) {
		if (conditionJson == null) {
			return null;
		}
		// Name can be empty or null for any Condition here, but if present shouldn't be a duplicate
		String conditionName = null;
		if (conditionJson.containsKey(PROPERTY_CONDITION_NAME)) {
			conditionName = conditionJson.getString(PROPERTY_CONDITION_NAME);
		}

		// Ensure that the Condition has "attribute" on which the condition is being applied
		if (!conditionJson.containsKey(PROPERTY_CONDITION_ATTRIBUTE)) {
			throw new IllegalArgumentException("Condition is missing '" + PROPERTY_CONDITION_ATTRIBUTE + "'");
		}
		String conditionAttribute = conditionJson.getString(PROPERTY_CONDITION_ATTRIBUTE);
		if (conditionAttribute == null || conditionAttribute.trim().isEmpty()) {
			throw new IllegalArgumentException((conditionName != null) ? "Condition named '" + conditionName +
					"' is missing '" + PROPERTY_CONDITION_ATTRIBUTE + "'" : "Condition is missing '" + PROPERTY_CONDITION_ATTRIBUTE + "'");
		}

		// Get the condition type
		if(!conditionJson.containsKey(PROPERTY_CONDITION_TYPE)) {
			throw new IllegalArgumentException("Condition is missing '" + PROPERTY_CONDITION_TYPE + "' attribute");
		}
		String conditionType = conditionJson.getString(PROPERTY_CONDITION_TYPE);
		if (conditionType == null || conditionType.trim().isEmpty()) {
			throw new IllegalArgumentException((conditionName != null) ? "Condition named " + conditionName
					+ " is missing '" + PROPERTY_CONDITION_TYPE + "'" : "Condition is missing type");
		}
		// Get the value(s)
		if (!conditionJson.containsKey(PROPERTY_CONDITION_VALUES)) {
			throw new IllegalArgumentException("Condition is missing '" + PROPERTY_CONDITION_VALUES + "' attribute");
		}
		JsonArray conditionValuesJson = conditionJson.getJsonArray(PROPERTY_CONDITION_VALUES);
		// One slot per Json value. Nested arrays and objects hit the default case and are
		// rejected.
		Object[] conditionValues = new Object[conditionValuesJson.size()];
		for (int i=0; i<conditionValuesJson.size(); i++){

			JsonValue.ValueType valueType = conditionValuesJson.get(i).getValueType();
			switch(valueType) {
				case STRING: {
					conditionValues[i] = ((JsonString)conditionValuesJson.get(i)).getString();
					break;
				}
				case NUMBER: {
					// Whole numbers come back as Integer, or as Long when too large for an int
					JsonNumber number = (JsonNumber)conditionValuesJson.get(i);
					// A bit length below 64 means the value fits in a long. For example, 5 becomes
					// Integer 5, and 3000000000 (32 bits) becomes a Long. A value of 2^63 (64
					// bits), or one with a fraction such as 2.5, becomes a Double.
					if (number.isIntegral() && number.bigIntegerValue().bitLength() < 64) {
						long longValue = number.longValue();
						// The cast round trip keeps values that fit in an int as Integer. For
						// example, 3000000000 changes when cast to int, so it stays a Long.
						conditionValues[i] = longValue == (int) longValue ? (Object) (int) longValue : (Object) longValue;
					} else {
						conditionValues[i] = number.doubleValue();
					}
					break;
				}
				case FALSE: {
					conditionValues[i] = Boolean.FALSE;
					break;
				}
				case TRUE: {
					conditionValues[i] = Boolean.TRUE;
					break;
				}
				case NULL: {
					conditionValues[i] = null;
					break;
				}
				default:
					throw new IllegalArgumentException("Condition values doesn't support value of type " + valueType + " in condition " + conditionName);
			}

		}
		Condition condition;
		// Create the Condition corresponding to the type
		switch(conditionType.trim().toLowerCase(Locale.ENGLISH)) {
			case "equals": {
				if (conditionValues.length != 1) {
					throw new IllegalArgumentException("Condition " + conditionName
							+ " has " + conditionValues.length + " condition values " + Arrays.toString(conditionValues) + " which is not supported by '" + conditionType + "' condition type");
				}
				condition = new Equals(conditionAttribute.trim(), conditionValues[0]);
				break;
			}
			case "like": {
				if (conditionValues.length != 1) {
					throw new IllegalArgumentException("Condition " + conditionName
							+ " has " + conditionValues.length + " condition values " + Arrays.toString(conditionValues) + " which is not supported by '" + conditionType + "' condition type");
				}
				condition = new Like(conditionAttribute.trim(), conditionValues[0]);
				break;
			}
			case "between": {
				// Exactly two values are required, passed to Between in array order.
				if (conditionValues.length != 2) {
					throw new IllegalArgumentException("Condition " + conditionName + " has "
							+ conditionValues.length + " values " + Arrays.toString(conditionValues) + ". Only 2 values "
							+ "are supported by '" + conditionType + "' condition type");
				}
				condition = new Between(conditionAttribute.trim(), conditionValues[0], conditionValues[1]);
				break;
			}
			case "greater-than": {
				if (conditionValues.length != 1) {
					throw new IllegalArgumentException("Condition " + conditionName
							+ " has " + conditionValues.length + " condition values " + Arrays.toString(conditionValues) + " which is not supported by '" + conditionType + "' condition type");
				}
				condition = new GreaterThan(conditionAttribute.trim(), conditionValues[0]);
				break;
			}
			case "greater-or-equal": {
				if (conditionValues.length != 1) {
					throw new IllegalArgumentException("Condition " + conditionName
							+ " has " + conditionValues.length + " condition values " + Arrays.toString(conditionValues) + " which is not supported by '" + conditionType + "' condition type");
				}
				condition = new GreaterOrEqual(conditionAttribute.trim(), conditionValues[0]);
				break;
			}
			case "lesser-than": {
				if (conditionValues.length != 1) {
					throw new IllegalArgumentException("Condition " + conditionName
							+ " has " + conditionValues.length + " condition values " + Arrays.toString(conditionValues) + " which is not supported by '" + conditionType + "' condition type");
				}
				condition = new LessThan(conditionAttribute.trim(), conditionValues[0]);
				break;
			}
			case "lesser-or-equal": {
				if (conditionValues.length != 1) {
					throw new IllegalArgumentException("Condition " + conditionName
							+ " has " + conditionValues.length + " condition values " + Arrays.toString(conditionValues) + " which is not supported by '" + conditionType + "' condition type");
				}
				condition = new LessOrEqual(conditionAttribute.trim(), conditionValues[0]);
				break;
			}
			case "in": {
				// "in" and "not-in" take the whole array, of any length, including empty.
				condition = new IN(conditionAttribute.trim(), conditionValues);
				break;
			}
			case "not-in": {
				condition = new NotIN(conditionAttribute.trim(), conditionValues);
				break;
			}
			case "not-equal": {
				if (conditionValues.length != 1) {
					throw new IllegalArgumentException("Condition " + conditionName
							+ " has " + conditionValues.length + " condition values " + Arrays.toString(conditionValues) + " which is not supported by '" + conditionType + "' condition type");
				}
				condition = new NotEqual(conditionAttribute.trim(), conditionValues[0]);
				break;
			}
			case "starts-with": {
				if (conditionValues.length != 1) {
					throw new IllegalArgumentException("Condition " + conditionName
							+ " has " + conditionValues.length + " condition values " + Arrays.toString(conditionValues) + " which is not supported by '" + conditionType + "' condition type");
				}
				condition = new StartsWith(conditionAttribute.trim(), conditionValues[0]);
				break;
			}
			case "ends-with": {
				if (conditionValues.length != 1) {
					throw new IllegalArgumentException("Condition " + conditionName
							+ " has " + conditionValues.length + " condition values " + Arrays.toString(conditionValues) + " which is not supported by '" + conditionType + "' condition type");
				}
				condition = new EndsWith(conditionAttribute.trim(), conditionValues[0]);
				break;
			}
			default: {
				throw new IllegalArgumentException("Unknown condition type " + conditionType + " in condition " + (conditionName != null ? " named " + conditionName : ""));
			}
		}
		// Name uniqueness is checked only against conditions parsed earlier in the same fromJson
		// call.
		if (conditionName != null) {
			// if there was a name then keep track of it and ensure it isn't duplicate
			if (namedConditions.containsKey(conditionName)) {
				throw new IllegalArgumentException("More than one condition have the name '" + conditionName + "'");
			}
			namedConditions.put(conditionName, condition);
		}
		return condition;
	}

	/**
	 * Turns "A and B or C" into [A, AND, B, OR, C]. Tokens at even positions are condition names
	 * and tokens at odd positions are operators. Name lookup is case-sensitive, but operators are
	 * not. A name that contains whitespace can never be referenced.
	 */
	private List<CriteriaElement> processConditionLink(JsonObject conditionLink) {
		if (conditionLink == null || !conditionLink.containsKey(PROPERTY_LINK)) {
			return null;
		}
		String link = conditionLink.getString(PROPERTY_LINK);
		if (link == null || link.trim().isEmpty()) {
			return null;
		}
		List<CriteriaElement> criteriaElements = new ArrayList<>();
		// We expect a string like A and B or C and D
		String[] parts = link.trim().split("\\s+");
		for (int i=0; i<parts.length; i++) {
			// Even numbered elements represents condition name whereas odd numbered elements represent
			// operators
			if (i %2 == 0) {
				// The string part is supposed to represent a condition name
				String conditionName = parts[i];
				// Only names registered by processCondition during this parse resolve here.
				Condition condition = namedConditions.get(conditionName);
				if (condition == null) {
					throw new IllegalArgumentException("Unknown condition name '" + conditionName + "' used in condition link '" + link + "'");
				} else {
					criteriaElements.add(condition);
				}
			} else {
				// The element should be an operator
				String operator = parts[i].trim();
				switch (operator.toLowerCase(Locale.ENGLISH)) {
					case "and": {
						criteriaElements.add(LogicalOperator.AND);
						break;
					}
					case "or": {
						criteriaElements.add(LogicalOperator.OR);
						break;
					}
					default: {
						throw new IllegalArgumentException("Unknown operator '" + operator + "' in condition link '" + link + "'");
					}
				}

			}

		}
		return criteriaElements;
	}

	/**
	 * Every string returned here must match a case in processCondition, or the written Json cannot
	 * be read back. A null type gives null.
	 */
	private static String toJson(ConditionType conditionType) {
		if (conditionType == null) {
			return null;
		}
		switch (conditionType) {
			case EQUAL: {
				return "equals";
			}
			case NOT_EQUAL: {
				return "not-equal";
			}
			case GREATER_OR_EQUAL: {
				return "greater-or-equal";
			}
			case GREATER_THAN: {
				return "greater-than";
			}
			case LESS_OR_EQUAL: {
				return "lesser-or-equal";
			}
			case LESS_THAN: {
				return "lesser-than";
			}
			case IN: {
				return "in";
			}
			case NOT_IN: {
				return "not-in";
			}
			case LIKE: {
				return "like";
			}
			case BETWEEN: {
				return "between";
			}
			case STARTS_WITH: {
				return "starts-with";
			}
			case ENDS_WITH: {
				return "ends-with";
			}
			default: {
				throw new IllegalArgumentException("Unrecognized condition type " + conditionType);
			}
		}
	}

	/**
	 * Recurses into arrays (primitive arrays too, through reflection) and into Iterables. Byte,
	 * BigDecimal and other types not listed below end in the exception.
	 */
	private static JsonValue conditionValueToJson(Object conditionValue) {
		if (conditionValue == null) {
			return JsonValue.NULL;
		}
		if (conditionValue.getClass().isArray()) {
			JsonArrayBuilder array = Json.createArrayBuilder();
			for (int i=0; i< Array.getLength(conditionValue); i++) {
				array.add(conditionValueToJson(Array.get(conditionValue, i)));
			}
			return array.build();
		} else if (conditionValue instanceof Iterable) {
			JsonArrayBuilder array = Json.createArrayBuilder();
			for (Object val : (Iterable) conditionValue) {
				array.add(conditionValueToJson(val));
			}
			return array.build();
		} else {
			// Handle number values
			Class valueType = conditionValue.getClass();
			if (valueType == int.class || valueType == Integer.class) {
				return new JsonNumberImpl((int)conditionValue);
			} else if ( valueType == long.class || valueType == Long.class) {
				return new JsonNumberImpl((long)conditionValue);
			} else if ( valueType == float.class || valueType == Float.class) {
				// A Float is written as a number, but fromJson reads it back as a Double.
				return new JsonNumberImpl((float)conditionValue);
			} else if (valueType == double.class || valueType == Double.class) {
				return new JsonNumberImpl((double)conditionValue);
			} else if (valueType == short.class || valueType == Short.class) {
				return new JsonNumberImpl((short)conditionValue);
			}
			// Handle boolean values
			else if (valueType == boolean.class || valueType == Boolean.class) {
				return (boolean)conditionValue ? JsonValue.TRUE : JsonValue.FALSE;
			}
			// Handle string value
			else if (valueType == char.class || valueType == Character.class || valueType == String.class) {
				// A Character is written as a Json string, so it reads back as a String.
				return new JsonString() {
					@Override
					public String getString() {
						return conditionValue.toString();
					}

					@Override
					public CharSequence getChars() {
						return conditionValue.toString();
					}

					@Override
					public ValueType getValueType() {
						return ValueType.STRING;
					}
				};
			} else {
				throw new IllegalArgumentException("Unknown condition value type " + conditionValue.getClass());
			}

		}
	}

	// Minimal JsonNumber backed by a plain Number
	private static class JsonNumberImpl implements JsonNumber {
		private final Number  number;

		JsonNumberImpl(Number number) {
			this.number = number;
		}

		@Override
		public boolean isIntegral() {
			// Float and Double are never integral here, even for a whole value such as 2.0.
			return number instanceof Integer || number instanceof Long || number instanceof Short;
		}

		@Override
		public int intValue() {
			return number.intValue();
		}

		@Override
		public int intValueExact() {
			return number.intValue();
		}

		@Override
		public long longValue() {
			return number.longValue();
		}

		@Override
		public long longValueExact() {
			return number.longValue();
		}

		@Override
		public BigInteger bigIntegerValue() {
			return null;
		}

		@Override
		public BigInteger bigIntegerValueExact() {
			return null;
		}

		@Override
		public double doubleValue() {
			return number.doubleValue();
		}

		@Override
		public BigDecimal bigDecimalValue() {
			return null;
		}

		@Override
		public ValueType getValueType() {
			return ValueType.NUMBER;
		}

		@Override
		public String toString() {
			// Uses the wrapped Number's own text, e.g. Long 7 gives "7" and Double 2.5 gives
			// "2.5".
			return number.toString();
		}
	}

	/**
	 * Builds the link string and enforces strict alternation: a condition first, then operator and
	 * condition in turn.
	 */
	private static class ConditionsLinkChain {
		private final StringBuilder stringBuilder = new StringBuilder();
		private CriteriaElement previous;

		 void addCondition(String conditionName, Condition condition) {
			if (conditionName == null || conditionName.trim().isEmpty()) {
				throw new IllegalArgumentException("Condition name cannot be null or empty string");
			}
			if (condition == null) {
				throw new IllegalArgumentException("Condition cannot be null");
			}
			// Whatever was added last decides what may come next.
			Set<Class<? extends CriteriaElement>> nextAllowedElementTypes = getNextAllowedElementTypes();
			if (nextAllowedElementTypes.isEmpty() || !nextAllowedElementTypes.contains(Condition.class)) {
				throw new IllegalArgumentException("Condition " + conditionName + " is not allowed at this position in the condition links chain");
			}
			previous = condition;
			// Names are padded on both sides, which leaves double spaces between tokens.
			stringBuilder.append(" ").append(conditionName).append(" ");
		}

		 void addLogicOperator(LogicalOperator logicalOperator) {
			if (logicalOperator == null) {
				throw new IllegalArgumentException("Logical operator cannot be null");
			}
			Set<Class<? extends CriteriaElement>> nextAllowedElementTypes = getNextAllowedElementTypes();
			if (nextAllowedElementTypes.isEmpty() || !nextAllowedElementTypes.contains(LogicalOperator.class)) {
				throw new IllegalArgumentException("Logical operator " + logicalOperator + " not allowed at this position in the condition links chain");
			}
			previous = logicalOperator;
			stringBuilder.append(" ").append(logicalOperator).append(" ");
		}

		/**
		 * Before anything is added, only a condition is allowed.
		 */
		Set<Class<? extends CriteriaElement>> getNextAllowedElementTypes() {
			if (previous == null) {
				return Collections.singleton(Condition.class);
			}
			if (previous instanceof Condition) {
				return Collections.singleton(LogicalOperator.class);
			} else if (previous instanceof LogicalOperator) {
				return Collections.singleton(Condition.class);
			}
			return Collections.emptySet();
		}

		@Override
		public String toString() {
			return stringBuilder.toString();
		}
	}

}
