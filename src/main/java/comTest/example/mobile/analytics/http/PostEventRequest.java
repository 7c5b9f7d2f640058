/*
 * Wraps an array of events as one ksoap2-serializable property named Events at index 0.
 * setProperty stores the value it receives as that array whatever the index.
 */
package comTest.example.mobile.analytics.http;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class PostEventRequest implements KvmSerializable {

	public Event[] Events;
	@Override
	public Object getProperty(int index) {
		Object result = null;
		
		switch(index){
		case 0: result = Events; break;
		
		}
		
		return result;
		}
	

	@Override
	public int getPropertyCount() {
		return 1;
	}

	@Override
	public void getPropertyInfo(int index, Hashtable ht, PropertyInfo info) {
		switch(index){
		case 0: info.type = PropertyInfo.OBJECT_CLASS;
		info.name = "Events";

		break;
		}
	}

	@Override
	public void setProperty(int index, Object value) {
		// The cast throws ClassCastException when value is not an Event array.
		Events = (Event[]) value;
		
	}

}
