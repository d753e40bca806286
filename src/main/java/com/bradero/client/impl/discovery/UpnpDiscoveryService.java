package com.bradero.client.impl.discovery;

import com.bradero.client.HttpConnectionContext;
import com.bradero.client.LocalServiceGatewayConnection;
import com.bradero.client.PersistentTokenStorage;
import com.bradero.client.discovery.DiscoveryCallback;
import com.bradero.client.discovery.DiscoveryService;
import com.bradero.client.exceptions.DiscoveryException;
import com.bradero.client.exceptions.UpnpParseException;
import com.bradero.client.impl.connection.LocalServiceGatewayConnectionImpl;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * {@link DiscoveryService} finding local Service Gateways by UPnP (SSDP).
 * <p>
 * A lookup sends an SSDP M-SEARCH request to the SSDP address, repeats it every
 * {@value #SEARCH_INTERVAL} ms while it runs, and fetches the device description from the LOCATION
 * of every answer. The root device's serialNumber is the id of the Service Gateway, its
 * friendlyName the name; the address of the connection is the address the answer came from. Each
 * Service Gateway is reported once per lookup.
 * <p>
 * The system property {@value #SSDP_ADDRESS_PROPERTY}, read at the start of every lookup, is the
 * address the M-SEARCH is sent to, as host:port (default {@value #DEFAULT_SSDP_ADDRESS}, port 1900
 * when left out).
 * The instance keeps no state between lookups and may be shared.
 */
public class UpnpDiscoveryService implements DiscoveryService {

    /**
     * System property holding the SSDP address as host:port.
     */
    public static final String SSDP_ADDRESS_PROPERTY = "com.bradero.client.ssdp.address";

    /**
     * The SSDP multicast address.
     */
    public static final String DEFAULT_SSDP_ADDRESS = "239.255.255.250:1900";

    /**
     * Search target of the M-SEARCH.
     */
    private static final String SEARCH_TARGET = "upnp:rootdevice";

    /**
     * Interval in ms in which the M-SEARCH is repeated during a lookup, as UDP may lose it.
     */
    public static final int SEARCH_INTERVAL = 3000;

    private static final int DEFAULT_SSDP_PORT = 1900;

    /**
     * Seconds the devices may delay their answer (MX header).
     */
    private static final int MX = 2;

    /**
     * Multicast TTL recommended by the UPnP device architecture.
     */
    private static final int MULTICAST_TTL = 2;

    /**
     * Longest wait for a datagram before the lookup checks for interruption and deadline.
     */
    private static final int RECEIVE_SLICE = 500;

    private static final int HTTP_TIMEOUT = 5000;

    private static final int MAX_DATAGRAM = 8192;

    private static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");

    private static final String LOCATION_HEADER = "location";
    private static final String DEVICE = "device";
    private static final String SERIAL_NUMBER = "serialNumber";
    private static final String FRIENDLY_NAME = "friendlyName";

    private static Logger logger = LoggerFactory.getLogger(UpnpDiscoveryService.class);

    /**
     * Runs until the Service Gateway with the given id answers. An interruption makes the lookup fail
     * with a DiscoveryException; the interrupt flag stays set.
     */
    @Override
    public LocalServiceGatewayConnection lookup(HttpConnectionContext connectionContext,
            PersistentTokenStorage tokenStorage, String gwId) throws DiscoveryException {
        if (StringUtils.isBlank(gwId)) {
            throw new IllegalArgumentException("Service Gateway ID must not be null or empty!");
        }
        List<LocalServiceGatewayConnection> found = search(connectionContext, tokenStorage, 0, gwId, null);
        for (LocalServiceGatewayConnection conn : found) {
            if (gwId.equals(conn.getId())) {
                return conn;
            }
        }
        // search only returns without the gateway when interrupted
        throw new DiscoveryException("Lookup of Service Gateway " + gwId + " interrupted.");
    }

    /**
     * Runs until the calling thread is interrupted and returns the Service Gateways found by then.
     * The interrupt flag stays set.
     */
    @Override
    public List<LocalServiceGatewayConnection> lookup(HttpConnectionContext connectionContext,
            PersistentTokenStorage tokenStorage) throws DiscoveryException {
        return search(connectionContext, tokenStorage, 0, null, null);
    }

    /**
     * Runs for the given time (0: until the calling thread is interrupted) and returns the Service
     * Gateways found. An interruption ends the lookup early; the interrupt flag stays set.
     */
    @Override
    public List<LocalServiceGatewayConnection> lookup(HttpConnectionContext connectionContext,
            PersistentTokenStorage tokenStorage, int timeout) throws DiscoveryException {
        return lookup(connectionContext, tokenStorage, timeout, null);
    }

    /**
     * Runs in the calling thread for the given time (0: until the calling thread is interrupted) and
     * hands every Service Gateway to the callback as soon as it is found. The Service Gateways found
     * are also returned, with or without a callback. An interruption ends the lookup early; the
     * interrupt flag stays set. Runtime exceptions of the callback are logged and ignored.
     */
    @Override
    public List<LocalServiceGatewayConnection> lookup(HttpConnectionContext connectionContext,
            PersistentTokenStorage tokenStorage, int timeout, DiscoveryCallback callback) throws DiscoveryException {
        if (timeout < 0) {
            throw new IllegalArgumentException("Timeout must not be negative!");
        }
        return search(connectionContext, tokenStorage, timeout, null, callback);
    }

    /**
     * The lookup loop shared by all forms.
     * 
     * @param timeout
     *            time in ms, 0 to run until interrupted (or until wantedId is found)
     * @param wantedId
     *            if not null, the search ends as soon as this Service Gateway is found
     * @param callback
     *            may be null
     * @return the Service Gateways found, in the order found
     */
    private List<LocalServiceGatewayConnection> search(HttpConnectionContext connectionContext,
            PersistentTokenStorage tokenStorage, long timeout, String wantedId, DiscoveryCallback callback)
            throws DiscoveryException {
        if (connectionContext == null) {
            throw new IllegalArgumentException("Connection context must not be null!");
        }
        InetSocketAddress ssdpAddress = getSsdpAddress();
        byte[] searchRequest = createSearchRequest(ssdpAddress, SEARCH_TARGET);

        Map<String, LocalServiceGatewayConnection> found = new LinkedHashMap<String, LocalServiceGatewayConnection>();
        // LOCATIONs read successfully are not fetched again; failed ones are retried after the next
        // M-SEARCH
        Set<String> readLocations = new HashSet<String>();
        Set<String> failedLocations = new HashSet<String>();

        long deadline = timeout > 0 ? System.currentTimeMillis() + timeout : Long.MAX_VALUE;
        long nextSearch = 0;
        DatagramSocket socket = null;
        try {
            socket = openSocket(ssdpAddress.getAddress());
            byte[] buffer = new byte[MAX_DATAGRAM];
            logger.debug("UPnP lookup via {} started", ssdpAddress);
            while (!Thread.currentThread().isInterrupted()) {
                long now = System.currentTimeMillis();
                if (now >= deadline) {
                    break;
                }
                if (now >= nextSearch) {
                    socket.send(new DatagramPacket(searchRequest, searchRequest.length, ssdpAddress));
                    failedLocations.clear();
                    nextSearch = now + SEARCH_INTERVAL;
                }
                socket.setSoTimeout((int) Math.max(1, Math.min(RECEIVE_SLICE, Math.min(deadline, nextSearch) - now)));
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    continue;
                }

                String location = getLocation(new String(packet.getData(), packet.getOffset(), packet.getLength(),
                        ISO_8859_1));
                if (location == null || readLocations.contains(location) || failedLocations.contains(location)) {
                    continue;
                }

                UpnpDevice device;
                try {
                    device = readDevice(location, getHttpTimeout(deadline));
                } catch (UpnpParseException e) {
                    logger.warn("Device description at {} from {} cannot be read: {}", location, packet.getAddress(),
                            e.getMessage());
                    failedLocations.add(location);
                    continue;
                }
                readLocations.add(location);
                if (found.containsKey(device.serialNumber)) {
                    continue;
                }

                logger.debug("Service Gateway {} ({}) found at {}", device.serialNumber, device.friendlyName,
                        packet.getAddress());
                LocalServiceGatewayConnection conn = new LocalServiceGatewayConnectionImpl(connectionContext,
                        tokenStorage, device.serialNumber, packet.getAddress(), device.friendlyName);
                found.put(device.serialNumber, conn);
                if (callback != null) {
                    try {
                        callback.deviceFound(conn);
                    } catch (RuntimeException e) {
                        logger.error("Discovery callback failed", e);
                    }
                }
                if (device.serialNumber.equals(wantedId)) {
                    break;
                }
            }
        } catch (IOException e) {
            throw new DiscoveryException("UPnP lookup failed: " + e.getMessage(), e);
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
        logger.debug("UPnP lookup ended, {} Service Gateway(s) found", found.size());
        return new ArrayList<LocalServiceGatewayConnection>(found.values());
    }

    private DatagramSocket openSocket(InetAddress target) throws IOException {
        if (target.isMulticastAddress()) {
            MulticastSocket socket = new MulticastSocket();
            socket.setTimeToLive(MULTICAST_TTL);
            return socket;
        }
        return new DatagramSocket();
    }

    private static byte[] createSearchRequest(InetSocketAddress ssdpAddress, String searchTarget) {
        String host = ssdpAddress.getAddress().getHostAddress();
        if (host.indexOf(':') >= 0) {
            host = "[" + host + "]";
        }
        String request = "M-SEARCH * HTTP/1.1\r\n" + "HOST: " + host + ":" + ssdpAddress.getPort() + "\r\n"
                + "MAN: \"ssdp:discover\"\r\n" + "MX: " + MX + "\r\n" + "ST: " + searchTarget + "\r\n" + "\r\n";
        return request.getBytes(ISO_8859_1);
    }

    /**
     * Reads the SSDP address from the system property: host:port, host alone or [IPv6]:port.
     */
    private static InetSocketAddress getSsdpAddress() throws DiscoveryException {
        String value = StringUtils.trim(System.getProperty(SSDP_ADDRESS_PROPERTY, DEFAULT_SSDP_ADDRESS));
        String host = value;
        int port = DEFAULT_SSDP_PORT;
        int colon = value.lastIndexOf(':');
        int bracket = value.lastIndexOf(']');
        // a colon inside an unbracketed IPv6 address is no port separator
        if (colon > bracket && (bracket >= 0 || value.indexOf(':') == colon)) {
            host = value.substring(0, colon);
            try {
                port = Integer.parseInt(value.substring(colon + 1));
            } catch (NumberFormatException e) {
                throw new DiscoveryException("Invalid SSDP address '" + value + "' in " + SSDP_ADDRESS_PROPERTY, e);
            }
        }
        host = StringUtils.removeEnd(StringUtils.removeStart(host, "["), "]");
        if (StringUtils.isBlank(host) || port < 1 || port > 65535) {
            throw new DiscoveryException("Invalid SSDP address '" + value + "' in " + SSDP_ADDRESS_PROPERTY);
        }
        try {
            return new InetSocketAddress(InetAddress.getByName(host), port);
        } catch (IOException e) {
            throw new DiscoveryException("Invalid SSDP address '" + value + "' in " + SSDP_ADDRESS_PROPERTY, e);
        }
    }

    /**
     * The HTTP timeout is cut to the time left, so a slow device cannot hold the lookup much beyond
     * its end.
     */
    private static int getHttpTimeout(long deadline) {
        long left = deadline - System.currentTimeMillis();
        return (int) Math.max(1, Math.min(HTTP_TIMEOUT, left));
    }

    /**
     * Extracts the LOCATION header of a successful M-SEARCH answer.
     * 
     * @return the location, or null if the datagram is no such answer
     */
    static String getLocation(String response) {
        String[] lines = response.split("\r?\n");
        if (lines.length == 0 || !lines[0].startsWith("HTTP/")) {
            return null;
        }
        String[] status = lines[0].trim().split("\\s+");
        if (status.length < 2 || !"200".equals(status[1])) {
            return null;
        }
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0 && LOCATION_HEADER.equals(lines[i].substring(0, colon).trim().toLowerCase(Locale.ENGLISH))) {
                String location = lines[i].substring(colon + 1).trim();
                return location.isEmpty() ? null : location;
            }
        }
        return null;
    }

    /**
     * Fetches and reads the device description at the given location.
     * 
     * @throws UpnpParseException
     *             if the description cannot be fetched or read, or has no serial number
     */
    UpnpDevice readDevice(String location, int timeout) throws UpnpParseException {
        HttpURLConnection http = null;
        InputStream in = null;
        try {
            URLConnection connection = new URL(location).openConnection();
            if (!(connection instanceof HttpURLConnection)) {
                throw new UpnpParseException("Location is no HTTP URL: " + location);
            }
            http = (HttpURLConnection) connection;
            http.setConnectTimeout(timeout);
            http.setReadTimeout(timeout);
            http.setUseCaches(false);
            int status = http.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new UpnpParseException("HTTP status " + status + " for " + location);
            }
            in = http.getInputStream();
            return parseDevice(in);
        } catch (IOException e) {
            throw new UpnpParseException("Cannot fetch device description from " + location, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // quietly close
                }
            }
            if (http != null) {
                http.disconnect();
            }
        }
    }

    /**
     * Reads serialNumber and friendlyName of the root device from a UPnP device description.
     */
    static UpnpDevice parseDevice(InputStream in) throws UpnpParseException {
        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setExpandEntityReferences(false);
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // not supported by this parser (e.g. on Android)
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            doc = builder.parse(in);
        } catch (ParserConfigurationException e) {
            throw new UpnpParseException("No XML parser available", e);
        } catch (SAXException e) {
            throw new UpnpParseException("Invalid device description: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new UpnpParseException("Cannot read device description", e);
        }

        Element device = getChild(doc.getDocumentElement(), DEVICE);
        if (device == null) {
            throw new UpnpParseException("Device description without device element");
        }
        String serialNumber = getChildText(device, SERIAL_NUMBER);
        if (StringUtils.isBlank(serialNumber)) {
            throw new UpnpParseException("Device description without serial number");
        }
        return new UpnpDevice(serialNumber, getChildText(device, FRIENDLY_NAME));
    }

    /**
     * The first child element with the given local name, whatever its namespace.
     */
    private static Element getChild(Element parent, String name) {
        if (parent == null) {
            return null;
        }
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                String localName = node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
                if (name.equals(localName)) {
                    return (Element) node;
                }
            }
        }
        return null;
    }

    private static String getChildText(Element parent, String name) {
        Element child = getChild(parent, name);
        return child != null ? StringUtils.trimToNull(child.getTextContent()) : null;
    }

    /**
     * What the lookup needs from a device description.
     */
    static final class UpnpDevice {
        final String serialNumber;
        final String friendlyName;

        UpnpDevice(String serialNumber, String friendlyName) {
            this.serialNumber = serialNumber;
            this.friendlyName = friendlyName;
        }
    }
}
