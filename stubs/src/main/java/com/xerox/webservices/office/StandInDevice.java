// Stand-in for one of the vendor's EIP 1.5+ devices, whose firmware is in no part: on 127.0.0.1 it answers
// SNMP (UDP 161) from its own settings, and on 443 (TLS) and 80 the web services the server calls (access
// configuration, UI registration and UI configuration, the conversational login's device side, and the
// Network Accounting settings and job log under /jba/). It keeps what the server sets (a write of its access
// configuration replaces the parts it carries and leaves the others), registers the apps it is given, logs the
// copies made on it (a line "copy USER PAGES [ACCOUNT]" on its input stands for one), answers other calls with
// a fault and prints each call it receives.

package com.xerox.webservices.office;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A device on this machine: {@code StandInDevice KEYSTORE PASSWORD} serves it until the program is stopped,
 * with the key in the given key store (e.g. the server's {@code data/default-ssl-keystore}, password
 * {@code default}). Create the device in the server with host 127.0.0.1. Each line {@code copy USER PAGES
 * [ACCOUNT]} on its input is a copy that user made at its panel, which its job log keeps until the server
 * purges it.
 */
public final class StandInDevice {

    private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String XCONFIG_UI = "http://xml.namespaces.xerox.com/enterprise/XConfig-UI/1";
    private static final String SERVICES = "Services";
    private static final String HOME_APP = "Services Home";
    private static final String JOB_LOG_COLUMNS = "record-id,job-id,job-type,job-status,job-owner,user-id,account-id,"
            + "completed-time,impressions,media-width,media-height";

    /** Each SOAP call received, as its operation's name, a space and the request's body. */
    public final List<String> calls = new CopyOnWriteArrayList<>();

    private final Map<OID, Variable> mib = new ConcurrentHashMap<>();
    private final Map<String, String> registrations = new ConcurrentHashMap<>();
    private final Map<String, String> vendors = new ConcurrentHashMap<>();
    /** The Network Accounting settings, off-box authorization off until the server turns it on. */
    private final Map<String, String> accounting = new ConcurrentHashMap<>(Map.of("enable-off-box-authentication",
            "false", "enable-print-bypass", "false", "authorization-timeout", "60", "authorization-server", "",
            "authorization-server-path", ""));
    /** The job log's records (CSV lines, the record id first) that the server has not purged. */
    private final List<String> jobLog = new CopyOnWriteArrayList<>();
    private final AtomicInteger lastRecord = new AtomicInteger();
    private volatile int checksum;
    private volatile String defaultPathway = SERVICES;
    private volatile String defaultApplication = HOME_APP;
    private volatile String accountingConfiguration = "<AccountingMethodConfigurationPayload><AccountingMethods><JBA>"
            + "<AccountingMethodEnabled>false</AccountingMethodEnabled><Validation>false</Validation></JBA>"
            + "</AccountingMethods><JobLimitsSettings><JobLimitsMethodSelected>None</JobLimitsMethodSelected>"
            + "<AuthorizationType><CopyJob>None</CopyJob><PrintJob>None</PrintJob></AuthorizationType><ServerURL/>"
            + "<Timeout>30</Timeout><PrintErrorHandling>None</PrintErrorHandling></JobLimitsSettings>"
            + "<USBAccess><PrintFromUSB>false</PrintFromUSB><ScanToUSB>true</ScanToUSB></USBAccess>"
            + "</AccountingMethodConfigurationPayload>";

    private final Snmp agent;
    private final HttpServer https;
    private final HttpServer http;

    private StandInDevice(final String keyStore, final String password) throws Exception {
        // Secure Access is off until the server turns it on; the web services it needs are enabled.
        mib.put(new OID("1.3.6.1.4.1.253.8.74.6.2.1.9.6.101.136.1"), new OctetString("none"));
        for (String service : new String[] {"31.101.143.1", "31.101.143.4", "31.101.143.9", "31.101.143.10",
            "31.101.143.21", "27.101.143.4", "6.157.143.5", "6.157.143.6"}) {
            mib.put(new OID("1.3.6.1.4.1.253.8.74.6.2.1.7." + service), new Integer32(1));
        }
        agent = new Snmp(new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/161")));
        agent.addCommandResponder(new CommandResponder() {
            public <A extends Address> void processPdu(final CommandResponderEvent<A> event) {
                respond(event);
            }
        });

        KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https = secure;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        for (HttpServer server : new HttpServer[] {https, http}) {
            server.createContext("/", this::serve);
            server.setExecutor(Executors.newCachedThreadPool());
        }
    }

    /** Starts a device on 127.0.0.1 (SNMP on UDP 161, web services on 443 and 80). */
    public static StandInDevice start(final String keyStore, final String password) throws Exception {
        StandInDevice device = new StandInDevice(keyStore, password);
        device.agent.listen();
        device.https.start();
        device.http.start();
        return device;
    }

    public void stop() throws IOException {
        https.stop(0);
        http.stop(0);
        agent.close();
    }

    public static void main(final String[] args) throws Exception {
        StandInDevice device = start(args[0], args[1]);
        System.out.println("Device on 127.0.0.1 (SNMP 161, web services 443 and 80); copy USER PAGES [ACCOUNT] logs a copy");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] words = line.trim().split("\\s+");
            if (words.length >= 3 && "copy".equals(words[0])) {
                device.copy(words[1], Integer.parseInt(words[2]), words.length > 3 ? words[3] : "");
            }
        }
    }

    /**
     * Logs a finished one-sided A4 copy of the pages, made by the user the device's login named (the ID
     * entered, or the network user of a conversational login) and charged to the account entered (may be
     * empty).
     */
    public void copy(final String user, final int pages, final String account) {
        int record = lastRecord.incrementAndGet();
        jobLog.add(String.join(",", "" + record, "" + record, "copy", "completed", csv(user), csv(user), csv(account),
                Instant.now().toString(), "" + pages, "210", "297"));
        System.out.println("Copy " + record + ": " + pages + " pages by " + user + " " + account);
    }

    /** GET answers the values the device holds, SET keeps the values it is given. */
    private <A extends Address> void respond(final CommandResponderEvent<A> event) {
        PDU response = (PDU) event.getPDU().clone();
        response.setType(PDU.RESPONSE);
        for (VariableBinding binding : response.getVariableBindings()) {
            if (event.getPDU().getType() == PDU.SET) {
                mib.put(binding.getOid(), binding.getVariable());
                System.out.println("SNMP set " + binding);
            } else {
                binding.setVariable(mib.getOrDefault(binding.getOid(), Null.noSuchObject));
            }
        }
        try {
            event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), event.getSecurityModel(),
                    event.getSecurityName(), event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(),
                    event.getStateReference(), new StatusInformation());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void serve(final HttpExchange exchange) throws IOException {
        byte[] request = exchange.getRequestBody().readAllBytes();
        if (exchange.getRequestURI().getPath().startsWith("/jba/")) {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            String answer = accounting(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(),
                    form(exchange.getRequestURI().getRawQuery()), form(new String(request, StandardCharsets.UTF_8)));
            byte[] out = (answer == null ? "" : answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(answer == null ? 404 : 200, out.length == 0 ? -1 : out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
            return;
        }
        String answer = null;
        int status = 200;
        try {
            Element call = parts((Element) parse(request).getElementsByTagNameNS(SOAP, "Body").item(0)).get(0);
            calls.add(call.getLocalName() + " " + new String(request, StandardCharsets.UTF_8));
            System.out.println(exchange.getRequestURI() + " " + call.getLocalName() + " " + text(call, "sessionID"));
            answer = answer(call.getNamespaceURI(), call.getLocalName(), call);
        } catch (Exception e) {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + ": " + e.getMessage());
        }
        if (answer == null) {
            status = 500;
            answer = "<S:Fault><faultcode>S:Server</faultcode><faultstring>Not supported</faultstring></S:Fault>";
        }
        byte[] out = ("<S:Envelope xmlns:S=\"" + SOAP + "\"><S:Body>" + answer + "</S:Body></S:Envelope>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    /** The answer's body element, or null for a call the device does not support. */
    private String answer(final String ns, final String operation, final Element call) throws Exception {
        String name = text(call, "name");
        String result = switch (operation) {
            case "getAccountingMethodConfiguration" -> "<return>"
                    + element(ns, "accessConfigSchemaAccountingMethodConfigurationPayload", escape(accountingConfiguration))
                    + "</return>";
            case "setAccountingMethodConfiguration" -> {
                accountingConfiguration = keepLeftOutParts(accountingConfiguration,
                        text(call, "accessConfigAccountingMethodConfigurationPayload"));
                yield "";
            }
            case "getRegistration" -> registrations.containsKey(name) ? "<return>" + element(ns, "checksum", "" + checksum)
                    + element(ns, "entry", element(ns, "name", escape(name))
                            + element(ns, "url", escape(registrations.get(name)))) + "</return>" : null;
            case "putRegistration", "updateRegistration" -> {
                registrations.put(name, text(call, "url"));
                vendors.put(name, text(call, "vendorName"));
                yield "<return>" + element(ns, "checksum", "" + (++checksum)) + "</return>";
            }
            case "deleteRegistration" -> registrations.remove(name) == null ? null : "";
            case "enumeratePathwayList" -> "<arg4>" + pathway(SERVICES) + "</arg4>";
            case "getDefaultPathway" -> "<arg4>" + pathway(defaultPathway) + "</arg4>";
            case "setDefaultPathway" -> {
                defaultPathway = name;
                yield "";
            }
            case "getPathwayDefaultApplication" -> "<arg4>" + application(defaultApplication, "") + "</arg4>";
            case "setPathwayDefaultApplication" -> {
                defaultApplication = text((Element) call.getElementsByTagNameNS(ns, "application").item(0), "name");
                yield "";
            }
            case "enumerateApplicationList" -> {
                StringBuilder applications = new StringBuilder(application(HOME_APP, "Xerox"));
                registrations.keySet().forEach(app -> applications.append(application(app, vendors.get(app))));
                yield "<arg4>" + applications + "</arg4>";
            }
            case "initiateLogin", "forceLogout" -> "";
            default -> null;
        };
        return result == null ? null : "<ns:" + operation + "Response xmlns:ns=\"" + ns + "\">" + result + "</ns:"
                + operation + "Response>";
    }

    /**
     * The Network Accounting interface: its settings as attribute=value lines (kept as posted), the oldest
     * records of its job log as CSV under a header line, and the purge of the records named; null for another
     * path.
     */
    private String accounting(final String call, final Map<String, String> query, final Map<String, String> form) {
        return switch (call) {
            case "GET /jba/configuration" -> {
                StringBuilder lines = new StringBuilder();
                accounting.forEach((name, value) -> lines.append(name).append('=').append(value).append('\n'));
                yield lines.toString();
            }
            case "POST /jba/configuration" -> {
                accounting.putAll(form);
                yield "";
            }
            case "GET /jba/job-log" -> {
                List<String> records = List.copyOf(jobLog);
                int max = Integer.parseInt(query.getOrDefault("max-records", "" + records.size()));
                yield JOB_LOG_COLUMNS + "\n" + String.join("\n", records.subList(0, Math.min(max, records.size())));
            }
            case "POST /jba/job-log/purge" -> {
                List<String> purged = Arrays.asList(form.getOrDefault("record-id", "").split(","));
                jobLog.removeIf(record -> purged.contains(record.substring(0, record.indexOf(','))));
                yield "more-records=" + !jobLog.isEmpty() + "\n";
            }
            default -> null;
        };
    }

    /**
     * The access configuration after a write: the parts (children of its root) the write carries, each printed
     * with its values (its innermost elements), and the parts of the kept configuration that it leaves out.
     */
    private static String keepLeftOutParts(final String kept, final String written) throws Exception {
        Document result = parse(written.trim().getBytes(StandardCharsets.UTF_8));
        Element root = result.getDocumentElement();
        for (Element part : parts(root)) {
            StringBuilder values = new StringBuilder("Access configuration " + part.getLocalName() + ":");
            NodeList fields = part.getElementsByTagNameNS("*", "*");
            for (int i = 0; i < fields.getLength(); i++) {
                Element field = (Element) fields.item(i);
                if (parts(field).isEmpty()) {
                    values.append(' ').append(field.getLocalName()).append('=').append(field.getTextContent());
                }
            }
            System.out.println(values);
        }
        Set<String> writtenParts = parts(root).stream().map(Element::getLocalName).collect(Collectors.toSet());
        for (Element part : parts(parse(kept.getBytes(StandardCharsets.UTF_8)).getDocumentElement())) {
            if (!writtenParts.contains(part.getLocalName())) {
                root.appendChild(result.importNode(part, true));
            }
        }
        LSSerializer serializer = ((DOMImplementationLS) result.getImplementation()).createLSSerializer();
        serializer.getDomConfig().setParameter("xml-declaration", false);
        return serializer.writeToString(result);
    }

    private static Document parse(final byte[] xml) throws Exception {
        DocumentBuilder parser = DocumentBuilderFactory.newNSInstance().newDocumentBuilder();
        parser.setErrorHandler(new DefaultHandler());
        return parser.parse(new ByteArrayInputStream(xml));
    }

    /** The child elements. */
    private static List<Element> parts(final Element parent) {
        List<Element> parts = new ArrayList<>();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element element) {
                parts.add(element);
            }
        }
        return parts;
    }

    /** The fields of a form encoded text. */
    private static Map<String, String> form(final String encoded) {
        Map<String, String> fields = new ConcurrentHashMap<>();
        Arrays.stream(encoded == null ? new String[0] : encoded.split("&")).filter(field -> field.contains("="))
                .forEach(field -> fields.put(URLDecoder.decode(field.substring(0, field.indexOf('=')), StandardCharsets.UTF_8),
                        URLDecoder.decode(field.substring(field.indexOf('=') + 1), StandardCharsets.UTF_8)));
        return fields;
    }

    private static String csv(final String value) {
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

    private static String pathway(final String name) {
        return element(XCONFIG_UI, "pathway", element(XCONFIG_UI, "name", escape(name)));
    }

    private static String application(final String name, final String vendor) {
        return element(XCONFIG_UI, "application", element(XCONFIG_UI, "name", escape(name))
                + element(XCONFIG_UI, "vendor", escape(vendor)));
    }

    private static String element(final String ns, final String name, final String content) {
        return "<ns:" + name + " xmlns:ns=\"" + ns + "\">" + content + "</ns:" + name + ">";
    }

    private static String escape(final String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String text(final Element parent, final String localName) {
        NodeList found = parent.getElementsByTagNameNS("*", localName);
        return found.getLength() == 0 ? "" : found.item(0).getTextContent();
    }
}
