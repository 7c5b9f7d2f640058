// Stand-in for the ksoap2 SOAP library, written from this app's calls; not the library's code.
package org.ksoap2.serialization;

import java.util.Hashtable;

/** An object that exposes its fields as indexed properties (Event, PostEventRequest implement it). */
public interface KvmSerializable {

    Object getProperty(int index);

    int getPropertyCount();

    void setProperty(int index, Object value);

    /** Fills in name/type (and optionally namespace) of property {@code index}. */
    void getPropertyInfo(int index, Hashtable properties, PropertyInfo info);
}
