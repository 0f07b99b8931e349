/*
 * Talks to one alarm server endpoint over HTTP POST, turning each app operation into a
 * form-parameter map whose "q" entry carries a ServerCommand code. Public methods fill the map,
 * reading the session ID, device ID or selected panel from the shared Model at the moment they are
 * called. They then pass it to a private request builder that queues a Volley StringRequest. When
 * the XML reply arrives, a matching parse method reads the "row" elements and their attributes
 * into a ParserResponse, and the builder calls the caller's callback with either the parsed object
 * or an error message. Login has to succeed first, because later calls send whatever session ID
 * the Model holds, and this class only reads the Model, never writes to it.
 */
package com.raldedex.dl643.server;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.raldedex.dl643.app.MyVolley;
import com.raldedex.dl643.model.AlarmPanel;
import com.raldedex.dl643.model.Command;
import com.raldedex.dl643.model.LogEntry;
import com.raldedex.dl643.model.Model;

import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeParser;
import org.joda.time.format.DateTimePrinter;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Server {
    private static String TAG = Server.class.getSimpleName();
    /**
     * The endpoint can be overridden through the dl643.serverUrl system property, but it is read
     * once when the class loads, so setting the property afterwards does not change where requests
     * go.
     */
    private static String serverUrl = System.getProperty("dl643.serverUrl", "https://alarm-server.example/dl.asp");

    private static DateTimeZone zoneUtc = DateTimeZone.UTC;
    private static SimpleDateFormat parseDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
    private static SimpleDateFormat writeDateFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);

    private DateTimeParser parser;
    private DateTimePrinter printer;
    private DateTimeFormatter formatterParser;

    /**
     * Shared app state, read whenever a request map is built for the session ID, device ID and
     * selected panel; nothing here modifies it.
     */
    private Model model;

    public Server(Model model)
    {
        this.model = model;
        // Parses server timestamps that carry milliseconds but no offset in the text, so the zone
        // set here makes every such value an instant in UTC; extractTime depends on this being
        // assigned before any reply is parsed.
        formatterParser = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS").withZone(DateTimeZone.UTC);
    }

    /* Factory that refuses DOCTYPE declarations, so no external entities get resolved */
    private static DocumentBuilderFactory newDocumentBuilderFactory()
    {
        // A new factory is built for every reply parsed rather than one being shared across
        // requests.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser
        }
        // If the feature could not be set, the factory is still returned and parsing proceeds with
        // the parser's default DOCTYPE handling.
        return dbf;
    }

    /**
     * Expects exactly one row whose error attribute is "0", and then builds a SessionContext from
     * the sessionid and did attributes. Any other error value becomes the error message text
     * itself, and every parser or read failure becomes a failed ParserResponse carrying the
     * exception message rather than being thrown to the Volley listener.
     */
    private ParserResponse<SessionContext> parseLoginResponse(String responseXml)
    {
        ParserResponse<SessionContext> parserResponse;

        try {
            DocumentBuilderFactory dbf = newDocumentBuilderFactory();
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(responseXml));

            Document doc = db.parse(is);

            // getElementsByTagName searches the whole document, so a row element nested at any
            // depth counts toward the single-row check.
            NodeList rows = doc.getElementsByTagName("row");

            /* There should be 1 element */
            if (rows.getLength() != 1)
            {
                /* Error */
                parserResponse = new ParserResponse<>("Unexpected number of Rows");
            }
            else {
                Node row = rows.item(0);
                NamedNodeMap attributes = row.getAttributes();

                // The value of this attribute is the server's status code; "0" is the only value
                // treated as success.
                Node errorNode = attributes.getNamedItem("error");

                if (errorNode.getNodeValue().equals("0")) {

                    // get session ID
                    Node sessionIdNode = attributes.getNamedItem("sessionid");
                    String sessionId = sessionIdNode.getNodeValue();

                    // get did status
                    Node didStatusNode = attributes.getNamedItem("did");
                    // Only the exact text "1" marks the device as valid; "0", "2", an empty value
                    // or anything else all give false.
                    boolean isDeviceValid = false;
                    if (didStatusNode.getNodeValue().equals("1")) {
                        isDeviceValid = true;
                    }

                    SessionContext sessionContext = new SessionContext(sessionId, isDeviceValid);
                    parserResponse = new ParserResponse<>(sessionContext);
                } else {
                    /* Error */
                    parserResponse = new ParserResponse<>(errorNode.getNodeValue());
                }
            }
        } catch (ParserConfigurationException e) {
            parserResponse = new ParserResponse<>(e.getMessage());
        } catch (SAXException e) {
            parserResponse = new ParserResponse<>(e.getMessage());
        } catch (IOException e) {
            parserResponse = new ParserResponse<>(e.getMessage());
        } catch (Exception e) {
            // Any other runtime failure while reading attributes also ends here, for example an
            // absent attribute whose lookup yields null. This way the listener always receives a
            // ParserResponse.
            parserResponse = new ParserResponse<>(e.getMessage());
        }
        return parserResponse;
    }

    /**
     * Logs in without a device ID by sending an empty string for did, so the parameter is present
     * in the POST body but blank.
     */
    public void login(String username, String password, LoginCallback callback)
    {
        login(username, password, "", callback);
    }

    /*--------------------------------------------------------------------*
     Login
     *--------------------------------------------------------------------*/
    private void loginRequest(final Map<String,String> params, final LoginCallback callback) {
        // The request runs asynchronously; this method returns as soon as the request is queued,
        // before either callback method runs.
        RequestQueue queue = MyVolley.getRequestQueue();

        StringRequest strRequest = new StringRequest(Request.Method.POST, serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse (String responseXml)
                    {
                        // Parsing runs inside the listener, so a non-zero server error code in the
                        // XML and a malformed reply both reach callback.failure by the same route.
                        ParserResponse<SessionContext> parserResponse = parseLoginResponse(responseXml);
                        if (parserResponse.isOk()) {
                            callback.success(parserResponse.getObject());
                        } else {
                            callback.failure(parserResponse.getErrorMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse (VolleyError error)
                    {
                        // Transport-level failures such as timeouts or HTTP error statuses arrive
                        // here instead of in onResponse, and only Volley's message text is
                        // forwarded.
                        callback.failure(error.getMessage());
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley form-encodes this map into the POST body; the map captured from the
                // caller is returned as is, not copied.
                return params;
            }
        };
        queue.add(strRequest);
    }

    public void login(String username, String password, String deviceId, LoginCallback callback)
    {
        // With ServerCommand.LoginRequestId mapping to "1", a call with device ID "abc" posts q=1,
        // userId, password and did=abc; the two-argument overload posts did as an empty string.
        Map<String, String> params = new HashMap<>();
        params.put("q", ServerCommand.LoginRequestId.getCode());
        params.put("userId", username);
        params.put("password", password);
        params.put("did", deviceId);

        loginRequest(params, callback);
    }

    /*--------------------------------------------------------------------*
     Send Status Request
     *--------------------------------------------------------------------*/
    public void sendStatusRequest(String uuid, StandardCallback callback)
    {
        // Session and device IDs are read from the Model now, while the map is built, so a later
        // change in the Model does not alter this queued request; rguid names the target panel by
        // its UUID.
        Map<String, String> params = new HashMap<>();
        params.put("q", ServerCommand.SendAStatusRequestId.getCode());
        params.put("sid", model.getSessionId());
        params.put("did", model.getDeviceId());
        params.put("rguid", uuid);

        // The reply goes through parseStandardResponse, so success here means only that the single
        // row came back with error "0".
        standardCallbackRequest(params, callback);
    }

    /*--------------------------------------------------------------------*
     Arm ARadio
     *--------------------------------------------------------------------*/
    public void sendArmARadio(String uuid, StandardCallback callback)
    {
        // Same parameter shape as the status request but with q=7; the reply is judged only by its
        // error attribute, so success does not carry any new panel state.
        Map<String, String> params = new HashMap<>();
        params.put("q", ServerCommand.ArmARadioId.getCode());
        params.put("sid", model.getSessionId());
        params.put("did", model.getDeviceId());
        params.put("rguid", uuid);

        standardCallbackRequest(params, callback);
    }

    /*--------------------------------------------------------------------*
     Disarm ARadio
     *--------------------------------------------------------------------*/
    public void sendDisarmARadio(String uuid, StandardCallback callback)
    {
        // Same shape as arming but with q=8; a caller that wants the resulting panel state has to
        // fetch it separately with getARadio.
        Map<String, String> params = new HashMap<>();
        params.put("q", ServerCommand.DisarmARadioId.getCode());
        params.put("sid", model.getSessionId());
        params.put("did", model.getDeviceId());
        params.put("rguid", uuid);

        standardCallbackRequest(params, callback);
    }

    /*--------------------------------------------------------------------*
     Get Radio List
     *--------------------------------------------------------------------*/
    public void getRadioList(GetRadiosCallback callback)
    {
        // No rguid is sent, unlike the single-panel requests, and the reply is parsed by
        // parseGetRadioListRequest, which treats an empty row set as a failure.
        Map<String, String> params = new HashMap<>();
        params.put("q", ServerCommand.GetRadioListId.getCode());
        params.put("sid", model.getSessionId());
        params.put("did", model.getDeviceId());
        getRadioListRequest(params, callback);
    }

    /**
     * Same queue-and-parse pattern as loginRequest, but the listener hands a List of AlarmPanel to
     * the callback.
     */
    private void getRadioListRequest(final Map<String,String> params, final GetRadiosCallback callback) {
        RequestQueue queue = MyVolley.getRequestQueue();

        StringRequest strRequest = new StringRequest(Request.Method.POST, serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse (String responseXml)
                    {
                        ParserResponse<List<AlarmPanel>> parserResponse = parseGetRadioListRequest(responseXml);
                        if (parserResponse.isOk()) {
                            callback.success(parserResponse.getObject());
                        } else {
                            callback.failure(parserResponse.getErrorMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse (VolleyError error)
                    {
                        callback.failure(error.getMessage());
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };
        queue.add(strRequest);
    }


    /*--------------------------------------------------------------------*
     Get Radio
     *--------------------------------------------------------------------*/
    public void getARadio(String uuid, GetRadiosCallback callback)
    {
        // Posts q=6 with the panel UUID. On success the reply reaches the same GetRadiosCallback
        // as the list request, wrapped as a one-element list.
        Map<String, String> params = new HashMap<>();
        params.put("q", ServerCommand.GetARadioId.getCode());
        params.put("sid", model.getSessionId());
        params.put("did", model.getDeviceId());
        params.put("rguid", uuid);

        getARadioRequest(params, callback);
    }

    /**
     * Turns each row into an AlarmPanel in document order. Zero rows is reported as a failure with
     * the text "There are no alarms." instead of an empty list. A row that omits the error
     * attribute is parsed normally. The first row whose error is present and not "0" aborts the
     * whole parse: with three rows where the second has error="5", the result is a failure with
     * message "5" and the first panel is discarded.
     */
    private ParserResponse<List<AlarmPanel>> parseGetRadioListRequest(String responseXml)
    {
        ParserResponse<List<AlarmPanel>> parserResponse;

        try {
            DocumentBuilderFactory dbf = newDocumentBuilderFactory();
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(responseXml));

            Document doc = db.parse(is);

            NodeList rows = doc.getElementsByTagName("row");

            if (rows.getLength() == 0) {
                parserResponse = new ParserResponse<>("There are no alarms.");
            } else {

                ArrayList<AlarmPanel> list = new ArrayList<AlarmPanel>();
                for (int i = 0; i < rows.getLength(); i++) {
                    Node row = rows.item(i);

                    NamedNodeMap attributes = row.getAttributes();

                    Node errorNode = attributes.getNamedItem("error");

                    if (errorNode != null) {
                        if (!errorNode.getNodeValue().equals("0")) {
                            // error
                            return new ParserResponse<List<AlarmPanel>>(errorNode.getNodeValue());
                        }
                    }
                    // Each attribute is optional at this point, since parseAlarmPanel substitutes
                    // defaults for anything missing.
                    AlarmPanel parsedAlarmPanel = parseAlarmPanel(attributes);

                    list.add(parsedAlarmPanel);
                }
                parserResponse = new ParserResponse<List<AlarmPanel>>(list);
            }
        } catch (ParserConfigurationException e) {
            parserResponse = new ParserResponse<>(e.getMessage());
        } catch (SAXException e) {
            parserResponse = new ParserResponse<>(e.getMessage());
        } catch (IOException e) {
            parserResponse = new ParserResponse<>(e.getMessage());
        } catch (Exception e) {
            parserResponse = new ParserResponse<>(e.getMessage());
        }
        return parserResponse;
    }

    /**
     * An absent attribute yields an empty string instead of null, which is what AlarmPanel and
     * LogEntry receive for a missing rowguid, Description, Response or User.
     */
    private String extractString(Node node)
    {
        String str = "";

        if (node != null)
        {
            str = node.getNodeValue();
        }
        return str;
    }

    /**
     * An absent LastStatus attribute gives Status.Unknown; a present value is mapped by
     * Status.fromCode, which decides how an unrecognised code is treated.
     */
    private AlarmPanel.Status extractStatus(Node node)
    {
        AlarmPanel.Status status = AlarmPanel.Status.Unknown;

        if (node != null)
        {
            status = AlarmPanel.Status.fromCode(node.getNodeValue());
        }
        return status;
    }

    /**
     * Defaults to Command.Status when the attribute is absent; both LastCommand on panels and
     * Command on log entries go through here.
     */
    private Command extractCommand(Node node)
    {
        Command command = Command.Status;

        if (node != null) {
            if (node.getNodeValue() != null) {
                command = Command.fromCode(node.getNodeValue());
            }
        }
        return command;
    }

    /**
     * A panel whose reply lacks ResponseStatus is treated as Failed rather than as a success.
     */
    private AlarmPanel.ResponseStatus extractResponseStatus(Node node)
    {
        AlarmPanel.ResponseStatus responseStatus = AlarmPanel.ResponseStatus.Failed;

        if (node != null) {
            if (node.getNodeValue() != null) {
                responseStatus = AlarmPanel.ResponseStatus.fromCode(node.getNodeValue());
            }
        }
        return responseStatus;
    }

    /**
     * Reads the QueueStatus attribute for panels; if it is absent, the event is assumed to be user
     * generated.
     */
    private AlarmPanel.EventType extractEventType(Node node)
    {
        AlarmPanel.EventType eventType = AlarmPanel.EventType.UserGenerated;

        if (node != null) {
            if (node.getNodeValue() != null) {
                eventType = AlarmPanel.EventType.fromCode(node.getNodeValue());
            }
        }
        return eventType;
    }

    /**
     * A log entry without a CommandResponse attribute is reported as Success.
     */
    private LogEntry.CommandResponse extractCommandResponse(Node node)
    {
        LogEntry.CommandResponse commandResponse = LogEntry.CommandResponse.Success;

        if (node != null) {
            if (node.getNodeValue() != null) {
                commandResponse = LogEntry.CommandResponse.fromCode(node.getNodeValue());
            }
        }
        return commandResponse;
    }

    /**
     * A log entry without a CommandSource attribute is attributed to the user.
     */
    private LogEntry.CommandSource extractCommandSource(Node node)
    {
        LogEntry.CommandSource commandSource = LogEntry.CommandSource.User;

        if (node != null) {
            if (node.getNodeValue() != null) {
                commandSource = LogEntry.CommandSource.fromCode(node.getNodeValue());
            }
        }
        return commandSource;
    }

    /**
     * An absent timestamp becomes a point ten years before now, so callers never get null and such
     * entries sort far in the past. A present value has to match the yyyy-MM-dd'T'HH:mm:ss.SSS
     * pattern exactly. Anything else makes parseDateTime throw IllegalArgumentException, which the
     * calling parser's general catch turns into a failure of the whole reply.
     */
    private DateTime extractTime(Node node)
    {
        /* 10 years in the past */
        DateTime time = new DateTime().minusYears(10);

        if (node != null)
        {
            if (node.getNodeValue() != null)
            {
                time = formatterParser.parseDateTime(node.getNodeValue());
            }
        }
        return time;
    }

    /**
     * Maps row attributes to the AlarmPanel constructor: Description becomes the name and
     * QueueStatus the event type. Because each extract helper falls back to a default, a row
     * carrying only rowguid still yields a panel, with an empty name, Unknown status, Failed
     * response status and both times set ten years back.
     */
    private AlarmPanel parseAlarmPanel(NamedNodeMap attributes)
    {
        String uuid = extractString(attributes.getNamedItem("rowguid"));
        String name = extractString(attributes.getNamedItem("Description"));
        AlarmPanel.Status status = extractStatus(attributes.getNamedItem("LastStatus"));
        DateTime lastStatusUpdateTime = extractTime(attributes.getNamedItem("LastStatusTimeXML"));
        Command lastCommand = extractCommand(attributes.getNamedItem("LastCommand"));
        AlarmPanel.ResponseStatus responseStatus = extractResponseStatus(attributes.getNamedItem("ResponseStatus"));
        DateTime responseTime = extractTime(attributes.getNamedItem("ResponseTimeXML"));
        String response = extractString(attributes.getNamedItem("Response"));
        AlarmPanel.EventType eventType = extractEventType(attributes.getNamedItem("QueueStatus"));

        return new AlarmPanel(uuid, name, status, lastStatusUpdateTime, lastCommand, responseStatus, responseTime, response, eventType);
    }

    /**
     * Builds a LogEntry from one activity row; as with panels, every attribute is optional and
     * missing ones take the helper defaults.
     */
    private LogEntry parseLogEntry(NamedNodeMap attributes)
    {
        DateTime logTime = extractTime(attributes.getNamedItem("LogTime"));
        LogEntry.CommandSource commandSource = extractCommandSource(attributes.getNamedItem("CommandSource"));
        Command command = extractCommand(attributes.getNamedItem("Command"));
        LogEntry.CommandResponse commandResponse = extractCommandResponse(attributes.getNamedItem("CommandResponse"));
        String userName = extractString(attributes.getNamedItem("User"));

        return new LogEntry(logTime, commandSource, command, commandResponse, userName);
    }

    /**
     * Applies the same single-row rule as login, and the message reports the count; with two rows
     * it reads "Unexpected response. Expected 1 row received 2". The error attribute is read here
     * without a null check, so a row lacking it ends in the general catch rather than being
     * parsed.
     */
    private ParserResponse<AlarmPanel> parseGetARadioRequest(String responseXml)
    {
        ParserResponse<AlarmPanel> parserResponse;

        try {
            DocumentBuilderFactory dbf = newDocumentBuilderFactory();
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(responseXml));

            Document doc = db.parse(is);

            NodeList rows = doc.getElementsByTagName("row");

            /* There should be 1 element */
            if (rows.getLength() != 1) {
                /* Error */
                parserResponse = new ParserResponse<>("Unexpected response. Expected 1 row received "+rows.getLength());
            } else {
                Node row = rows.item(0);
                NamedNodeMap attributes = row.getAttributes();

                Node errorNode = attributes.getNamedItem("error");

                if (errorNode.getNodeValue().equals("0")) {
                    AlarmPanel alarmPanel = parseAlarmPanel(attributes);

                    parserResponse = new ParserResponse<AlarmPanel>(alarmPanel);
                } else {
                    /* Error */
                    parserResponse = new ParserResponse<>(errorNode.getNodeValue());
                }
            }
        } catch (ParserConfigurationException e) {
            parserResponse = new ParserResponse<AlarmPanel>(e.getMessage());
        } catch (SAXException e) {
            parserResponse = new ParserResponse<AlarmPanel>(e.getMessage());
        } catch (IOException e) {
            parserResponse = new ParserResponse<AlarmPanel>(e.getMessage());
        } catch (Exception e) {
            parserResponse = new ParserResponse<AlarmPanel>(e.getMessage());
        }
        return parserResponse;
    }

    private void getARadioRequest(final Map<String,String> params, final GetRadiosCallback callback) {
        RequestQueue queue = MyVolley.getRequestQueue();

        StringRequest strRequest = new StringRequest(Request.Method.POST, serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse (String responseXml)
                    {
                        ParserResponse<AlarmPanel> parserResponse = parseGetARadioRequest(responseXml);
                        if (parserResponse.isOk()) {
                            // The single panel is wrapped in a one-element list, so single-panel
                            // and list requests can share GetRadiosCallback.
                            ArrayList<AlarmPanel> list = new ArrayList<>();
                            list.add(parserResponse.getObject());

                            callback.success(list);
                        } else {
                            callback.failure(parserResponse.getErrorMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse (VolleyError error)
                    {
                        callback.failure(error.getMessage());
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };
        queue.add(strRequest);
    }

    /**
     * Used by every request that needs only a yes or no. Only the error attribute of the single
     * row is inspected and any other attributes are ignored. The Boolean is true whenever the
     * parse succeeds and is discarded by standardCallbackRequest.
     */
    private ParserResponse<Boolean> parseStandardResponse(String responseXml)
    {
        ParserResponse<Boolean> parserResponse;

        try {
            DocumentBuilderFactory dbf = newDocumentBuilderFactory();
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(responseXml));

            Document doc = db.parse(is);

            NodeList rows = doc.getElementsByTagName("row");

            /* There should be 1 element */
            if (rows.getLength() != 1)
            {
                /* Error */
                parserResponse = new ParserResponse<>("Unexpected response returned by server. Expected 1 row, received " +rows.getLength());
            }
            else {
                Node row = rows.item(0);
                NamedNodeMap attributes = row.getAttributes();

                Node errorNode = attributes.getNamedItem("error");

                if (errorNode.getNodeValue().equals("0")) {
                    parserResponse = new ParserResponse<>(true);
                } else {
                    /* Error */
                    parserResponse = new ParserResponse<>(errorNode.getNodeValue());
                }
            }
        } catch (ParserConfigurationException e) {
            parserResponse = new ParserResponse<>(e.getMessage());
        } catch (SAXException e) {
            parserResponse = new ParserResponse<>(e.getMessage());
        } catch (IOException e) {
            parserResponse = new ParserResponse<>(e.getMessage());
        } catch (Exception e) {
            parserResponse = new ParserResponse<>(e.getMessage());
        }
        return parserResponse;
    }

    /**
     * Builds a DeviceId from the deviceid attribute when error is "0". The value is passed through
     * as text, and this class does not store it in the Model itself.
     */
    private ParserResponse<DeviceId> parseValidateDeviceResponse(String responseXml)
    {
        ParserResponse<DeviceId> parserResponse;

        try {
            DocumentBuilderFactory dbf = newDocumentBuilderFactory();
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(responseXml));

            Document doc = db.parse(is);

            NodeList rows = doc.getElementsByTagName("row");

            /* There should be 1 element */
            if (rows.getLength() != 1)
            {
                /* Error */
                parserResponse = new ParserResponse<>("Unexpected response returned by server. Expected 1 row, received " +rows.getLength());
            }
            else {
                Node row = rows.item(0);
                NamedNodeMap attributes = row.getAttributes();

                Node errorNode = attributes.getNamedItem("error");

                // Reached only for exactly one row; a missing deviceid attribute on a successful
                // row ends in the general catch.
                if (errorNode.getNodeValue().equals("0")) {

                    Node deviceIdNode = attributes.getNamedItem("deviceid");

                    DeviceId deviceId = new DeviceId(deviceIdNode.getNodeValue());
                    parserResponse = new ParserResponse<>(deviceId);
                } else {
                    /* Error */
                    parserResponse = new ParserResponse<>(errorNode.getNodeValue());
                }
            }
        } catch (ParserConfigurationException e) {
            parserResponse = new ParserResponse<>(e.getMessage());
        } catch (SAXException e) {
            parserResponse = new ParserResponse<>(e.getMessage());
        } catch (IOException e) {
            parserResponse = new ParserResponse<>(e.getMessage());
        } catch (Exception e) {
            parserResponse = new ParserResponse<>(e.getMessage());
        }
        return parserResponse;
    }

    /*--------------------------------------------------------------------*
     Validate Device
     *--------------------------------------------------------------------*/
    public interface DeviceIdCallback {
        /**
         * Receives the device ID issued by validateDevice, or the error text.
         */
        void success(DeviceId deviceId);
        void failure(String errorMessage);
    }

    /**
     * Holds the device ID text returned by device validation; it has no setter, so the value is
     * fixed once constructed.
     */
    public static class DeviceId {
        private String deviceId;

        public DeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        public String getDeviceId() {
            return deviceId;
        }

    }

    /**
     * Posts q=3 with the session ID and the authorisation code but no did parameter; the device ID
     * is what the reply supplies.
     */
    public void validateDevice(String code, DeviceIdCallback callback)
    {
        Map<String, String> params = new HashMap<>();
        params.put("q", ServerCommand.ValidateDeviceId.getCode());
        params.put("sid", model.getSessionId());
        params.put("authcode", code);

        deviceIdRequest(params, callback);
    }

    private void deviceIdRequest(final Map<String,String> params, final DeviceIdCallback callback) {
        RequestQueue queue = MyVolley.getRequestQueue();

        StringRequest strRequest = new StringRequest(Request.Method.POST, serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse (String responseXml)
                    {
                        ParserResponse<DeviceId> parserResponse = parseValidateDeviceResponse(responseXml);
                        if (parserResponse.isOk()) {
                            callback.success(parserResponse.getObject());
                        } else {
                            callback.failure(parserResponse.getErrorMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse (VolleyError error)
                    {
                        callback.failure(error.getMessage());
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };
        queue.add(strRequest);
    }

    /*--------------------------------------------------------------------*
     Email Password
     *--------------------------------------------------------------------*/
    public void emailPassword(String emailAddress, StandardCallback callback)
    {
        // Apart from login, this is the only request built here that sends no session ID, so it
        // does not depend on a prior login.
        Map<String, String> params = new HashMap<>();
        params.put("q", ServerCommand.EmailPassword.getCode());
        params.put("email", emailAddress);
        standardCallbackRequest(params, callback);
    }

    /*--------------------------------------------------------------------*
     Request Validation Code
     *--------------------------------------------------------------------*/
    public void requestValidationCode(StandardCallback callback)
    {
        // Sends only the session ID, with no device ID, under q=10.
        Map<String, String> params = new HashMap<>();
        params.put("q", ServerCommand.RequestValidationCodeId.getCode());
        params.put("sid", model.getSessionId());
        standardCallbackRequest(params, callback);
    }

    /*--------------------------------------------------------------------*
     Logout
     *--------------------------------------------------------------------*/
    public void logout(StandardCallback callback)
    {
        // Only notifies the server; the session ID remains in the Model after success, because
        // nothing here clears it.
        Map<String, String> params = new HashMap<>();
        params.put("q", ServerCommand.LogoutRequestId.getCode());
        params.put("sid", model.getSessionId());
        standardCallbackRequest(params, callback);
    }

    /*--------------------------------------------------------------------*
     ChangePassword
     *--------------------------------------------------------------------*/
    public void changePassword(String oldPassword, String newPassword, StandardCallback callback)
    {
        // Both passwords travel as ordinary form fields in the POST body, alongside the session
        // and device IDs.
        Map<String, String> params = new HashMap<>();
        params.put("q", ServerCommand.ChangePassword.getCode());
        params.put("sid", model.getSessionId());
        params.put("did", model.getDeviceId());
        params.put("oldpassword", oldPassword);
        params.put("newpassword", newPassword);
        standardCallbackRequest(params, callback);
    }

    /*--------------------------------------------------------------------*
     InvalidateDevice
     *--------------------------------------------------------------------*/
    public void invalidateDevice(StandardCallback callback)
    {
        // Posts q=4 with the session and current device ID; the Model's device ID is not changed
        // here on success.
        Map<String, String> params = new HashMap<>();
        params.put("q", ServerCommand.InvalidateDeviceId.getCode());
        params.put("sid", model.getSessionId());
        params.put("did", model.getDeviceId());
        standardCallbackRequest(params, callback);
    }

    /*--------------------------------------------------------------------*
     Standard Request
     *--------------------------------------------------------------------*/
    public void standardCallbackRequest(final Map<String,String> params, final StandardCallback callback) {
        // Public, so callers can send any parameter map whose reply follows the single-row error
        // convention. success() carries no data, and every failure path reports only a message.
        RequestQueue queue = MyVolley.getRequestQueue();

        StringRequest strRequest = new StringRequest(Request.Method.POST, serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse (String responseXml)
                    {
                        ParserResponse<Boolean> parserResponse = parseStandardResponse(responseXml);
                        if (parserResponse.isOk()) {
                            callback.success();
                        } else {
                            callback.failure(parserResponse.getErrorMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse (VolleyError error)
                    {
                        callback.failure(error.getMessage());
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };
        queue.add(strRequest);
    }

    /*--------------------------------------------------------------------*
     Get Activity
     *--------------------------------------------------------------------*/
    private ParserResponse<List<LogEntry>> parseGetActivityResult(String responseXml)
    {
        // Unlike the radio list parser, zero rows gives a successful empty list here. A row with
        // an error attribute other than "0" still aborts the parse and drops any entries already
        // read, while rows without error are parsed as log entries in document order.
        ParserResponse<List<LogEntry>> parserResponse;

        try {
            DocumentBuilderFactory dbf = newDocumentBuilderFactory();
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(responseXml));

            Document doc = db.parse(is);

            NodeList rows = doc.getElementsByTagName("row");

            ArrayList<LogEntry> list = new ArrayList<LogEntry>();
            for (int i = 0; i < rows.getLength(); i++)
            {
                Node row = rows.item(i);
                NamedNodeMap attributes = row.getAttributes();

                Node errorNode = attributes.getNamedItem("error");

                if (errorNode != null) {
                    if (!errorNode.getNodeValue().equals("0")) {
                        // error
                        return new ParserResponse<List<LogEntry>>(errorNode.getNodeValue());
                    }
                }
                // A malformed LogTime makes parseLogEntry throw, and the catches below turn that
                // into a failure for the entire activity list.
                LogEntry parsedLogEntry = parseLogEntry(attributes);

                list.add(parsedLogEntry);
            }

            parserResponse = new ParserResponse<List<LogEntry>>(list);
        } catch (ParserConfigurationException e) {
            parserResponse = new ParserResponse<>(e.getMessage());
        } catch (SAXException e) {
            parserResponse = new ParserResponse<>(e.getMessage());
        } catch (IOException e) {
            parserResponse = new ParserResponse<>(e.getMessage());
        } catch (Exception e) {
            parserResponse = new ParserResponse<>(e.getMessage());
        }
        return parserResponse;
    }

    /**
     * Same queue-and-parse pattern as the other request builders, delivering a List of LogEntry to
     * the callback.
     */
    private void getActivityRequest(final Map<String,String> params, final GetActivityCallback callback) {
        RequestQueue queue = MyVolley.getRequestQueue();

        StringRequest strRequest = new StringRequest(Request.Method.POST, serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse (String responseXml)
                    {
                        ParserResponse<List<LogEntry>> parserResponse = parseGetActivityResult(responseXml);
                        if (parserResponse.isOk()) {
                            callback.success(parserResponse.getObject());
                        } else {
                            callback.failure(parserResponse.getErrorMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse (VolleyError error)
                    {
                        callback.failure(error.getMessage());
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };
        queue.add(strRequest);
    }


    /**
     * Needs a panel to be selected in the Model, since its UUID is read right away as rguid; the
     * request uses q=11 with the session and device IDs.
     */
    public void getActivity(GetActivityCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("q", ServerCommand.GetActivityId.getCode());
        params.put("sid", model.getSessionId());
        params.put("did", model.getDeviceId());
        params.put("rguid", model.getSelectedPanel().getUuid());

        getActivityRequest(params, callback);
    }

    /**
     * Delivers the parsed activity list, which may be empty, or the error text.
     */
    public interface GetActivityCallback {
        void success(List<LogEntry> logEntryList);
        void failure(String errorMessage);
    }

    /**
     * For requests whose success carries no data, such as arming, logout or password changes.
     */
    public interface StandardCallback {
        void success();
        void failure(String errorMessage);
    }

    /**
     * Used by both the list request and the single-panel request, the latter always delivering a
     * one-element list.
     */
    public interface GetRadiosCallback {
        void success(List<AlarmPanel> alarmPanelList);
        void failure(String errorMessage);
    }

    /**
     * Delivers the session context from login; storing it is left to the caller.
     */
    public interface LoginCallback {
        void success(SessionContext sessionContext);
        void failure(String errorMessage);
    }

    /**
     * Each code is the exact text posted as the q parameter. The numbers skip from 11 to 21, so a
     * code cannot be derived from ordinal() and has to come from getCode.
     */
    public enum ServerCommand
    {
        LoginRequestId("1"),
        LogoutRequestId("2"),
        ValidateDeviceId("3"),
        InvalidateDeviceId("4"),
        GetRadioListId("5"),
        GetARadioId("6"),
        ArmARadioId("7"),
        DisarmARadioId("8"),
        SendAStatusRequestId("9"),
        RequestValidationCodeId("10"),
        GetActivityId("11"),
        EmailPassword("21"),
        ChangePassword("22");

        private final String code;

        ServerCommand(String code){
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    };

}
