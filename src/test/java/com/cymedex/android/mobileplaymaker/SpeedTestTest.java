package com.cymedex.android.mobileplaymaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import comTest.example.mobile.analytics.models.TestResult;
import comTest.example.mobile.analytics.models.TestResult.protocolType;
import comTest.example.mobile.analytics.utils.PhoneInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Job 17: the speed test the launcher activity runs on resume (UDP echo, then socket.io echo), the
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
}
