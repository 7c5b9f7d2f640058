package comTest.example.mobile.analytics.utils;

import android.content.Context;
import android.util.Log;

import comTest.example.mobile.analytics.interfaces.IUDPListener;
import comTest.example.mobile.analytics.models.Message;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;

public class UDPClient {

	private static final String TAG = "ma_log_" + UDPClient.class.getSimpleName();
	private final int MESSAGE_QUEUE_SIZE = 999;
	private String mTargetServerAddress;
	private DatagramSocket mDatagramSocket;
	DatagramPacket packet;
	private ListenerThread mListenerThread;
	private DispatcherThread mDispatcherThread;

	private IUDPListener mUDPListener;
	private ArrayBlockingQueue<Message> messageQueue;
	// Wakes a dispatcher blocked on take; never delivered as data.
	private final Message mKillMessage = new Message(new byte[0], 0);
	private Context mContext;
	private InetAddress mBroadcastAddress;

	private int sendCounter  = 0;
	private int receiveCounter = 0;
	private int mPort;
	private boolean mIsCanceled = false;
	public boolean IsListenerThreadReady = false;

	private String myIpAddress = null;

	/**
	 * The network setup runs on a separate thread because InetAddress.getByName may do a DNS
	 * lookup, which Android forbids on the main thread. The join makes the constructor wait for
	 * it. Errors here reach no one, since no listener is set yet.
	 */
	public UDPClient(Context context, int broadcastPort, String targetServerAddress) {
		Log.v(TAG, "Creating UDPClient with Context: " + context + " ServerURL: " + targetServerAddress + " no query string required");
		this.mTargetServerAddress = targetServerAddress;
		this.mContext = context;
		this.mPort = broadcastPort;

		// Check for IP on Phone, If none available, bail and notify listener
		Runnable r = new Runnable(){
			@Override
			public void run(){
				try {
					// Set the Broadcast Address
					// If we have Address, then open the Broadcast Socket for Listening
					if (getMyIpAddress() != null) {
						mBroadcastAddress = InetAddress.getByName(mTargetServerAddress);
						openSocket();
					}
				} catch (Exception e) {
					handleError("UDPClient:::Constructor", e.getMessage());
				}
			}

		};

		Thread thread = new Thread(r);
		thread.start();
		try {
			thread.join();
		} catch (InterruptedException e) {
			Log.i(TAG, "Exception joining thread.");
		}

	}

	private ArrayBlockingQueue<Message> getMessageQueue() {

		if(messageQueue == null){
			messageQueue = new ArrayBlockingQueue<Message>(MESSAGE_QUEUE_SIZE, true);
		}
		return messageQueue;
	}

	private String getMyIpAddress() {
		if (myIpAddress == null){
			myIpAddress = getInternalAddress();
		}
		return myIpAddress;
	}



	/** This BLOCKS while doing send **/
	public void sendData(ByteBuffer buffer, int sendCnt) {
		try {

			// Absolute puts leave the buffer position alone. The buffer must be array-backed and
			// hold at least 16 bytes, with the count at offset 4 and the epoch-millisecond
			// timestamp at offset 8.
			buffer.putInt(4,sendCnt);
			buffer.putLong(8, new Date().getTime());
			buffer.order(ByteOrder.BIG_ENDIAN);
			// The whole capacity is sent regardless of position or limit. The packet is kept so
			// resendData can send it again.
			packet = new DatagramPacket(buffer.array(), buffer.capacity(), mBroadcastAddress, mPort);
			mDatagramSocket.send(packet);
			Log.v(TAG, "sendData Thread:::$$$Sending$$$ " + String.valueOf(sendCounter));
			sendCounter++;

		}catch (SocketException e) {
			this.handleError("SendData", "Unable to Bind to Address: " + this.mTargetServerAddress + ", " + e.getMessage());
		}catch (Exception e) {
			this.handleError("SendData", "Error unable to send data packet" + e.getMessage());
		}

	}

	/**
	 * Sends the last packet from sendData again. Before any send, the error goes to handleError.
	 */
	public void resendData()
	{
		try {
			mDatagramSocket.send(packet);
			// sendCounter was already incremented, so minus one is the index of the packet being
			// resent.
			Log.v(TAG, "*****(resendData) Thread:::$$$RE-Sending$$$ " + String.valueOf(sendCounter - 1));

		} catch (Exception e) {
			this.handleError("resendData", "Error" + e.getMessage());
		}
	}

	public void startListening(IUDPListener udpListener) {
		this.mUDPListener = udpListener;
		Log.v(TAG, "startListening for UPD Data");

		try{
			// Old threads are stopped first so a second call does not leave two listeners on the
			// socket.
			killUDPThreads();

			// Open the Socket so we can listen
			if (getMyIpAddress() == null || !openSocket()){
				// Returns without starting threads when there is no device IP or the socket cannot
				// be opened; handleError has already been called.
				return;
			}

		}catch (Exception e){
			this.handleError("UDPClient:::startListening", e.getMessage());
			return;
		}

		// Start UDP Threads
		startUDPThreads();

	}

	public void stopListening() {
		Log.v(TAG, "stopListening for UDP Packets was called");
		killUDPThreads();

		// Close the Broadcast Socket
		this.closeSocket();

	}

	/** LISTENER THREADS *//** LISTENER THREADS **/
	/** LISTENER THREADS *//** LISTENER THREADS **/
	/** LISTENER THREADS *//** LISTENER THREADS **/

	private class ListenerThread extends Thread {

		private boolean wasCancelled = false;


		@Override
		public void run() {

			while (true){
				if(this.wasCancelled){
					return;
				}

				try {
					Log.v(TAG, "ListenerThread:::Starting to listen for UDP Packets");

					// The 3000 ms timeout wakes receive periodically so the loop can notice
					// wasCancelled.
					mDatagramSocket.setSoTimeout(3000);
					IsListenerThreadReady=true;
					while (true) {
						if (this.wasCancelled){

							return;
						}
						try {
							// Datagrams longer than 1024 bytes are truncated to this buffer.
							byte[] buf = new byte[1024];
							DatagramPacket packet = new DatagramPacket(buf, buf.length);
							mDatagramSocket.receive(packet);
							// put blocks while the queue holds 999 messages, stalling reception
							// until the dispatcher catches up.
							getMessageQueue().put(new Message(packet.getData(), packet.getLength()));
							Log.v(TAG, "ListenerThread:::$$$Received$$$ " + String.valueOf(receiveCounter));
							receiveCounter++;

						} catch (SocketTimeoutException e) {
							if(this.wasCancelled){
								return;
							}
							Log.v(TAG, "ListenerThread:::Timeout on Socket"); // this one is okay, nothing received
						} catch (Exception e) {
							if(!this.wasCancelled) {
								handleError("ListenerThread", e.getMessage());
							} else{
								return;
							}
						}

					}
				} catch (SocketException e) {

					if(!this.wasCancelled){
						handleError("ListenerThread:::SocketIO Exception: ", e.getMessage());
						// cancel sets wasCancelled, so the continue ends the thread at the top of
						// the loop.
						cancel();
						continue;
					}else{
						return;
					}

				} catch (Exception e){

					if(!this.wasCancelled){
						handleError("ListenerThread", e.getMessage());
						cancel();
						continue;
					}else{
						return;
					}

				}
			}// END WHILE LOOP
		}

		public void cancel() {
			try{
				Log.v(TAG, "Canceling Listener Thread for UDP Port: "  + mPort);
				this.wasCancelled = true;
				IsListenerThreadReady = false;
				// Closing the socket makes a blocked receive throw, which ends the loop.
				closeSocket();
			}catch (Exception e){
				handleError("ListenerThread 4", e.getMessage());
			}
		}

	}

	private class DispatcherThread extends Thread {

		public volatile boolean wasCancelled = false;

		@Override
		public void run() {

			while (true){
				if(this.wasCancelled){
					return;
				}

				try {
					Log.v(TAG, "DispatcherThread:::Starting Dispatcher Thread for UDP Packets");
					while (!this.wasCancelled) {
						// take blocks until a message arrives. killUDPThreads sets mIsCanceled and
						// this thread's flag, then adds an empty message so this wakes and exits.
						Message msg = getMessageQueue().take();
						if (mIsCanceled || this.wasCancelled) {
							this.wasCancelled = true;
							getMessageQueue().clear();
							return;
						}
						// A wake-up left by a dispatcher that ended while busy is skipped too.
						if (mUDPListener != null && msg != mKillMessage) {
							mUDPListener.onUDPMessageReceived(msg);
						}

					}

				} catch (Exception e) {

					if(!this.wasCancelled) {
						handleError("DispatcherThread:::", e.getMessage());
					} else{
						return;
					}

				}

			} // END WHILE LOOP

		}

		public void cancel() {
			Log.v(TAG, "Canceling Listener Thread for UDP Port: "  + mPort);
			this.wasCancelled = true;
		}

	}

	private boolean openSocket(){

		boolean socketOpened = false;
		if (mDatagramSocket != null && !mDatagramSocket.isClosed()) {
			Log.v(TAG, "UDP Socket is open, start Listening Thread");
			socketOpened = true;

		}else {
			Log.v(TAG, "UDP Socket was null, so Creating New one");
			try {
				// Binds to mPort on the device IP. A socket that is still open is reused instead.
				mDatagramSocket = new DatagramSocket(mPort, InetAddress.getByName(getMyIpAddress()));

				socketOpened = true;

			}catch (SocketException e) {
				this.handleError("OpenSocket", "SocketException: " + e.getMessage());
			}catch (UnknownHostException e){
				this.handleError("OpenSocket", "UnknownHostException: " + e.getMessage());
			}

		}

		return socketOpened;

	}

	private void closeSocket(){

		try{
			if(mDatagramSocket != null && !mDatagramSocket.isClosed()) {
				mDatagramSocket.close();
				Log.v(TAG, "Closing Socket Listener for UDP Port");
			}else{
				Log.v(TAG, "Socket Port was already closed, so no need to shut it down");
			}
		} catch (Exception e){
			handleError("CloseSocket", e.getMessage());
		}

	}

	private void startUDPThreads(){
		try {
			// This must be reset before the new dispatcher starts, or it would exit on its first
			// message.
			mIsCanceled = false;
			mListenerThread = new ListenerThread();
			mListenerThread.start();
			if (mDispatcherThread == null) {
				mDispatcherThread = new DispatcherThread();
				mDispatcherThread.start();
			}
		}catch (Exception e) {
			this.handleError("UDPClient:::startListening", e.getMessage());
		}

	}

	private void killUDPThreads(){

		mIsCanceled = true;
		if (mListenerThread != null) {
			mListenerThread.cancel();
			mListenerThread = null;
		}
		if (mDispatcherThread != null) {
			// The dispatcher's own flag is set first, so it still sees the cancel after a restart
			// clears mIsCanceled.
			mDispatcherThread.cancel();
			// Wakes only a running dispatcher. offer leaves a full queue as it is: the dispatcher
			// is then busy, not blocked in take, and ends at its next check of its flag.
			getMessageQueue().offer(mKillMessage);
			mDispatcherThread = null;
		}

	}

	private String getInternalAddress(){

		String myAddress = PhoneInfo.getInstance(mContext).getDeviceIp();

		// An empty address is treated as null. getMyIpAddress does not cache null, so the lookup
		// is retried on the next call.
		if(myAddress == null || myAddress.isEmpty()){
			handleError("UDPClient:::getInternalAddress", "Error cannot subscribe to UDP with a null IP address, notifying via Error Thread to Listener now");
			myAddress = null;
		}

		return myAddress;

	}

	/** ERROR/EXCEPTION HANDLER FOR THREADS *//** ERROR/EXCEPTION HANDLER FOR THREADS **/
	/** ERROR/EXCEPTION HANDLER FOR THREADS *//** ERROR/EXCEPTION HANDLER FOR THREADS **/
	/** ERROR/EXCEPTION HANDLER FOR THREADS *//** ERROR/EXCEPTION HANDLER FOR THREADS **/

	private void handleError(String where, String message){

		// Errors are dropped while no listener is set.
		if(mUDPListener != null){
			Log.v(TAG, "ErrorRunnable Thread:::Passing Error to Listener for Canceling or Logging");
			mUDPListener.onErrorOccurred(String.valueOf(where + ":::" + message));
		}
	}

}
