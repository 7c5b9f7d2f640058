// Stand-in for the ksoap2 SOAP library, written from this app's calls; not the library's code.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * An XML element with a namespace, a name and ordered child properties. Used both for requests
 * (built by hand in EventServiceClient) and for the parsed reply in envelope.bodyIn, where leaf
 * children are Strings (null for xsi:nil) and elements with children are nested SoapObjects.
 */
public class SoapObject {

    private final String namespace;
    private final String name;
    private final List<PropertyInfo> properties = new ArrayList<PropertyInfo>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() { return namespace; }

    public String getName() { return name; }

    /** Adds a child element; its name, namespace and value come from {@code info}. */
    public SoapObject addProperty(PropertyInfo info) {
        properties.add(info);
        return this;
    }

    /** Adds a nested element, written in the child's own namespace. */
    public SoapObject addSoapObject(SoapObject child) {
        PropertyInfo info = new PropertyInfo();
        info.name = child.getName();
        info.namespace = child.getNamespace();
        info.value = child;
        properties.add(info);
        return this;
    }

    public int getPropertyCount() { return properties.size(); }

    public PropertyInfo getPropertyInfo(int index) { return properties.get(index); }

    /** The value of the first child named {@code name}; RuntimeException if there is none. */
    public Object getProperty(String name) {
        for (PropertyInfo p : properties) {
            if (name.equals(p.name)) {
                return p.value;
            }
        }
        throw new RuntimeException("illegal property: " + name);
    }

    /** getProperty(name) as a String (null stays null). */
    public String getPropertyAsString(String name) {
        Object value = getProperty(name);
        return value == null ? null : value.toString();
    }
}
