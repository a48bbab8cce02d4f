package com.fenranor.service.utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtils {

	/**
	 * Parsing is namespace aware, so getLocalName gives names without prefix. normalize merges
	 * adjacent text nodes.
	 */
	public static Document parseXMLDocument(InputStream inputStream) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document document = builder.parse(inputStream);
		document.getDocumentElement().normalize();
		return document;
	}

	/**
	 * Returns the trimmed value of the attribute, or an empty string when the element doesn't have it.
	 */
	public static String getAttribute(Element element, String attributeName) {
		return element.getAttribute(attributeName).trim();
	}

	/**
	 * Returns the first child element (children only, not deeper descendants) with the tag name, or null if there is none.
	 */
	public static Element getFirstLevelChildElementByTagName(Element parent, String tagName) {
		NodeList children = parent.getChildNodes();
		// getChildNodes is a live list that is only read by index. Only direct children are
		// visited.
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (isElementNamed(child, tagName)) {
				return (Element) child;
			}
		}
		return null;
	}

	/**
	 * Returns the child elements (children only, not deeper descendants) with the tag name, in document order.
	 */
	public static List<Element> getFirstLevelChildElementsByTagName(Element parent, String tagName) {
		List<Element> elements = new ArrayList<>();
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (isElementNamed(child, tagName)) {
				elements.add((Element) child);
			}
		}
		return elements;
	}

	private static boolean isElementNamed(Node node, String tagName) {
		// Text, comment and other non-element nodes never match.
		if (node.getNodeType() != Node.ELEMENT_NODE) {
			return false;
		}
		// getLocalName is null for nodes created without namespace support, so the qualified name,
		// which may include a prefix, is used instead. Matching is case-sensitive.
		String name = node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
		return tagName.equals(name);
	}
}
