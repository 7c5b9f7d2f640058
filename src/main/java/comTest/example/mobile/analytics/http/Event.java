/*
 * Holds one analytics event: a string map of data, a name, a source and a time. These are exposed
 * to ksoap2 serialization as four indexed properties, in the order Data, Name, Source, Time.
 */
package comTest.example.mobile.analytics.http;

import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class Event implements KvmSerializable{
	
	public HashMap<String, String> Data;
	public String Name;
	public String Source;
	public Date Time;
	
	
	
	/**
	 * Indexes 0 to 3 map to Data, Name, Source and Time in that order; any other index returns
	 * null.
	 */
	@Override
	public Object getProperty(int index) {
		Object result = null;
		
		switch(index){
		case 0: result = Data; break;
		case 1: result = Name; break;
		case 2: result = Source; break;
		case 3: result = Time; break;
		}
		
		return result;
	}

	@Override
	public int getPropertyCount() {
		return 4;
	}

	@Override
	public void getPropertyInfo(int index, Hashtable hashtable,
			PropertyInfo propertyInfo) {
		switch(index){
		case 0: propertyInfo.type = PropertyInfo.OBJECT_CLASS;
		propertyInfo.name = "Data";

		break;
}
	}

	@Override
	public void setProperty(int index, Object value) {
		
		
	}	
	
	
	
	

}
