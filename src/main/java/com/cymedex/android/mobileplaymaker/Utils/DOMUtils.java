/*
 * Reads values out of a DOM tree by walking only direct child elements, matched by tag name.
 * childElementNamed is the single lookup step. elementAtPath repeats that step along a
 * "/"-separated path. The text helpers build on these two lookups, and most of them return null
 * instead of throwing when an element is missing or unusable.
 */
package com.cymedex.android.mobileplaymaker.Utils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DOMUtils {
	/**
	 * Concatenates the node values of every child of the first matching element; a missing element
	 * or any child whose node value is null, such as a nested element, throws inside the try and
	 * yields null.
	 */
	public static String textForChildElementNamed(String name, Element parentElement) {
		String value = null;
		
		try {
			Element element = childElementNamed(name, parentElement);
			
			StringBuilder chars = new StringBuilder();
			NodeList children = element.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				Node child = children.item(i);
				chars.append(child.getNodeValue().toString());
			}
			
			value = chars.toString();
		} catch (Exception ex) {
			value = null;
		}
		
		return value;
	}
	
	/**
	 * Returns the first direct child element with that exact node name, or null if there is none;
	 * it does not search deeper.
	 */
	public static Element childElementNamed(String name, Element parentElement) {
		Element element = null;
		
		NodeList children = parentElement.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			
			if (child instanceof Element && child.getNodeName().equals(name)) { 
				element = (Element) child;
				break;
			}
		}
		
		return element;
	}
	
	public static Element elementAtPath(String path, Element parentElement) {
		if (parentElement == null) return null;
		
		Element element = null;
		
		try {
			// A leading or trailing slash produces an empty component that never matches a tag, so
			// a path like "/a" returns null.
			String[] components = path.split("/");
			for (String name : components) {
				element = childElementNamed(name, parentElement);
				if (element == null) break;
				parentElement = element;
			}
		} catch (Exception ex) {
			return null;
		}
		
		return element;
	}
	
	/**
	 * Returns only the first child node's value, so text split across several nodes is truncated;
	 * a missing element or an element with no children gives null.
	 */
	public static String textForElementAtPath(String path, Element parentElement) {
		String text = null;
		
		try {
			Element element = elementAtPath(path, parentElement);
			Node firstChild = element.getFirstChild();
			text = firstChild.getNodeValue();
		} catch (Exception ex) {}
		
		return text;
	}
}
