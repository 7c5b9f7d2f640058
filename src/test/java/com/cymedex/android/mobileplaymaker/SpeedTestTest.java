package com.cymedex.android.mobileplaymaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import comTest.example.mobile.analytics.interfaces.ISocketIOListener;
import comTest.example.mobile.analytics.interfaces.ISocketIOTesterListener;
import comTest.example.mobile.analytics.interfaces.IUDPTesterListener;
import comTest.example.mobile.analytics.models.KeyValue;
import comTest.example.mobile.analytics.models.SocketMessage;
import comTest.example.mobile.analytics.models.TestResult;
import comTest.example.mobile.analytics.models.TestResult.protocolType;
import comTest.example.mobile.analytics.utils.PhoneInfo;
import comTest.example.mobile.analytics.utils.SocketIOClient;
import comTest.example.mobile.analytics.utils.SocketIOTester;
import comTest.example.mobile.analytics.utils.TimeOutWatcher;
import comTest.example.mobile.analytics.utils.UDPTester;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

// The speed test the launcher activity runs on resume (UDP echo, then socket.io echo), the
// results it posts to the EventService stand-in, and the figures TestResult computes for them.
@RunWith(RobolectricTestRunner.class)
public class SpeedTestTest
{
	/** The 28 name/value pairs of each posted event (TestResult.getHashMapForSoapCall). */
	private static final List<String> DATA_KEYS = Arrays.asList("Test_Protocol", "Start_Timestamp_Of_Test",
			"End_Timestamp_Of_Test", "Carrier", "Device_Manufacturer", "Device_Model", "OS_Version", "Connection_Type",
			"Packet_Size", "Num_Sent_Packets", "Num_Received_Packets", "Num_Dropped_Packets", "Num_Malformed_Packets",
			"Num_Out_Of_Order_Packets", "Delay_Used", "Min_Latency", "Max_Latency", "Avg_Latency", "Total_Test_Time",
			"Test_Result", "Is_Rooted", "Packet_Retry_Count", "Single_Retries", "Double_Retries", "Retries_Failed",
			"Duplicate_Packet_Received_Count", "Test_Errors", "Info_Retrieval_Errors");

	private final AppDriver app = new AppDriver();

	@After
	public void stop()
	{
		app.stop();
		PhoneInfo.clearInstance();
	}

	// ---- through the running app

	/**
	 * The activity's onResume runs 10 packets of 1000 bytes 1000 ms apart over UDP, then over
	 * socket.io, then posts one event per protocol. Without a usable device address (PhoneInfo
	 * finds no non-loopback IPv4, e.g. in a network namespace with only lo) the UDP test ends at
	 * once with the code's own error, and the socket.io test still runs: the expectations for the
	 * UDP event follow the address the code itself picks and the echoes the stand-in sent back.
	 */
	@Test
	public void onResumeBothEchoTestsRunAndPostTheirResults() throws Exception
	{
		StandIns.start(new File("stubs/data/site-keypad.script"));
		StandIns.webServices.clearEvents();
		int echoedBefore = StandIns.udpEcho.echoed();

		app.start();
		assertTrue("two events posted", app.runUntil(() -> StandIns.webServices.events().size() >= 2, 60000));
		app.run(500);
		int echoed = StandIns.udpEcho.echoed() - echoedBefore;
		boolean hasAddress = !PhoneInfo.getInstance(app.controller.get()).getDeviceIp().isEmpty();

		List<Map<String, String>> events = StandIns.webServices.events();
		assertEquals(2, events.size());
		Map<String, Map<String, String>> byName = new HashMap<String, Map<String, String>>();
		for (Map<String, String> e : events) {
			byName.put(e.get("Name"), e);
			assertTrue(e.toString(), e.get("Time").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d.*"));
			Map<String, String> data = new LinkedHashMap<String, String>(e);
			data.keySet().removeAll(Arrays.asList("Name", "Source", "Time"));
			assertEquals(new HashSet<String>(DATA_KEYS), data.keySet());
			assertEquals(Build.MODEL, e.get("Device_Model"));
			assertEquals(Build.MANUFACTURER, e.get("Device_Manufacturer"));
			assertEquals(Build.VERSION.RELEASE, e.get("OS_Version"));
		}

		Map<String, String> socketIo = byName.get("MobileNextGenTest2.socketio");
		assertEquals(byName.keySet().toString(), "SOCKET_IO", socketIo.get("Test_Protocol"));
		assertAllTenBack(socketIo);
		assertEquals(socketIo.toString(), "", socketIo.get("Test_Errors"));

		Map<String, String> udp = byName.get("MobileNextGenTest2.udp");
		assertEquals(byName.keySet().toString(), "UDP", udp.get("Test_Protocol"));
		if (hasAddress) {
			// every packet echoed once, none resent (Num_Sent counts resends), none malformed
			assertEquals(10, echoed);
			assertAllTenBack(udp);
			assertEquals(udp.toString(), "0", udp.get("Packet_Retry_Count"));
			assertEquals(udp.toString(), "0", udp.get("Duplicate_Packet_Received_Count"));
		} else {
			assertEquals(0, echoed);
			assertEquals(udp.toString(), "0", udp.get("Num_Sent_Packets"));
			assertEquals(udp.toString(), "0", udp.get("Num_Received_Packets"));
			assertEquals(udp.toString(), "-1", udp.get("Avg_Latency"));
			assertEquals(udp.toString(), "FAIL", udp.get("Test_Result"));
			assertTrue(udp.toString(), udp.get("Test_Errors").contains("null IP address"));
		}
	}

	/** A run of 10 packets of 1000 bytes 1000 ms apart in which each packet came back once, well formed. */
	private static void assertAllTenBack(Map<String, String> e)
	{
		String all = e.toString();
		assertEquals(all, "1000", e.get("Packet_Size"));
		assertEquals(all, "1000", e.get("Delay_Used"));
		assertEquals(all, "10", e.get("Num_Sent_Packets"));
		assertEquals(all, "10", e.get("Num_Received_Packets"));
		assertEquals(all, "0", e.get("Num_Dropped_Packets"));
		assertEquals(all, "0", e.get("Num_Malformed_Packets"));
		assertEquals(all, "0", e.get("Num_Out_Of_Order_Packets"));
		assertEquals(all, "PASS", e.get("Test_Result"));
		long min = Long.parseLong(e.get("Min_Latency")), avg = Long.parseLong(e.get("Avg_Latency")),
				max = Long.parseLong(e.get("Max_Latency"));
		assertTrue(all, 0 <= min && min <= avg && avg <= max && max < 1000);
		// the last packet leaves 9 delays after the first
		assertTrue(all, Long.parseLong(e.get("Total_Test_Time")) >= 9000);
	}

	// ---- the figures, through TestResult as the testers hand it their lists and counts

	private static ArrayList<Integer> ids(Integer... ids)
	{
		return new ArrayList<Integer>(Arrays.asList(ids));
	}

	private static ArrayList<Integer> firstIds(int count)
	{
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < count; i++) ids.add(i);
		return ids;
	}

	/** Computes the result as the testers do, from the latencies, received and sent ids; returns the posted pairs. */
	private static Map<String, String> compute(TestResult r, protocolType protocol, ArrayList<Integer> received,
			ArrayList<Integer> sent, long... latencies)
	{
		for (long l : latencies) r.getPacketLatencyList().add(l);
		r.setCalculatedValues(RuntimeEnvironment.getApplication(), received, sent, protocol);
		return r.getHashMapForSoapCall();
	}

	@Test
	public void droppedEchoesCountOnceAgainstThePassPercentage()
	{
		TestResult r = new TestResult();
		r.setNumPacketsSent(10);
		// 7 of 10 came back, one of them after a later one
		Map<String, String> m = compute(r, protocolType.SOCKET_IO, ids(0, 1, 2, 4, 3, 5, 6), firstIds(10),
				5, 5, 5, 5, 5, 5, 5);

		assertEquals("3", m.get("Num_Dropped_Packets"));
		assertEquals("1", m.get("Num_Out_Of_Order_Packets"));
		assertEquals("7", m.get("Num_Received_Packets"));
		assertEquals(0.7, r.getPercentagePassed(), 1e-9);
		assertEquals(0.3, r.getPercentageFailed(), 1e-9);
		assertEquals("FAIL", m.get("Test_Result"));
	}

	@Test
	public void aMalformedEchoCountsAgainstThePassPercentage()
	{
		// UDP: one of the 10 echoes came back short, was resent and echoed again: 11 sent, 11
		// arrived, 1 malformed, every id back
		TestResult r = new TestResult();
		r.mActualNumSent = 11;
		r.mActualNumReceived = 11;
		r.setNumMalFormedPackets(1);
		Map<String, String> m = compute(r, protocolType.UDP, firstIds(10), firstIds(10), 1, 1, 1, 1, 1, 1, 1, 1, 1, 1);

		assertEquals("0", m.get("Num_Dropped_Packets"));
		assertEquals("1", m.get("Num_Malformed_Packets"));
		assertEquals("11", m.get("Num_Sent_Packets"));
		assertEquals("11", m.get("Num_Received_Packets"));
		assertEquals(10.0 / 11, r.getPercentagePassed(), 1e-9);
		assertEquals("FAIL", m.get("Test_Result"));
	}

	// ---- the testers and their parts, run directly against the echo stand-ins

	/** The app's own host name for the echo servers (the hosts file points it at the stand-ins). */
	private static final String HOST = "http://nextgen.stage.gamehost.example";

	/** Keeps the results a tester reports. */
	private static class Results implements ISocketIOTesterListener, IUDPTesterListener
	{
		final List<TestResult> results = new CopyOnWriteArrayList<TestResult>();

		public void onSocketIOTestCompleted(TestResult test) { results.add(test); }
		public void onUDPTestCompleted(TestResult test) { results.add(test); }
		public void onSocketIOStatusUpdate(int statusCode) {}
		public void onSocketIOError(String message) {}
		public void onSocketIOConnected() {}
		public void onSocketIODisconnected() {}
		public void onUDPStatusUpdate(int statusCode) {}
		public void onUDPError(String message) {}
		public void onTestingComplete() {}
	}

	@Test
	public void aSocketIoTestSendsPacketsOfTheSizeAsked() throws Exception
	{
		StandIns.start(new File("stubs/data/site-keypad.script"));
		Results l = new Results();
		new SocketIOTester(RuntimeEnvironment.getApplication(), 9011, HOST).startTest(3, 1200, 200, l);
		assertTrue("a result", app.runUntil(() -> l.results.size() == 1, 15000));

		Map<String, String> m = l.results.get(0).getHashMapForSoapCall();
		assertEquals(m.toString(), "1200", m.get("Packet_Size"));
		assertEquals(m.toString(), "3", m.get("Num_Received_Packets"));
		assertEquals(m.toString(), "0", m.get("Num_Malformed_Packets"));
		assertEquals(m.toString(), "PASS", m.get("Test_Result"));
	}

	/**
	 * A second test on the same tester reports a result of its own, with only its own errors and
	 * the first result left as it was. The socket.io tester's server port has nothing on it; the
	 * UDP tester ends at once without a device address, or runs against the echo with one.
	 */
	@Test
	public void aSecondTestOnTheSameTesterReportsItsOwnResult() throws Exception
	{
		StandIns.start(new File("stubs/data/site-keypad.script"));
		Context context = RuntimeEnvironment.getApplication();
		int closedPort;
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		SocketIOTester socketIo = new SocketIOTester(context, closedPort, HOST);
		UDPTester udp = new UDPTester(context, 15001, HOST);
		Results socketIoResults = new Results(), udpResults = new Results();

		socketIo.startTest(3, 1000, 200, socketIoResults);
		udp.startTest(2, 1000, 300, udpResults);
		assertTrue("first results", app.runUntil(() -> socketIoResults.results.size() == 1 && udpResults.results.size() == 1, 15000));
		app.run(300);
		List<String> socketIoErrors = new ArrayList<String>(socketIoResults.results.get(0).getTestErrors());
		List<String> udpErrors = new ArrayList<String>(udpResults.results.get(0).getTestErrors());
		assertFalse(socketIoErrors.isEmpty());

		socketIo.startTest(3, 1000, 200, socketIoResults);
		udp.startTest(2, 1000, 300, udpResults);
		assertTrue("second results", app.runUntil(() -> socketIoResults.results.size() == 2 && udpResults.results.size() == 2, 15000));
		for (Results r : Arrays.asList(socketIoResults, udpResults))
			assertNotSame(r.results.get(0), r.results.get(1));
		assertEquals(socketIoErrors, socketIoResults.results.get(0).getTestErrors());
		assertEquals(socketIoErrors.size(), socketIoResults.results.get(1).getTestErrors().size());
		assertEquals(udpErrors, udpResults.results.get(0).getTestErrors());
		assertEquals(udpErrors.size(), udpResults.results.get(1).getTestErrors().size());
	}

	/** Canceled at once (the screen left) with no delay between packets: nothing is sent or reported. */
	@Test
	public void aCanceledSocketIoTestReportsNoResult() throws Exception
	{
		StandIns.start(new File("stubs/data/site-keypad.script"));
		Results l = new Results();
		SocketIOTester tester = new SocketIOTester(RuntimeEnvironment.getApplication(), 9011, HOST);
		tester.startTest(3, 1000, 0, l);
		tester.cancelTest();
		// the timeout after the last packet is 5 s
		app.run(7000);
		assertEquals(0, l.results.size());
	}

	@Test
	public void restartingTheSocketIoClientDeliversNoWakeUpMessage() throws Exception
	{
		StandIns.start(new File("stubs/data/site-keypad.script"));
		final List<String> delivered = new CopyOnWriteArrayList<String>();
		final CountDownLatch connected = new CountDownLatch(1), busy = new CountDownLatch(1), release = new CountDownLatch(1);
		ISocketIOListener listener = new ISocketIOListener() {
			public void onSocketIOMessageReceived(SocketMessage packet)
			{
				delivered.add(packet.EventId);
				busy.countDown();
				try { release.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) {}
			}
			public void onErrorOccurred(String message) {}
			public void onConnected() { connected.countDown(); }
			public void onDisconnected() {}
		};
		SocketIOClient client = new SocketIOClient(RuntimeEnvironment.getApplication(), HOST + ":9011", "");
		client.startListening(listener);
		assertTrue("connected", connected.await(10, TimeUnit.SECONDS));
		client.sendData("ECHO", "{id:%s,ts:%s,content:%s}", "0", "A");
		assertTrue("echo delivered", busy.await(10, TimeUnit.SECONDS));
		// again while its dispatcher hands on the echo
		client.startListening(listener);
		Thread.sleep(300);
		release.countDown();
		Thread.sleep(300);
		client.stopListening();
		assertEquals(Arrays.asList("ECHO"), delivered);
	}

	@Test
	public void aStoppedTimeOutWatchStaysStoppedAfterASecondStart()
	{
		TimeOutWatcher watch = new TimeOutWatcher();
		final int[] fired = {0};
		watch.setTimeOutListener(() -> fired[0]++);
		watch.startTimeOutWatch(1000);
		watch.startTimeOutWatch(1000);
		watch.stopTimeOutWatch();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(0, fired[0]);
	}

	@Test
	public void deviceInfoHasItsRomVersionAndNoRootWithoutAnSuBinary()
	{
		Context context = RuntimeEnvironment.getApplication();
		// the lookup tool runs and finds no su binary: it prints nothing
		PhoneInfo noSu = new PhoneInfo(context) {
			@Override
			public ArrayList<String> executeCommand(SHELL_CMD shellCmd)
			{
				return new ArrayList<String>();
			}
		};
		assertFalse(noSu.getIsDeviceRooted());

		Set<String> keys = new HashSet<String>();
		for (KeyValue pair : PhoneInfo.getInstance(context).getPhoneInfoAsKeyValueMap()) keys.add(pair.getKey());
		assertTrue(keys.toString(), keys.contains("ROM Version"));
	}
}
