/*
 * Lets Gson read and write LookupItem values polymorphically by registering a
 * RuntimeTypeAdapterFactory for four cluster item subtypes on a caller's builder.
 */
package com.fenranor.service.utils;

import com.fenranor.lookups.payload.items.ClusterAssignmentItem;
import com.fenranor.lookups.payload.items.ClusterLifecycleItem;
import com.fenranor.lookups.payload.items.ClusterStateChangeItem;
import com.fenranor.lookups.payload.items.ClusterTaggedItem;
import com.fenranor.lookups.payload.items.LookupItem;
import com.google.gson.GsonBuilder;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;

public class GSONTypeAdapterRegistrar {

	public static void registerTypes(GsonBuilder gb) {
		// With no field name or labels given, the factory adds a "type" property holding the
		// subtype's simple class name. Reading uses that property to pick the subclass.
		// Serializing a subtype not registered here fails.
		RuntimeTypeAdapterFactory<LookupItem> factory = RuntimeTypeAdapterFactory.of(LookupItem.class)
		.registerSubtype(ClusterAssignmentItem.class)
		.registerSubtype(ClusterLifecycleItem.class)
		.registerSubtype(ClusterStateChangeItem.class)
		.registerSubtype(ClusterTaggedItem.class);

		// This only affects Gson instances created from the builder after this call.
		gb.registerTypeAdapterFactory(factory);
	}
}
