package com.fenranor.lookups;

import com.fenranor.service.config.messaging.TopicIdentifier;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Setters return this for chaining. Tags and accessible projects both start as empty sets.
 */
public class ClusterInfo {
	
	private String id;
	private String name;
	private String namespace;
	private String version;
	private ClusterState state;
	private TopicIdentifier notificationTopic;
	private TopicIdentifier requestTopic;
	private Set<String> tags;
	
	/** Projects that can access this cluster */
	private Set<String> accessibleProjects = new HashSet<>();

	public ClusterInfo() {
		this.tags = new HashSet<>();
	}

	public String getId() {
		return id;
	}

	public ClusterInfo setId(String id) {
		this.id = id;
		return this;
	}

	public String getName() {
		return name;
	}

	public ClusterInfo setName(String name) {
		this.name = name;
		return this;
	}

	public String getNamespace() {
		return namespace;
	}

	public ClusterInfo setNamespace(String namespace) {
		this.namespace = namespace;
		return this;
	}

	public String getVersion() {
		return version;
	}

	public ClusterInfo setVersion(String version) {
		this.version = version;
		return this;
	}

	public ClusterState getState() {
		return state;
	}

	public ClusterInfo setState(ClusterState state) {
		this.state = state;
		return this;
	}

	public TopicIdentifier getNotificationTopic() {
		return notificationTopic;
	}

	public ClusterInfo setNotificationTopic(TopicIdentifier notificationTopic) {
		this.notificationTopic = notificationTopic;
		return this;
	}

	public boolean containsTag(Object o) {
		return tags.contains(o);
	}

	public ClusterInfo addTag(String tag) {
		tags.add(tag);
		return this;
	}

	/**
	 * Stores the caller's set itself, so later changes to it show here. Passing null makes
	 * containsTag, addTag and removeTag throw NullPointerException.
	 */
	public ClusterInfo setTags(HashSet<String> tags) {
		this.tags = tags;
		return this;
	}

	public void removeTag(String tag) {
		tags.remove(tag);
	}

	public TopicIdentifier getRequestTopic() {
		return requestTopic;
	}
	
	public ClusterInfo setRequestTopic(TopicIdentifier requestTopic) {
		this.requestTopic = requestTopic;
		return this;
	}
	
	/**
	 * Retrieves an unmodifiable view of the accessible projects set.
	 *
	 * @return an unmodifiable {@code Set} containing the projects accessible by this entity.
	 */
	public Set<String> getAccessibleProjects() {
		// The view is live and reflects later adds and removes, but callers cannot modify the set
		// through it.
		return Collections.unmodifiableSet(accessibleProjects);
	}
	
	/**
	 * Adds a collection of projects that are considered accessible.
	 * <p>
	 * This method updates the internal set used for retaining a list of accessible projects by adding all non-null
	 * elements from the provided collection. Null projects and null collections are ignored.
	 *
	 * @param projects the collection of projects to be added. Null values and null collections are not added.
	 */
	public void addAccessibleProjects(Set<String> projects) {
		// Projects are only ever added here, never cleared, and duplicates collapse in the set.
		if (projects == null) return;
		for (String project : projects) {
			if (project == null) continue;
			accessibleProjects.add(project);
		}
	}
	
	/**
	 * Removes the specified project from the set of accessible projects.
	 *
	 * @param project the name of the project to be removed.
	 * @return true if the project was successfully removed, false if the project was not present or if it is null.
	 */
	public boolean removeAccessibleProject(String project) {
		if (project == null) return false;
		return accessibleProjects.remove(project);
	}

}
