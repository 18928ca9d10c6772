/*
 * Runs the payment service from stubs/ as a separate Java process on a free loopback port, waits
 * until it accepts connections, and destroys it after all tests. Each test builds the request JSON
 * from request(), changes or drops one field, and passes it to LoanPayment through the
 * DalsatecBackendProxy interface. It then parses the returned backendOutput and log_str strings.
 * The static port is shared state: request(), the unreachable-endpoint case and the sample run all
 * depend on startService having set it first.
 */
package com.dalsatec.cps.payment.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalsatec.backend.DalsatecBackendProxy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Calls LoanPayment as the IVR's backend host does, against the payment service stand-in in stubs/,
 * which these tests start themselves.
 */
class LoanPaymentTest {
	static Process service;
	static int port;

	@BeforeAll
	static void startService() throws Exception {
		// Binding port 0 lets the OS choose a port, which freePort releases again before the
		// service binds it.
		port = freePort();
		service = new ProcessBuilder(java(), "stubs/CPSPaymentUmbrellaService.java", String.valueOf(port))
				.inheritIO().start();
		// Polls every 200 ms for up to 60 seconds. The first connection that succeeds means the
		// service is listening.
		long deadline = System.currentTimeMillis() + 60000;
		while (true) {
			try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
				return;
			} catch (IOException e) {
				// Rethrows the last connection error once the child process has exited or the
				// deadline has passed, so a service that fails to start fails the setup at once.
				if (!service.isAlive() || System.currentTimeMillis() > deadline) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
	}

	@AfterAll
	static void stopService() {
		service.destroy();
	}

	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static String java() {
		// Uses the Java installation running the tests to start the child JVMs.
		return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
	}

	// The sample run's input, pointed at the stand-in
	static JSONObject request() {
		JSONObject json = new JSONObject("""
				{"SSN":"999999999","CreditApplication":"CLA","CreditAccountNumber":"90000000000001",
				"DebitApplication":"DDA","DebitAccountNumber":"123456789124","RoutingNumber":"021000021",
				"IVRAppl":"K","channelID":"AR","userID":"","address1":"100 MAIN ST","city":"CHARLOTTE",
				"state":"NC","zipcode":"28200-0000","firstname":"JOHN","lastname":"DOE",
				"primaryphonenumber":"(000)000-0000","accountnumber":"90000000000001","accounttype":"CLA",
				"paymentaccountnumber":"00000000000002","paymentaccounttype":"CHECKING","applyTo":"REGULAR",
				"paymentamount":"472.03","fullname":"JOHN Q DOE","paymentfee":"0.00","paymenttype":"ACH",
				"totalpaymentamount":"473.02","clientshortname":"EXAMPLECLIENT","password":"secret",
				"paymentsource":"TEL","username":"testuser","sessionID":"ABCD-EFGH-IJKL","ANI":"5555550100",
				"webServicesTimeout":"5000"}""");
		// Added after parsing because the port is only known once startService has run.
		return json.put("webServicesEndpoint", "http://localhost:" + port + "/CPSPaymentUmbrellaEndpoint1");
	}

	static JSONObject call(JSONObject input) {
		DalsatecBackendProxy proxy = new LoanPayment();
		return proxy.callBackend(input);
	}

	@Test
	void acceptedPaymentAnswersTheServiceStatusAndLogsTheAccounts() {
		// Unescaped, these would make the payment XML malformed and the service would refuse it
		JSONObject output = call(request().put("fullname", "JOHN & JANE <DOE>"));

		JSONObject backendOutput = new JSONObject(output.getString("backendOutput"));
		// Accepted because the amount 472.03 is positive and routing number 021000021 passes the
		// checksum: 3(0+0+0) + 7(2+0+2) + (1+0+1) = 30, divisible by 10.
		assertEquals("0", backendOutput.getString("retCode"));
		JSONObject status = backendOutput.getJSONObject("CPSPaymentResponse").getJSONObject("status");
		assertEquals("0", status.getString("statusCD"));
		assertEquals("Payment of 472.03 from account 123456789124 to account 90000000000001 accepted",
				status.getString("statusDesc"));
		JSONObject log = new JSONObject(output.getString("log_str"));
		assertEquals("0", log.getString("retCode"));
		assertEquals("Success", log.getString("returnMessage"));
		// The log takes its accounts from DebitAccountNumber and CreditAccountNumber, matching the
		// service's statusDesc.
		assertEquals("123456789124", log.getString("FROM Account"));
		assertEquals("90000000000001", log.getString("TO Account"));
	}

	@Test
	void declinedPaymentAnswersTheStatusAndLogsThePaymentStatus() {
		// Changing the last digit to 2 raises the checksum to 31, so the service declines the
		// payment with status 1 and payment status 102.
		JSONObject output = call(request().put("RoutingNumber", "021000022"));
		assertEquals("{\"retCode\":\"1\",\"returnMessage\":\"Payment declined\"}", output.getString("backendOutput"));
		JSONObject log = new JSONObject(output.getString("log_str"));
		assertEquals("102", log.getString("PaymentResponseStatus"));
		assertEquals("Invalid routing number 021000022", log.getString("PaymentResponseStatusDesc"));
		assertEquals("123456789124", log.getString("FROM Account"));

		// No payment status in the reply: the log holds the text null
		output = call(request().put("SSN", "12345"));
		// SSN 12345 fails the service's nine-digit check, so it answers status 2 with no payment
		// response.
		assertEquals("2", new JSONObject(output.getString("backendOutput")).getString("retCode"));
		log = new JSONObject(output.getString("log_str"));
		assertEquals("null", log.getString("PaymentResponseStatus"));
		assertEquals("null", log.getString("PaymentResponseStatusDesc"));
	}

	@Test
	void failuresAnswerMinusOneWithoutLogString() throws IOException {
		JSONObject missingPaymentKey = request();
		missingPaymentKey.remove("paymentamount");
		JSONObject noSessionID = request();
		noSessionID.remove("sessionID");
		// Nothing binds this port after freePort releases it, so the connection is refused.
		String nothingListens = "http://localhost:" + freePort() + "/CPSPaymentUmbrellaEndpoint1";

		assertFailure(call(missingPaymentKey), "org.json.JSONException");
		// "5s" is not an integer, so reading the timeout fails before any request is sent.
		assertFailure(call(request().put("webServicesTimeout", "5s")), "java.lang.NumberFormatException");
		assertFailure(call(noSessionID), "org.json.JSONException");
		assertFailure(call(request().put("webServicesEndpoint", nothingListens)), "java.net.ConnectException");
	}

	static void assertFailure(JSONObject output, String exception) {
		JSONObject backendOutput = new JSONObject(output.getString("backendOutput"));
		assertEquals("-1", backendOutput.getString("retCode"));
		assertTrue(backendOutput.getString("returnMessage").startsWith(exception), backendOutput.toString());
		// Failures put only the exception, with retCode -1, in backendOutput and leave log_str
		// out.
		assertFalse(output.has("log_str"));
	}

	@Test
	void sampleRunPrintsTheAcceptedPayment() throws Exception {
		// Axis reads the proxy setting once per JVM, so main runs in a JVM of its own
		Process sample = new ProcessBuilder(java(), "-Dhttp.proxyHost=localhost", "-Dhttp.proxyPort=" + port, "-cp",
				System.getProperty("java.class.path"), LoanPayment.class.getName()).redirectErrorStream(true).start();
		// Reading all output before waitFor keeps a full pipe from blocking the child. Merging
		// stderr also captures the logger's lines.
		String printed = new String(sample.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// waitFor returns false if the child is still running after 60 seconds.
		assertTrue(sample.waitFor(60, TimeUnit.SECONDS));

		assertTrue(printed.contains("backend Output : {\"retCode\":\"0\""), printed);
		assertTrue(printed.contains("Log String : {\"retCode\":\"0\",\"returnMessage\":\"Success\""), printed);
		// The Backend logger writes the input with the password masked, and the status line
		assertTrue(printed.contains("\"password\":\"****\"") && !printed.contains("<password>"), printed);
		assertTrue(printed.contains("CPSPaymentUmbrellaEndpoint1 status : Success Return code : 0"), printed);
	}
}
