/*
 * Routes named notifications to listeners registered with a single shared instance. Each listener
 * is a key in one map, so it observes at most one name, and a later addObserver call replaces the
 * name it gave earlier. postNotification walks a snapshot of the entries through
 * DynamicCollectionIterator, so listeners can register or unregister while delivery is running.
 * Entries removed before their turn are skipped, and entries added during a pass are not called in
 * that pass.
 */
package com.cymedex.android.mobileplaymaker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class NotificationCenter
{
	//////////////////////////////////////////////////////////////////////////////////////////////
	// Inner class DynamicCollectionIterator
	// Iterates over a copy of the collection and skips items removed from the original meanwhile.
	//////////////////////////////////////////////////////////////////////////////////////////////
	private class DynamicCollectionIterator<T> implements Iterator<T>
	{
	  private final Collection<T> collection;
	  private final Iterator<T> copyIterator;
	  private T                 nextItem;

	  public DynamicCollectionIterator(Collection<T> collection)
	  {
	    this.collection = collection;
	    // Copying up front is what lets the original collection change while iteration proceeds.
	    Collection<T> collectionCopy = new ArrayList<T>(collection);   	    
	    this.copyIterator = collectionCopy.iterator();
	    this.nextItem = null;
	  }

	  @Override
	  public boolean hasNext()
	  {
	    boolean result = false;

	    while (copyIterator.hasNext())
	    {
	      T item = copyIterator.next();
	      
	      // contains is checked against the live collection, so an item removed since the copy was
	      // made is passed over; for an entry set this compares both key and value.
	      if (collection.contains(item))
	      {
	        nextItem = item;
	        result = true;
	        break;
	      }
	    }
	    
	    return result;
	  }

	  @Override
	  public T next()
	  {
	    T result = null;

	    // Uses the item that hasNext already found; if none is pending it searches itself, and it
	    // returns null once the copy is exhausted.
	    if (nextItem != null || hasNext())
	    {
	      try
	      {
	        result = nextItem;
	      }
	      finally
	      {
	        // Clearing nextItem makes the following call search again instead of returning this
	        // item twice.
	        nextItem = null;
	      }
	    }

	    return result;
	  }

	  @Override
	  public void remove()
	  {
	    throw new UnsupportedOperationException();
	  }
	}
	//////////////////////////////////////////////////////////////////////////////////////////////
	
	private static NotificationCenter inst = new NotificationCenter();
	
	private NotificationCenter()
	{
		inst = this;
	}
	
	public static NotificationCenter getDefaultCenter()
	{
		return inst;
	}
	
	public interface NotificationListener
	{
		public void onNotification(Object object);
	}
	
	/**
	 * One name per listener; the listener's equals and hashCode decide which key is replaced or
	 * removed.
	 */
	private HashMap<NotificationListener, String> notificationMap = new HashMap<NotificationListener, String>();
	
	public void addObserver(NotificationListener listener, String notificationName)
	{
		notificationMap.put(listener, notificationName);
	}
	
	public void removeObserver(NotificationListener listener)
	{
		notificationMap.remove(listener);
	}
	
	public void postNotification(String notificationName, Object object)
	{
		Set<Map.Entry<NotificationListener, String>> set = notificationMap.entrySet();
		DynamicCollectionIterator<Map.Entry<NotificationListener, String>> i = new DynamicCollectionIterator<Map.Entry<NotificationListener, String>>(set);
		while (i.hasNext())
		{
			Map.Entry<NotificationListener, String> me = i.next();
			
			// Requires an exact, case-sensitive match on the name; listeners registered under
			// other names are not called.
			if (me.getValue().equals(notificationName))
				me.getKey().onNotification(object);
		}
	}
}
