/*
 * Holds the element and attribute names used when reading the properties section of
 * service-info.xml.
 */
package com.fenranor.service.parser;

public interface ServiceInfoXMLConstants {

  public static final String MANAGED = "managed";

  /**
   * Both group names and property names are read from an attribute called "name".
   */
  public static final String PROPERTY_GROUP_NAME = "name";
  public static final String PROPERTY_GROUP = "property-group";
  public static final String PROPERTIES = "properties";
  public static final String PROPERTY = "property";
  public static final String PROPERTY_NAME = "name";
  public static final String PROPERTY_VALUE = "value";
  public static final String UNMANAGED_PROPERTIES = "unmanaged";
}
