// Stand-in for the ksoap2 SOAP library, written from this app's calls; not the library's code.
package org.ksoap2.serialization;

/** Name, namespace, type and value of one child element of a {@link SoapObject}. */
public class PropertyInfo {

    /** Type for "any object"; assigned by Event/PostEventRequest.getPropertyInfo. */
    public static final Class OBJECT_CLASS = Object.class;

    public String name;
    public String namespace;
    /** A Class such as String.class or Date.class; set by the app, not read (no xsi:type is written). */
    public Object type = OBJECT_CLASS;
    public Object value;

    public PropertyInfo() {
    }

    public void setName(String name) { this.name = name; }

    public void setNamespace(String namespace) { this.namespace = namespace; }

    public void setType(Object type) { this.type = type; }

    public void setValue(Object value) { this.value = value; }
}
