package com.fenranor.service.api.search;

/**
 * Represents either side of the {@link ConditionGroup} which can be both - either next {@link ConditionGroup}
 * or the usual {@link Condition}
 */
public interface Evaluable {
}
