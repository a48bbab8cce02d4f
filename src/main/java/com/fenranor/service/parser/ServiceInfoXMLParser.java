/*
 * Reads a service-info.xml file into a ServiceInfoInternal. It takes the root element's identity
 * attributes and then, in a fixed order, its dependencies, data converters, notifications and
 * managed and unmanaged property groups, feeding each into one ServiceInfoInternalBuilder. The
 * public parse opens the file through load and then parses the stream. Sections that are absent
 * are skipped, while required attributes that are missing or blank stop the whole parse.
 */
package com.fenranor.service.parser;

import com.fenranor.notification.NotificationSubscription;
import com.fenranor.service.ServiceDescriptor;
import com.fenranor.service.ServiceInfoInternal;
import com.fenranor.service.ServiceInfoInternalBuilder;
import com.fenranor.service.ServiceName;
import com.fenranor.service.ServiceVersion;
import com.fenranor.service.api.notification.NotificationIdentifier;
import com.fenranor.service.utils.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ServiceInfoXMLParser {
  
  private static final Logger logger =
      LoggerFactory.getLogger(ServiceInfoXMLParser.class);
  
  /**
   * Any failure, including an XMLParsingException raised while reading attributes, is wrapped in a
   * fresh XMLParsingException with a generic message, so the specific cause sits one level down.
   */
  public ServiceInfoInternal parse(String serviceInfoXMLPath) throws XMLParsingException {
    try {
      return load(serviceInfoXMLPath);
    } catch (Exception e) {
      throw new XMLParsingException("Unable to load service-info.xml", e);
    }
  }
  
  private ServiceInfoInternal load(String filePath) throws Exception {
    File file = new File(filePath);
    // try-with-resources closes the stream even if parsing throws. Only IOExceptions, such as a
    // missing file, get the path added to their message.
    try(InputStream fileInputStream  = new FileInputStream(file)) {
      return parse(fileInputStream);
    }catch (IOException e) {
      throw new Exception("Could not parse xml file: " + filePath, e);
    }
  }
  
  private ServiceInfoInternal parse(InputStream fileInputStream) throws Exception {
    Document doc = XMLUtils.parseXMLDocument(fileInputStream);
    Element serviceEl = doc.getDocumentElement();
    String serviceNamespace = XMLUtils.getAttribute(serviceEl, "namespace");
    String serviceName = XMLUtils.getAttribute(serviceEl, "name");
    String serviceVersion = XMLUtils.getAttribute(serviceEl, "version");
    // The root element's namespace, name and version seed the builder, so they are read before any
    // section is processed.
    ServiceInfoInternalBuilder builder = ServiceInfoInternalBuilder.newBuilder(serviceNamespace, serviceName, serviceVersion);
    // Unlike the three identity attributes above, this one is read with the plain DOM call rather
    // than XMLUtils.
    String serviceImplementationClass = serviceEl.getAttribute("implementation-class");
    builder.setServiceImplementationClass(serviceImplementationClass);
    Element dependenciesMainEl =
        XMLUtils.getFirstLevelChildElementByTagName(serviceEl, "service-dependencies");
    if (dependenciesMainEl != null) {
      List<Element> dependenciesEl =
          XMLUtils.getFirstLevelChildElementsByTagName(dependenciesMainEl, "service");
      // Each nested service element becomes one dependency descriptor, added in document order.
      for (Element dependencyEl : dependenciesEl) {
        ServiceDescriptor dsd = createServiceDescriptor(dependencyEl);
        builder.addDependency(dsd);
      }
    }
    
    
    Element dataConvertersElement = XMLUtils.getFirstLevelChildElementByTagName(serviceEl, "data-converters");
    if(dataConvertersElement != null) {
      List<Element> dataConverters = XMLUtils.getFirstLevelChildElementsByTagName(dataConvertersElement, "data-converter");
      // Each data-converter maps a data type to the fully qualified name of the converter class.
      // Both attributes are passed on unchecked.
      for(Element dataConverterElement:dataConverters) {
        String dataType = dataConverterElement.getAttribute("data-type");
        String converterFullyQualifiedClassName = dataConverterElement.getAttribute("class");
        builder.addDataConverter(dataType, converterFullyQualifiedClassName);
      }
    }
    
    Element notificationsElement = XMLUtils.getFirstLevelChildElementByTagName(serviceEl, "notifications");
    processNotificationsElement(notificationsElement, builder);
    
    
    Element propertiesElement = XMLUtils.getFirstLevelChildElementByTagName(serviceEl, "properties");
    if(propertiesElement != null) {
      Element managedElement = XMLUtils.getFirstLevelChildElementByTagName(propertiesElement, "managed");
      // Managed groups are added to the builder before unmanaged ones, and either sub-element may
      // be absent.
      processManagedPropertyGroups(managedElement, builder);
      
      Element unmanagedpropertiesElement = XMLUtils.getFirstLevelChildElementByTagName(propertiesElement, "unmanaged");
      processUnManagedPropertyGroups(unmanagedpropertiesElement, builder);
    }
    
    
    return builder.build();
  }
  
  
  /**
   * Turns each property-group under unmanaged into a Properties object keyed by the group name.
   * The group name and each property name must be non-blank, or parsing fails.
   */
  private void processUnManagedPropertyGroups(Element unManagedElement, ServiceInfoInternalBuilder serviceInfoInternalBuilder) throws XMLParsingException {
    if(unManagedElement == null) {
      return;
    }
    List<Element> propertyGroupElements = XMLUtils.getFirstLevelChildElementsByTagName(unManagedElement, ServiceInfoXMLConstants.PROPERTY_GROUP);
    if(propertyGroupElements != null && !propertyGroupElements.isEmpty()) {
      for(Element propertyGroup : propertyGroupElements) {
        String propertyGroupName = requireNonEmptyAttributeValue(propertyGroup, ServiceInfoXMLConstants.PROPERTY_GROUP_NAME);
        List<Element> propertyElements = XMLUtils.getFirstLevelChildElementsByTagName(propertyGroup, ServiceInfoXMLConstants.PROPERTY);
        if(propertyElements != null) {
          Properties configProperties = new Properties();
          for(Element property: propertyElements) {
            String key = requireNonEmptyAttributeValue(property, ServiceInfoXMLConstants.PROPERTY_NAME);
            String value = property.getAttribute(ServiceInfoXMLConstants.PROPERTY_VALUE);
            // A property whose value is null is left out of the group rather than stored.
            if(value != null) {
              // If two properties share a name, the later one overwrites the earlier in this
              // group's Properties.
              configProperties.put(key, value);
            }
          }
          // A group with no property children but a non-null list is still added, with empty
          // Properties.
          serviceInfoInternalBuilder.addUnManagedProperties(propertyGroupName, configProperties);
        }
      }
    }
  }
  
  
  /**
   * Mirrors the unmanaged handling, but reads values through XMLUtils.getAttribute and stores each
   * value without a null check.
   */
  private void processManagedPropertyGroups(Element managedElement, ServiceInfoInternalBuilder serviceInfoInternalBuilder) throws XMLParsingException {
    if(managedElement == null) {
      return;
    }
    List<Element> propertyGroupElements = XMLUtils.getFirstLevelChildElementsByTagName(managedElement, ServiceInfoXMLConstants.PROPERTY_GROUP);
    if(propertyGroupElements != null && !propertyGroupElements.isEmpty()) {
      for(Element propertyGroup : propertyGroupElements) {
        String propertyGroupName = requireNonEmptyAttributeValue(propertyGroup, ServiceInfoXMLConstants.PROPERTY_GROUP_NAME);
        List<Element> propertyElements = XMLUtils.getFirstLevelChildElementsByTagName(propertyGroup, ServiceInfoXMLConstants.PROPERTY);
        if(propertyElements != null) {
          Properties configProperties = new Properties();
          for(Element property: propertyElements) {
            String key = requireNonEmptyAttributeValue(property, ServiceInfoXMLConstants.PROPERTY_NAME);
            String value = XMLUtils.getAttribute(property, ServiceInfoXMLConstants.PROPERTY_VALUE);
            configProperties.put(key, value);
          }
          serviceInfoInternalBuilder.addManagedProperties(propertyGroupName, configProperties);
        }
      }
    }
  
  }

  
  /**
   * A publish entry contributes only its id. A subscribe entry must name the notification id and
   * the publishing service's namespace, name and version, or parsing fails on the first blank one.
   */
  private void processNotificationsElement(Element notificationsElement, ServiceInfoInternalBuilder serviceInfoInternalBuilder) throws XMLParsingException {
    if(notificationsElement == null) {
      return;
    }
    
    Element publishElement = XMLUtils.getFirstLevelChildElementByTagName(notificationsElement, "publish");
    if(publishElement != null) {
      List<Element> notificationDefinitions = XMLUtils.getFirstLevelChildElementsByTagName(publishElement, "notification");
      if(notificationDefinitions != null) {
        for(Element notificationDefinition : notificationDefinitions) {
          String notificationId = requireNonEmptyAttributeValue(notificationDefinition, "id");
          // Published ids are trimmed before being stored, whereas subscription ids below are kept
          // as written.
          serviceInfoInternalBuilder.addNotificationPublication(notificationId.trim());
        }
      }
    }
    
    Element subscribeElement = XMLUtils.getFirstLevelChildElementByTagName(notificationsElement, "subscribe");
    if(subscribeElement != null) {
      List<Element> subscriptions = XMLUtils.getFirstLevelChildElementsByTagName(subscribeElement, "notification");
      if(subscriptions != null) {
        for(Element subscription : subscriptions) {
          String notificationId = requireNonEmptyAttributeValue(subscription, "id");
          
          String serviceNamespace = requireNonEmptyAttributeValue(subscription, "service-namespace");
          String serviceName = requireNonEmptyAttributeValue(subscription, "service-name");
          String serviceVersion = requireNonEmptyAttributeValue(subscription, "service-version");
          
          NotificationIdentifier notificationIdentifier = new NotificationIdentifier(notificationId, serviceNamespace, serviceName, serviceVersion); 
          
          Element subscriptionPayloadElement = XMLUtils.getFirstLevelChildElementByTagName(subscription, "payload");
          // With no payload child the delivery content type stays null. Otherwise it is whatever
          // the attribute holds.
          String deliveryContentType = subscriptionPayloadElement != null? subscriptionPayloadElement.getAttribute("delivery-content-type"):null;
          
          serviceInfoInternalBuilder.addSubscription(new NotificationSubscription(notificationIdentifier)
              .setPayloadDeliveryContentType(deliveryContentType));
        }
      }
    }
  }
  
  
  private ServiceDescriptor createServiceDescriptor(Element serviceEl) {
    String namespace = XMLUtils.getAttribute(serviceEl, "namespace");
    String name      = XMLUtils.getAttribute(serviceEl, "name");
    String version   = XMLUtils.getAttribute(serviceEl, "version");
    
    // convert takes name before namespace, so the arguments are reordered from the order in which
    // they were read.
    return convert(name, namespace, version);
  }
  
  /**
   * Public and static so callers can build a descriptor from plain strings without an XML element.
   * The version string is wrapped in a ServiceVersion.
   */
  public static ServiceDescriptor convert(String name, String namespace, String version) {
    ServiceName sn = new ServiceName().setName(name).setNamespace(namespace);
    return new ServiceDescriptor().setName(sn).setVersion(new ServiceVersion(version));
  }
  
  private String requireNonEmptyAttributeValue(Element element, String attributeName) throws XMLParsingException {
    String attributeValue = element.getAttribute(attributeName);
    // The check trims only for the test, and the untrimmed value is returned. For example, " id1 "
    // passes and comes back with its spaces.
    if(attributeValue == null || attributeValue.trim().isEmpty()) {
      throw new XMLParsingException("Attribute '" + attributeName + "' in element '" + element.getNodeName() + "' is either missing or doesn't have a non-empty value");
    }
    return attributeValue;
  }
}
