/*
 * Converts configuration objects to and from XML with XStream, building a fresh XStream instance
 * on each call. One setup handles ConfigurationContainer documents, aliased under the root name
 * ConfigurationContainer. The other handles constraint lists, written as a constraints element of
 * constraint entries whose key and value are attributes.
 */
package com.fenranor.service.utils;

import com.fenranor.service.ConfigurationConstraint;
import com.fenranor.service.ConfigurationContainer;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigurationUtils {

	public static String getXml(Object data) {
		XStream xstream = xstream();
		return xstream.toXML(data);
	}

	public static ConfigurationContainer parseXml(String xml) {
		XStream xstream = xstream();
		// The cast throws ClassCastException if the XML root maps to a type other than
		// ConfigurationContainer.
		return (ConfigurationContainer) xstream.fromXML(xml);
	}

	public static String getConstraintXml(Object data) {
		XStream xstream = xstreamConstraints();
		return xstream.toXML(data);
	}

	@SuppressWarnings("unchecked")
	public static Object parseConstraintXml(String xml) {
		XStream xstream = xstreamConstraints();
		return xstream.fromXML(xml);
	}

	/**
	 * Each name/class pair here becomes an XStream alias in xstream().
	 */
	private static Map<String, Class> getAliasTypeForSettingsType() {
		Map<String, Class> map = new HashMap<String, Class>();
		map.put("ConfigurationContainer", ConfigurationContainer.class);
		return map;
	}

	@SuppressWarnings("unchecked")
	private static XStream xstream() {
		Map<String, Class> aliasType = getAliasTypeForSettingsType();
		XStream xstream = new XStream(new DomDriver());
		xstream.autodetectAnnotations(true);
		for (String key : aliasType.keySet()) {
			xstream.alias(key, aliasType.get(key));
		}

		return xstream;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static XStream xstreamConstraints() {
		XStream xstream = new XStream(new DomDriver());
		// The default implementation makes a List read back as an ArrayList, and an ArrayList is
		// written under the name constraints.
		xstream.alias("constraints", List.class, ArrayList.class);
		xstream.alias("constraint", ConfigurationConstraint.class);
		// The key and value fields are written as XML attributes of each constraint element rather
		// than as child elements.
		xstream.useAttributeFor(ConfigurationConstraint.class, "key");
		xstream.useAttributeFor(ConfigurationConstraint.class, "value");

		xstream.autodetectAnnotations(true);

		return xstream;
	}
}
