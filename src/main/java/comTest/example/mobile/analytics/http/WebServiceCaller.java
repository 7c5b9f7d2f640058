/*
 * Posts the first event given to execute on AsyncTask's background thread, as a one-item list
 * through a new EventServiceClient. Exceptions are caught and dropped, including the one from a
 * call made with no events.
 */
package comTest.example.mobile.analytics.http;

import android.os.AsyncTask;

import java.util.ArrayList;

public class WebServiceCaller extends AsyncTask<Event, Void, Void> {

	@Override
	protected Void doInBackground(Event... params) {
		try{
		Event event=params[0];
		ArrayList<Event> eventList = new ArrayList<Event>();
		eventList.add(event);
		EventServiceClient eventServiceClient=
				new EventServiceClient();
		eventServiceClient.postEvents(eventList);}
		catch(Exception e){}
		return null;
	}

}
