/*
 * Converts ServiceToDBMappings objects and plain strings to and from XML with XStream and the StAX
 * driver, creating a fresh instance on every call. The dbType field is left out in both
 * directions.
 */
package com.fenranor.service.utils;

import com.fenranor.service.ServiceToDBMappings;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.StaxDriver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceToDBMappingsUtils {

	private static final Logger logger = LoggerFactory.getLogger(ServiceToDBMappingsUtils.class);

	public static String getXml(Object data) {
		XStream xstream = xstream();
		return xstream.toXML(data);
	}

	public static ServiceToDBMappings parseXml(String xml) {
		XStream xstream = xstream();
		// The cast throws ClassCastException if the root element is not the servicetodbmappings
		// alias.
		return (ServiceToDBMappings) xstream.fromXML(xml);
	}
	
	public static String parseSchemaXML(String xml) {
		XStream xstream = xstream();
		// This and the next two parsers share one setup and differ only in name. Each expects XML
		// whose root is a serialized String.
		return (String) xstream.fromXML(xml);
	}

	public static String parseInitDataXML(String xml) {
		XStream xstream = xstream();
		return (String) xstream.fromXML(xml);
	}
	
	public static String parseSearchMappingsXML(String xml) {
		XStream xstream = xstream();
		return (String) xstream.fromXML(xml);
	}

	private static XStream xstream() {
		XStream xstream = new XStream(new StaxDriver());
		xstream.autodetectAnnotations(true);
		// dbType is not written, and it is not set from incoming XML, so parsed objects never get
		// it from the document.
		xstream.omitField(ServiceToDBMappings.class, "dbType");
		// The root element is written and read as servicetodbmappings instead of the full class
		// name.
		xstream.alias("servicetodbmappings", ServiceToDBMappings.class);
	
		return xstream;
	}
}
