/*
 * Wraps a Socket.IO connection that sends formatted events and hands received events to one
 * ISocketIOListener on a background dispatcher thread. Events go from the library's on callback
 * into a bounded queue, but only while mCommOpen is true; onConnect sets it once a listener
 * exists, and stopListening and onError clear it. DispatcherThread takes from that queue and
 * passes each message to the listener, so those callbacks run on the dispatcher, not on the
 * socket's thread. startListening stores the listener, replaces the dispatcher and connects, and
 * it must run before any events are delivered. stopListening or cancel reverse this and drop the
 * socket, so the next start builds a fresh one.
 */
package comTest.example.mobile.analytics.utils;

import android.content.Context;
import android.util.Log;

import comTest.example.mobile.analytics.interfaces.ISocketIOListener;
import comTest.example.mobile.analytics.models.SocketMessage;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONObject;

public class SocketIOClient
{
  private static final String TAG = "ma_log_" + SocketIOClient.class.getSimpleName();

  /**
   * Created lazily by getMessageQueue, and every use goes through it; the socket callback thread
   * fills it and the dispatcher drains it.
   */
  private ArrayBlockingQueue<SocketMessage> messageQueue;
  private ISocketIOListener mSocketIOListener;
  private DispatcherThread mDispatcherThread;
  private Context mContext;
  private String mServerUrl;
  private SocketIO mSocketIOClient;

  /**
   * True only from onConnect, with a listener set, until stopListening or onError; on drops events
   * while it is false.
   */
  public boolean mCommOpen;

  /**
   * Used only in log lines; each starts at 1 and goes up after each send or queued receive.
   */
  private int sendCounter = 1;
  private int receiveCounter = 1;

  /**
   * Client-wide cancel flag, volatile because the dispatcher thread reads it; killThreads sets it
   * and startThreads clears it.
   */
  private volatile boolean mIsCanceled = false;

  // Wakes a dispatcher blocked on take(); never delivered as data.
  private final SocketMessage mKillMessage = new SocketMessage("", new Object());

  public SocketIOClient(Context clientContext, String serverUrl, String queryString)
  {
    mContext = clientContext;
    mServerUrl = serverUrl;

    Log.v(TAG, "Creating SocketIOClient with Context: " + clientContext + " ServerURL: " + serverUrl + " Query String: " + queryString);

    try
    {
      Log.v(TAG, "Get reference to current UI Thread for posting updates");

      // If this throws, mSocketIOClient stays null and startListening builds it again; no listener
      // is set yet, so handleError has no one to notify and the error only reaches the log.
      mSocketIOClient = new SocketIO(mServerUrl);

      Log.v(TAG, "Currently Hardcoding QueryString inside IConnection, may make configurable later, so passed query string is dropped for now");
    }
    catch(Exception e)
    {
      Log.i(TAG, "Exception creating SocketIOClient: " + e.getMessage());
      handleError("SocketIOClient:::Constructor", e.getMessage());
    }
  }

  private ArrayBlockingQueue<SocketMessage> getMessageQueue()
  {
    if(messageQueue == null)
    {
      // Holds 999 messages with fair ordering: when it is full, put in on blocks the socket
      // callback thread until the dispatcher takes one, and blocked threads proceed in FIFO order.
      messageQueue = new ArrayBlockingQueue<SocketMessage>(999, true);
    }

    return messageQueue;
  }

  public void startListening(ISocketIOListener listener)
  {
    mSocketIOListener  = listener;

    // Stops any earlier dispatcher before starting a new one, so only one thread drains the queue;
    // startThreads creates a thread only when the reference is null, which killThreads ensures.
    killThreads();

    startThreads();

    try
    {
      if(mSocketIOClient == null)
      {
        mSocketIOClient = new SocketIO(mServerUrl);

        Log.v(TAG, "Creating new SocketIO JAR Object with URL: " + mServerUrl);
      }
      else
      {
        Log.v(TAG, "Start Listening Called while SocketIO JAR Object was not null");
      }

      Log.v(TAG, "Attempting to Connect to Server URL: " + mServerUrl);

      // mCommOpen becomes true only when socketListener.onConnect runs, not when connect returns.
      mSocketIOClient.connect(socketListener);
    }
    catch(Exception e)
    {
      Log.i(TAG, "startListening Exception: " + e.getMessage());
      mCommOpen = false;
      handleError("startListening", e.getMessage());
    }

    return;
  }

  public void stopListening()
  {
    try
    {
      // Cleared first, so events arriving during teardown are dropped rather than queued.
      mCommOpen = false;

      killThreads();

      Log.v(TAG, "stopListening on SocketIOClient");

      if(mSocketIOClient != null && mSocketIOClient.isConnected())
      {
        mSocketIOClient.disconnect();

        Log.v(TAG, "Disconnecting from SocketIO Server Connection");
      }
      else
      {
        Log.v(TAG, "stopListening was called, but Socket is already disconnected");
      }

      // Dropping the reference makes the next startListening create a new SocketIO instead of
      // reusing this one.
      mSocketIOClient = null;

      return;
    }
    catch(Exception e)
    {
      Log.i(TAG, "stopListening Exception: " + e.getMessage());
      return;
    }
  }

  public void cancel()
  {
    try
    {
      Log.v(TAG, "Cancel called, calling StopListening now...");

      stopListening();

      return;
    }
    catch(Exception e)
    {
      Log.i(TAG, "cancel Exception: " + e.getMessage());
      handleError("cancel", e.getMessage());
      return;
    }
  }

  public void sendData(String eventId, String format, String id, String content)
  {
    try
    {
	    //Build Message to be sent from the caller's format: id, timestamp, content
	    String socketData = String.format(format,id,String.valueOf((new Date()).getTime()),content);

	    // For format "%s|%s|%s", id "7" and content "x", the payload is "7|<epoch millis>|x". Any
	    // formatting or emit failure, including having no socket after stopListening, goes to
	    // handleError.
	    mSocketIOClient.emit(eventId, socketData);

      Log.v(TAG, "sendData Runnable:::$$$Sending$$$ Packet " + String.valueOf(sendCounter));

      sendCounter++;
      
    }
    catch(Exception e)
    {
      handleError("sendData", e.getMessage());
    }
  }

  private IOCallback socketListener = new IOCallback()
  {
    @Override
    public void onConnect()
    {
      Log.v(TAG, "SocketIO Connected!");

      // The listener check gates mCommOpen: if the connection opens with no listener, incoming
      // events stay dropped.
      if (mSocketIOListener != null)
      {
        mCommOpen = true;

        if(mSocketIOListener != null)
        {
          Log.v(TAG, "Notify Listener on separate thread that we are Connected!");

          mSocketIOListener.onConnected();
        }
        else
        {
          Log.v(TAG, "Listener for Connected was Null");
        }
      }
      
    }

    @Override
    public void onDisconnect()
    {
      Log.v(TAG, "SocketIO Disconnected");

      if (mSocketIOListener != null)
      {
        Log.v(TAG, "Notify Listener on separate thread that we are Disconnected!");
        mSocketIOListener.onDisconnected();

      }
      else
      {
        Log.v(TAG, "Listener for Disconnected was Null");
      }
    }

    // Plain messages are ignored; only named events reach the queue, through on.
    @Override
    public void onMessage(JSONObject json, IOAcknowledge ack)
    {
      //Not handled
    }

    @Override
    public void onMessage(String data, IOAcknowledge ack)
    {
      //Not handled
    }

    @Override
    public void on(String event, IOAcknowledge ack, Object... args)
    {
      if (mCommOpen)
      {
        try
        {
          SocketMessage socketMessage = new SocketMessage(event, args);

          // An interrupt or failure here is only logged, and the event is lost.
          getMessageQueue().put(socketMessage);
          
          Log.v(TAG, "$$$Received$$$ " + String.valueOf(receiveCounter));

          receiveCounter++;
        }
        catch(Exception e)
        {
          Log.i(TAG, "Error adding to queue " + e.getMessage());
          return;
        }
      }
      else
      {
        Log.v(TAG, "Received message while nobody was listening for it");
        return;
      }
    }

    @Override
    public void onError(SocketIOException socketIOException)
    {
    	Log.i(TAG, "SocketIO Jar Library Exception: " + socketIOException.getMessage());  
    	mCommOpen = false;
      // The listener hears the error first, on this callback thread, before cancel tears down the
      // dispatcher and socket.
      handleError("onError:::JAR", "Canceling Test" + socketIOException.getMessage());
      Log.v(TAG, "Canceling SocketIO Jar Library because of Error & Stop Listening for Messages");
      cancel();
      return;
    }
  };

  /**
   * The dispatcher's own flag is set before the wake-up message is queued, so a dispatcher blocked
   * in take() sees the cancel as soon as that message arrives, even after a restart has cleared
   * mIsCanceled. Pending messages are then cleared rather than delivered.
   */
  private void killThreads()
  {
    mIsCanceled = true;

    if(mDispatcherThread != null)
    {
      mDispatcherThread.cancel();

      //Wake the dispatcher blocked on take() so it sees the cancel flag
      // offer() leaves a full queue as it is: the dispatcher is then busy, not blocked in take(),
      // and ends at its next check of its flag.
      getMessageQueue().offer(mKillMessage);

      mDispatcherThread = null;
    }
  }

  private void startThreads()
  {
    // Must follow killThreads: clearing this lets the new dispatcher deliver, while the old one is
    // stopped by its own wasCancelled.
    mIsCanceled = false;

    if(mDispatcherThread == null)
    {
      mDispatcherThread = new DispatcherThread();
      mDispatcherThread.start();
    }
  }

  /**
   * Calls the listener synchronously on the caller's thread; with no listener the error is
   * dropped. Caller "sendData" and message "x" give "sendData:::x".
   */
  private void handleError(String caller, String errorMessage)
  {
    if(mSocketIOListener != null)
    {
      mSocketIOListener.onErrorOccurred(caller + ":::" + errorMessage);

      Log.v(TAG, "ErrorRunnable Thread:::Passing Error to SocketIO Listener");
    }
  }

  /**
   * Each instance drains the shared queue until, after a take, it sees its own wasCancelled or
   * mIsCanceled.
   */
  private class DispatcherThread extends Thread
  {
    public volatile boolean wasCancelled = false;

    @Override
    public void run()
    {
      // Restarts the inner loop after an exception that is not a cancel, so a listener callback
      // that throws is reported and delivery goes on with the next message.
      while(!wasCancelled)
      {
        try
        {
        	Log.v(TAG, "DispatcherThread:::Starting Dispatcher Thread for UDP Packets");

          while(!wasCancelled)
          {
            SocketMessage newMessage = getMessageQueue().take();

            // The message just taken, the kill message or a real one, is discarded along with the
            // rest of the queue.
            if(mIsCanceled || wasCancelled)
            {
              wasCancelled = true;

              getMessageQueue().clear();

              return;
            }
            else
            {
              // A wake-up left by a dispatcher that ended while busy is skipped too.
              if(mSocketIOListener != null && newMessage != mKillMessage)
              {
                mSocketIOListener.onSocketIOMessageReceived(newMessage);
              }
            }
          }
        }
        catch(Exception e)
        {
          // After a cancel, an interrupt or listener exception ends the thread quietly instead of
          // being reported.
          if(wasCancelled)
          {
            break;
          }
          else
          {
            handleError("DispatcherThread:::", e.getMessage());
          }
        }
      }

      return;
    }

    public void cancel()
    {
      Log.v(TAG, "Canceling Listener Thread for UDP");

      // Only sets the flag; a thread blocked in take() notices it after the next message arrives,
      // which is why killThreads queues mKillMessage.
      wasCancelled = true;

      return;
    }
  };
}
