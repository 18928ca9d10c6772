// Stand-in for the CPS payment umbrella SOAP service, which can't be had here: a small working
// replacement that checks each payment request and answers with a document/literal
// CPSPaymentUmbrellaReply, as the project's WSDL describes it. JDK classes only.
// Start: java stubs/CPSPaymentUmbrellaService.java [PORT]   (8081 when no port is given)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CPSPaymentUmbrellaService {
	static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String CPS_NS = "http://www.bbt.com/schemas/BBT/CallCenterServices/1.0/CPSPaymentUmbrella";

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		// Any path: a client that reaches this through an HTTP proxy setting sends the full URL
		server.createContext("/", CPSPaymentUmbrellaService::handle);
		server.start();
		System.out.println("CPS payment umbrella stand-in listening on 127.0.0.1:" + port);
	}

	static void handle(HttpExchange exchange) throws IOException {
		int httpStatus = 200;
		String answer;
		try {
			if (!"POST".equals(exchange.getRequestMethod())) {
				throw new IllegalArgumentException("Expected a SOAP POST");
			}
			Document envelope = parse(exchange.getRequestBody());
			Node request = envelope.getElementsByTagNameNS(CPS_NS, "CPSPaymentUmbrellaRequest").item(0);
			if (request == null) {
				throw new IllegalArgumentException("No CPSPaymentUmbrellaRequest in the SOAP body");
			}
			answer = reply(check((Element) request));
		} catch (Exception e) {
			httpStatus = 500;
			answer = fault(e.getMessage());
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(httpStatus, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	// Returns the status code and description, followed by the payment's own status code and
	// description when the payment was looked at
	static String[] check(Element request) {
		String ssn = text(request, "SSN");
		if (ssn == null || !ssn.matches("\\d{9}")) {
			return new String[] { "2", "Invalid SSN: nine digits expected" };
		}
		Document payment;
		try {
			payment = parse(new ByteArrayInputStream(text(request, "PaymentString").getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			return new String[] { "2", "PaymentString is not well-formed XML" };
		}
		String amount = text((Element) payment.getElementsByTagName("payment").item(0), "paymentamount");
		if (!isPositive(amount)) {
			return new String[] { "1", "Payment declined", "101", "Invalid payment amount " + amount };
		}
		String routing = text((Element) payment.getElementsByTagName("paymentaccount").item(0), "routingnumber");
		if (!isRoutingNumber(routing)) {
			return new String[] { "1", "Payment declined", "102", "Invalid routing number " + routing };
		}
		return new String[] { "0", "Success", "0", "Payment of " + amount + " from account "
				+ text(request, "DebitAccountNumber") + " to account " + text(request, "CreditAccountNumber") + " accepted" };
	}

	static boolean isPositive(String amount) {
		try {
			return new BigDecimal(amount).signum() > 0;
		} catch (RuntimeException e) {
			return false;
		}
	}

	// Nine digits whose ABA check sum 3(d1+d4+d7) + 7(d2+d5+d8) + (d3+d6+d9) is divisible by 10
	static boolean isRoutingNumber(String routing) {
		if (routing == null || !routing.matches("\\d{9}")) {
			return false;
		}
		int[] weights = { 3, 7, 1 };
		int sum = 0;
		for (int i = 0; i < 9; i++) {
			sum += weights[i % 3] * (routing.charAt(i) - '0');
		}
		return sum % 10 == 0;
	}

	// Text of the first descendant element with this local name, or null
	static String text(Element parent, String name) {
		Node node = parent == null ? null : parent.getElementsByTagNameNS("*", name).item(0);
		return node == null ? null : node.getTextContent();
	}

	static Document parse(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(in);
	}

	static String reply(String[] status) throws Exception {
		Element reply = add(body(), CPS_NS, "CPSPaymentUmbrellaReply");
		addStatus(reply, status[0], status[1]);
		if (status.length > 2) {
			addStatus(add(reply, CPS_NS, "CPSPaymentResponse"), status[2], status[3]);
		}
		return write(reply);
	}

	static String fault(String message) throws IOException {
		try {
			Element fault = add(body(), SOAP_NS, "soapenv:Fault");
			add(fault, null, "faultcode").setTextContent("soapenv:Server");
			add(fault, null, "faultstring").setTextContent(String.valueOf(message));
			return write(fault);
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	// The Body of a new SOAP envelope
	static Element body() throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		return add(add(doc, SOAP_NS, "soapenv:Envelope"), SOAP_NS, "soapenv:Body");
	}

	static void addStatus(Element parent, String code, String description) {
		Element status = add(parent, CPS_NS, "Status");
		add(status, CPS_NS, "StatusCD").setTextContent(code);
		add(status, CPS_NS, "StatusDesc").setTextContent(description);
	}

	static Element add(Node parent, String namespace, String name) {
		Document doc = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
		return (Element) parent.appendChild(doc.createElementNS(namespace, name));
	}

	// The whole document that holds this element
	static String write(Element element) throws Exception {
		StringWriter out = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(element.getOwnerDocument()),
				new StreamResult(out));
		return out.toString();
	}
}
