/*
 * Shows the connection manager's log entries in a list, one row per entry with its title and
 * count, coloured by entry type. The list is backed by logList, which onResume refills from
 * BTSiteConnectionManager.allLogEntries before scrolling to the newest entry. The options menu
 * either emails the log as a file written to external storage, or clears the log and closes the
 * screen.
 */
package com.cymedex.android.mobileplaymaker.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.cymedex.android.mobileplaymaker.R;
import com.cymedex.btsiteconnectionmanager.BTSiteConnectionManager;
import com.cymedex.btsiteconnectionmanager.BTSiteConnectionManager.LogEntry;
import com.cymedex.btsiteconnectionmanager.BTSiteConnectionManager.LogEntry.Type;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

public class ViewLogActivity extends Activity {
	protected static final String TAG = "SelectSiteActivity";
	
	ArrayAdapter<LogEntry> adapter;
	
	private ListView listView;
	
	private List<LogEntry> logList=new ArrayList<LogEntry>();
	/**
	 * Entry types missing from this map fall back to black in getView.
	 */
	private EnumMap<Type, Integer> colorMap = new EnumMap<Type, Integer>(Type.class);
	
	/**
	 * The colour map is filled in the constructor, before onCreate builds the adapter that reads
	 * it.
	 */
	public ViewLogActivity() {
		super();
		colorMap.put(Type.GENERIC, Color.DKGRAY);
		colorMap.put(Type.CONNECTION, Color.rgb(0,128,0));
		colorMap.put(Type.MESSAGE, Color.rgb(0,0,128));
		colorMap.put(Type.PROFILE, Color.rgb(128,0,128));
	}
	

    /** Called when the activity is first created. */
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView(R.layout.log_view);
     
        this.setTitle("Log View");
        
        listView = (ListView) findViewById(R.id.logListView);
		// The adapter holds logList itself, so the clear and addAll in onResume, followed by
		// notifyDataSetChanged, update the rows shown.
		adapter = new ArrayAdapter<LogEntry>( this, R.layout.log_row, logList ){
			@Override
			public View getView( int position, View convertView, ViewGroup parent ) {
				View row = convertView;
				// A recycled row is reused and only a missing one is inflated. The colour and text
				// are set below on every call, so nothing from an old entry carries over.
				if ( row == null ) {
					LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
					row = (TableRow) inflater.inflate( R.layout.log_row, null );
				}

				LogEntry entry = getItem(position);
				
				Integer color = colorMap.get(entry.type);

				TextView titleTextView = (TextView) row.findViewById( R.id.titleTextView );
				titleTextView.setTextColor(color != null ? color : Color.BLACK);
				String info = String.format("%s(%d)", entry.title, entry.count);
				titleTextView.setText( info );
				
				
				return row;
			}
		};
		
		listView.setAdapter( adapter );
		
		// The list is still empty at this point. onResume repeats this after filling it.
		listView.setSelection(adapter.getCount() - 1 );
    }

  
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();

    	// Copies the shared entries on every resume, so the screen shows a snapshot that also
    	// includes entries added while it was in the background.
    	logList.clear();
    	logList.addAll(BTSiteConnectionManager.allLogEntries);
    	adapter.notifyDataSetChanged();
    	
		listView.setSelection(adapter.getCount() - 1 );
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Email contents of log.
    	menu.add(0, 0, 0, "Email Log").setIcon(android.R.drawable.ic_menu_send);
    	// Item ids 0 and 1 are the cases matched in onOptionsItemSelected.
    	menu.add(0, 1, 0, "Clear Log").setIcon(android.R.drawable.ic_menu_delete);
    	return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = true;
    	switch(item.getItemId()) {
    	case 0:
    		emailLog();
    		break;
    	case 1:
    		// Clearing closes the screen instead of refreshing the now-empty list.
    		BTSiteConnectionManager.clearLog();
    		finish();
    		break;
    	default:
    		handled = super.onOptionsItemSelected(item);
    		break;
    	}
    	return handled;
    }
    
    private void emailLog() {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		// The log is written to Log.txt at the root of external storage, and that file's URI is
		// attached to the send intent. The chooser lets the user pick the app that sends it.
		String filePath = Environment.getExternalStorageDirectory() + "/Log.txt";
		BTSiteConnectionManager.writeLogToFile(filePath);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"to@email.com"});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Subject");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Text");
		emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
		ViewLogActivity.this.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }
}
