/*
 * Sends a loan payment request to a SOAP payment service and turns the reply into JSON strings for
 * the caller. callBackend reads account, customer and connection fields from a JSONObject and
 * fills a generated request object. Into that object it nests an XML payment document built by
 * getPaymentsRequest, which escapes each value with escapeXml. It then calls the generated stub at
 * the endpoint and timeout given in the input, and the reply's status code chooses between a
 * success result holding the serialized payment response and a failure result holding status
 * texts; an exception yields retCode -1. main runs one call with sample input and prints both
 * result fields.
 */
package com.dalsatec.cps.payment.client;

import com.bbt.www.schemas.BBT.CallCenterServices._1_0.CPSPaymentUmbrella.CPSPaymentUmbrellaReply;
import com.bbt.www.schemas.BBT.CallCenterServices._1_0.CPSPaymentUmbrella.CPSPaymentUmbrellaRequest;
import com.example.xmlns._1225396547753.CPSPaymentUmbrellaInterfaceEndpoint1BindingStub;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalsatec.backend.DalsatecBackendProxy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class LoanPayment implements DalsatecBackendProxy {
	/**
	 * Instance logger for the "Backend" category; callBackend writes the masked input at debug
	 * level, status lines and the serialized reply at info level, and failures at error level.
	 */
	Logger logger = LogManager.getLogger("Backend");

	/**
	 * Sample input holding every key that callBackend and getPaymentsRequest read; removing any of
	 * them would turn the call into a retCode -1 result.
	 */
	public static void main(String[] args) {
		try {
			JSONObject jsonParamforWs = new JSONObject();

			jsonParamforWs.put("SSN", "999999999");
			jsonParamforWs.put("CreditApplication", "CLA");
			jsonParamforWs.put("CreditAccountNumber", "90000000000001");
			jsonParamforWs.put("DebitApplication", "DDA");
			jsonParamforWs.put("DebitAccountNumber", "123456789124");
			jsonParamforWs.put("RoutingNumber", "021000021");
			jsonParamforWs.put("IVRAppl", "K");
			jsonParamforWs.put("channelID", "AR");
			jsonParamforWs.put("userID", "");
			jsonParamforWs.put("address1", "100 MAIN ST");
			jsonParamforWs.put("city", "CHARLOTTE");
			jsonParamforWs.put("state", "NC");
			jsonParamforWs.put("zipcode", "28200-0000");
			jsonParamforWs.put("firstname", "JOHN");
			jsonParamforWs.put("lastname", "DOE");
			jsonParamforWs.put("primaryphonenumber", "(000)000-0000");
			jsonParamforWs.put("accountnumber", "90000000000001");
			jsonParamforWs.put("accounttype", "CLA");
			jsonParamforWs.put("paymentaccountnumber", "00000000000002");
			jsonParamforWs.put("paymentaccounttype", "CHECKING");
			jsonParamforWs.put("applyTo", "REGULAR");
			jsonParamforWs.put("paymentamount", "472.03");
			jsonParamforWs.put("fullname", "JOHN Q DOE");
			jsonParamforWs.put("paymentfee", "0.00");
			jsonParamforWs.put("paymenttype", "ACH");
			jsonParamforWs.put("totalpaymentamount", "473.02");
			jsonParamforWs.put("clientshortname", "EXAMPLECLIENT");
			jsonParamforWs.put("password", "<password>");
			jsonParamforWs.put("paymentsource", "TEL");
			jsonParamforWs.put("username", "testuser");
			jsonParamforWs.put("sessionID", "ABCD-EFGH-IJKL");
			jsonParamforWs.put("ANI", "5555550100");
			// The timeout is a string of milliseconds that callBackend parses with
			// Integer.parseInt; a non-numeric value fails the call before the SOAP operation runs.
			jsonParamforWs.put("webServicesTimeout", "5000");
			jsonParamforWs.put("webServicesEndpoint",
					"http://webservicetest.example:81/TIBCO_PH24IVR_TESTU/Processes/ProcessStarters/SOAPServiceStarters/CPSPaymentUmbrellaService.serviceagent/CPSPaymentUmbrellaEndpoint1");

			JSONObject output = new LoanPayment().callBackend(jsonParamforWs);
			// backendOutput is JSON text held as a string, not a nested object. If callBackend hit
			// an exception, log_str was put as null, which leaves the key absent, so this
			// getString throws and the catch below prints its message.
			System.out.println("backend Output : " + output.getString("backendOutput"));
			System.out.println("Log String : " + output.getString("log_str"));

		} catch (Exception e) {
			System.err.println("Failed to parse wsdl input or output. " + e.getMessage());
		}
	}

	/**
	 * Exceptions are caught and reported as retCode -1 in backendOutput rather than thrown. The
	 * returned object holds backendOutput, a JSON string for the caller, and log_str, a shorter
	 * JSON string with the status and both account numbers for logging.
	 */
	public JSONObject callBackend(JSONObject requestParameters) {
		JSONObject retObj = new JSONObject();
		String endPoint = null;
		String wsTimeout = null;
		String log_str = null;
		String paymentResponseStatusCD = null;
		String paymentResponseStatusDesc = null;
		String logKey = "";
		try {
			try {
				// When the input has no logKey, getString throws and the catch below builds the
				// prefix instead.
				logKey = requestParameters.getString("logKey");
			} catch (JSONException je) {
				// Built from the session and caller ids, e.g. "SessionID= ABCD-EFGH-IJKL ANI=
				// 5555550100 "; if either key is missing too, this exception reaches the outer
				// catch.
				logKey = "SessionID= " + requestParameters.getString("sessionID") + " ANI= "
						+ requestParameters.getString("ANI") + " ";
			}
			// Log a copy of the input with the password masked
			JSONObject loggedParameters = new JSONObject(requestParameters.toString());
			// The copy is parsed from the input's text, so masking changes only the logged object;
			// the real password still goes into the payment XML.
			if (loggedParameters.has("password")) {
				loggedParameters.put("password", "****");
			}
			logger.debug(logKey + " Input to LoanPayment Proxy from Composer: " + loggedParameters.toString());
			CPSPaymentUmbrellaRequest cpsPaymentUmbrellaRequest = new CPSPaymentUmbrellaRequest();

			// Each getString throws a JSONException for a missing key, which ends the call with
			// retCode -1 before anything is sent.
			cpsPaymentUmbrellaRequest.setChannelInd(requestParameters.getString("channelID"));
			cpsPaymentUmbrellaRequest.setCreditAccountNumber(requestParameters.getString("CreditAccountNumber"));
			cpsPaymentUmbrellaRequest.setCreditApplication(requestParameters.getString("CreditApplication"));
			cpsPaymentUmbrellaRequest.setDebitAccountNumber(requestParameters.getString("DebitAccountNumber"));
			cpsPaymentUmbrellaRequest.setDebitApplication(requestParameters.getString("DebitApplication"));
			cpsPaymentUmbrellaRequest.setIVRAppl(requestParameters.getString("IVRAppl"));
			cpsPaymentUmbrellaRequest.setRoutingNumber(requestParameters.getString("RoutingNumber"));
			cpsPaymentUmbrellaRequest.setSSN(requestParameters.getString("SSN"));
			cpsPaymentUmbrellaRequest.setUserID(requestParameters.getString("userID"));
			endPoint = requestParameters.getString("webServicesEndpoint");
			wsTimeout = requestParameters.getString("webServicesTimeout");

			// The whole XML payment document travels as one string field of the request; building
			// it before the stub means a missing payment field stops the call early.
			cpsPaymentUmbrellaRequest.setPaymentString(getPaymentsRequest(requestParameters));

			CPSPaymentUmbrellaInterfaceEndpoint1BindingStub services = new CPSPaymentUmbrellaInterfaceEndpoint1BindingStub();

			// Standard JAX-RPC property that points the stub at the endpoint taken from the input.
			services._setProperty("javax.xml.rpc.service.endpoint.address", endPoint);
			services.setTimeout(Integer.parseInt(wsTimeout));

			CPSPaymentUmbrellaReply cpsPaymentUmbrellaReply = services
					.CPSPaymentUmbrellaOperation(cpsPaymentUmbrellaRequest);
			// The reply status code must be numeric; a non-numeric code, or a reply without a
			// status, raises an exception and the result becomes retCode -1. Parsing also drops
			// leading zeros, so a code "07" is reported as "7".
			int retCode = Integer.parseInt(cpsPaymentUmbrellaReply.getStatus().getStatusCD());

			logger.info(
					endPoint + " status : " + cpsPaymentUmbrellaReply.getStatus().getStatusDesc() + " Return code : "
							+ retCode);

			// Only code 0 counts as success; any other number, negative ones included, takes the
			// failure branch.
			if (retCode == 0) {
				ObjectMapper om = new ObjectMapper();
				// Jackson serializes the payment response by its bean properties. The
				// pretty-printed text is then stripped of line breaks, so "{\n  \"a\" : 1\n}"
				// becomes "{  \"a\" : 1}" with the indentation spaces kept.
				String jsonCPSPaymentResponse = om.writerWithDefaultPrettyPrinter()
						.writeValueAsString(cpsPaymentUmbrellaReply.getCPSPaymentResponse());
				// Two-character line breaks are removed first; in the other order each "\r" would
				// survive once its "\n" was gone.
				jsonCPSPaymentResponse = jsonCPSPaymentResponse.replaceAll("\r\n", "");
				jsonCPSPaymentResponse = jsonCPSPaymentResponse.replaceAll("\n", "");
				logger.info("CPSPaymentResponse :" + jsonCPSPaymentResponse);

				// The serialized response is spliced in unquoted, so backendOutput parses as an
				// object with retCode "0" and a nested CPSPaymentResponse.
				retObj.put("backendOutput", "{\"retCode\":\"0\"" + ",\"CPSPaymentResponse\":" + jsonCPSPaymentResponse
						+ "}");

				// JSONObject.quote escapes the status text and wraps it in quotes, and
				// String.valueOf turns a null description into the text "null". The account
				// numbers are inserted as given, without escaping.
				log_str = "{\"retCode\":\"" + retCode + "\",\"returnMessage\":" + JSONObject.quote(String.valueOf(cpsPaymentUmbrellaReply.getStatus().getStatusDesc())) + "," + "\"FROM Account\":\"" + requestParameters.getString("DebitAccountNumber") 
					+ "\",\"TO Account\":\"" + requestParameters.getString("CreditAccountNumber") + "\"}";

			} else {
				retObj.put("backendOutput", "{\"retCode\":\"" + retCode + "\",\"returnMessage\":"
						+ JSONObject.quote(String.valueOf(cpsPaymentUmbrellaReply.getStatus().getStatusDesc())) + "}");

				// Both checks are needed because a failed reply may lack the inner payment
				// response or its status; then both payment fields stay null and appear in log_str
				// as "null".
				if(cpsPaymentUmbrellaReply.getCPSPaymentResponse()!=null && cpsPaymentUmbrellaReply.getCPSPaymentResponse().getStatus()!=null) {
					paymentResponseStatusCD = cpsPaymentUmbrellaReply.getCPSPaymentResponse().getStatus().getStatusCD();
					paymentResponseStatusDesc = cpsPaymentUmbrellaReply.getCPSPaymentResponse().getStatus().getStatusDesc();
				}
				log_str = "{\"retCode\":\"" +  retCode + "\",\"returnMessage\":"
						+ JSONObject.quote(String.valueOf(cpsPaymentUmbrellaReply.getStatus().getStatusDesc())) +",\"PaymentResponseStatus\":\"" + paymentResponseStatusCD 
						+"\",\"PaymentResponseStatusDesc\":"+JSONObject.quote(String.valueOf(paymentResponseStatusDesc))+"," + "\"FROM Account\":\""
						+ requestParameters.getString("DebitAccountNumber") + "\",\"TO Account\":\""
						+ requestParameters.getString("CreditAccountNumber") + "\"}";
			}

		} catch (Exception e) {
			// The stack trace goes to standard error in addition to the error log line below.
			e.printStackTrace();
			// endPoint and wsTimeout are still null here when the failure came before they were
			// read.
			logger.error("While calling the WS at " + endPoint + " with timeout [" + wsTimeout + " ms]," + " got exception - "
					+ e.getMessage());
			try {
				// e.toString() keeps the exception class name along with its message, and quote
				// keeps backendOutput valid JSON.
				retObj.put("backendOutput", "{\"retCode\":\"-1\"" + ",\"returnMessage\":" + JSONObject.quote(e.toString()) + "}");
			} catch (JSONException e1) {
			}
		} finally {
			try {
				// Runs on every path. After an exception log_str is still null, and org.json
				// removes a key put with a null value, so log_str is absent from the result.
				retObj.put("log_str", log_str);
			} catch (JSONException e) {
			}
		}
		return retObj;
	}

	// Builds the XML payment string sent to the umbrella service
	private String getPaymentsRequest(JSONObject requestParameters) throws JSONException {
		// These markers join tag names into XML: "><" closes one tag and opens the next, so "<" +
		// "paymentsrequest" + "><" + "login" yields "<paymentsrequest><login".
		String lesserThanSign = "<";
		String closingLesserThanSign = "</";
		String combinedSign = "><";
		String greaterThanSign = ">";
		StringBuffer paymentReqSB = new StringBuffer("");

		// Builds one fixed tree: login with source, client, user and password, then transaction
		// with type, fee, total, a payment profile holding name and address, the paying account
		// with routing number, and a payment section with customer name, address, phone, target
		// account, applyTo and amount. The address fields are written twice, once per profile.
		// Input keys and tag names differ in places: paymentaccountnumber fills the first
		// accountnumber element and RoutingNumber fills routingnumber. A missing key throws a
		// JSONException to callBackend.
		paymentReqSB.append(lesserThanSign).append("paymentsrequest").append(combinedSign).append("login")
				.append(combinedSign).append("paymentsource").append(greaterThanSign)
				.append(escapeXml(requestParameters.getString("paymentsource"))).append(closingLesserThanSign).append("paymentsource")
				.append(combinedSign).append("clientshortname").append(greaterThanSign)
				.append(escapeXml(requestParameters.getString("clientshortname"))).append(closingLesserThanSign).append("clientshortname")
				.append(combinedSign).append("username").append(greaterThanSign).append(escapeXml(requestParameters.getString("username")))
				.append(closingLesserThanSign).append("username").append(combinedSign).append("password")
				.append(greaterThanSign).append(escapeXml(requestParameters.getString("password"))).append(closingLesserThanSign)
				.append("password").append(greaterThanSign).append(closingLesserThanSign).append("login")
				.append(combinedSign).append("transaction").append(combinedSign).append("paymenttype")
				.append(greaterThanSign).append(escapeXml(requestParameters.getString("paymenttype"))).append(closingLesserThanSign)
				.append("paymenttype").append(combinedSign).append("paymentfee").append(greaterThanSign)
				.append(escapeXml(requestParameters.getString("paymentfee"))).append(closingLesserThanSign).append("paymentfee")
				.append(combinedSign).append("totalpaymentamount").append(greaterThanSign)
				.append(escapeXml(requestParameters.getString("totalpaymentamount"))).append(closingLesserThanSign)
				.append("totalpaymentamount").append(combinedSign).append("paymentprofile").append(combinedSign)
				.append("fullname").append(greaterThanSign).append(escapeXml(requestParameters.getString("fullname")))
				.append(closingLesserThanSign).append("fullname").append(combinedSign).append("address")
				.append(combinedSign).append("address1").append(greaterThanSign).append(escapeXml(requestParameters.getString("address1")))
				.append(closingLesserThanSign).append("address1").append(combinedSign).append("city")
				.append(greaterThanSign).append(escapeXml(requestParameters.getString("city"))).append(closingLesserThanSign).append("city")
				.append(combinedSign).append("state").append(greaterThanSign).append(escapeXml(requestParameters.getString("state")))
				.append(closingLesserThanSign).append("state").append(combinedSign).append("zipcode")
				.append(greaterThanSign).append(escapeXml(requestParameters.getString("zipcode"))).append(closingLesserThanSign)
				.append("zipcode").append(greaterThanSign).append(closingLesserThanSign).append("address")
				.append(greaterThanSign).append(closingLesserThanSign).append("paymentprofile").append(combinedSign)
				.append("paymentaccount").append(combinedSign).append("accountnumber").append(greaterThanSign)
				.append(escapeXml(requestParameters.getString("paymentaccountnumber"))).append(closingLesserThanSign).append("accountnumber")
				.append(combinedSign).append("accounttype").append(greaterThanSign)
				.append(escapeXml(requestParameters.getString("paymentaccounttype"))).append(closingLesserThanSign).append("accounttype")
				.append(combinedSign).append("routingnumber").append(greaterThanSign)
				.append(escapeXml(requestParameters.getString("RoutingNumber"))).append(closingLesserThanSign).append("routingnumber")
				.append(greaterThanSign).append(closingLesserThanSign).append("paymentaccount").append(combinedSign)
				.append("payment").append(combinedSign).append("customerprofile").append(combinedSign)
				.append("personname").append(combinedSign).append("firstname").append(greaterThanSign)
				.append(escapeXml(requestParameters.getString("firstname"))).append(closingLesserThanSign).append("firstname")
				.append(combinedSign).append("lastname").append(greaterThanSign).append(escapeXml(requestParameters.getString("lastname")))
				.append(closingLesserThanSign).append("lastname").append(greaterThanSign).append(closingLesserThanSign)
				.append("personname").append(combinedSign).append("address").append(combinedSign).append("address1")
				.append(greaterThanSign).append(escapeXml(requestParameters.getString("address1"))).append(closingLesserThanSign)
				.append("address1").append(combinedSign).append("city").append(greaterThanSign)
				.append(escapeXml(requestParameters.getString("city"))).append(closingLesserThanSign).append("city").append(combinedSign)
				.append("state").append(greaterThanSign).append(escapeXml(requestParameters.getString("state"))).append(closingLesserThanSign)
				.append("state").append(combinedSign).append("zipcode").append(greaterThanSign)
				.append(escapeXml(requestParameters.getString("zipcode"))).append(closingLesserThanSign).append("zipcode")
				.append(greaterThanSign).append(closingLesserThanSign).append("address").append(combinedSign)
				.append("primaryphonenumber").append(greaterThanSign).append(escapeXml(requestParameters.getString("primaryphonenumber")))
				.append(closingLesserThanSign).append("primaryphonenumber").append(greaterThanSign)
				.append(closingLesserThanSign).append("customerprofile").append(combinedSign)
				.append("customeraccount").append(combinedSign).append("accountnumber").append(greaterThanSign)
				.append(escapeXml(requestParameters.getString("accountnumber"))).append(closingLesserThanSign).append("accountnumber")
				.append(combinedSign).append("accounttype").append(greaterThanSign)
				.append(escapeXml(requestParameters.getString("accounttype"))).append(closingLesserThanSign).append("accounttype")
				.append(greaterThanSign).append(closingLesserThanSign).append("customeraccount").append(combinedSign)
				.append("applyTo").append(greaterThanSign).append(escapeXml(requestParameters.getString("applyTo")))
				.append(closingLesserThanSign).append("applyTo").append(combinedSign).append("paymentamount")
				.append(greaterThanSign).append(escapeXml(requestParameters.getString("paymentamount"))).append(closingLesserThanSign)
				.append("paymentamount").append(greaterThanSign).append(closingLesserThanSign).append("payment")
				.append(greaterThanSign).append(closingLesserThanSign).append("transaction").append(greaterThanSign)
				.append(closingLesserThanSign).append("paymentsrequest").append(greaterThanSign);
		// The result has no XML declaration and no whitespace between elements.
		return paymentReqSB.toString();
	}

	// Encodes XML special characters in element text
	private static String escapeXml(String value) {
		// The capacity is only a starting size; escaped characters make the output longer, e.g.
		// "A&B <C>" becomes "A&amp;B &lt;C&gt;". An empty value returns "".
		StringBuilder sb = new StringBuilder(value.length());
		// Works on UTF-16 chars and replaces only the five ASCII markup characters; every other
		// char, surrogate halves included, is copied unchanged.
		for (char c : value.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
