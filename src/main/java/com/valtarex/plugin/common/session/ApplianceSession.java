package com.valtarex.plugin.common.session;

import com.valtarex.plugin.common.ssl.ApplianceCommunicationFactory;
import com.valtarex.plugin.common.ssl.ApplianceCommunicationInterface;
import com.valtarex.plugin.common.ssl.TimeoutException;
import com.valtarex.plugin.common.utils.LoggerUtil;
import com.valtarex.plugin.utils.parser.AvTransDocument;
import com.valtarex.plugin.utils.parser.AvTransDocumentHelper;
import com.valtarex.plugin.utils.parser.exception.ParseException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The session layer over ApplianceCommunication: keeps one session id per appliance address,
 * opens it with a "dsview.login" exchange when there is none, and logs in again and repeats an
 * exchange once when the appliance answers that the session id is invalid (error code 1), or a
 * file transfer once when the appliance refuses it (HTTP 403).
 */
public class ApplianceSession
{
    private static Logger logger = LoggerUtil.getLogger();
    /**
     * Created lazily under the class lock on the first getInstance call.
     */
    private static ApplianceSession instance;

    /**
     * Session id by AvctAddress; every access holds this map's lock.
     */
    private final Map<String, String> sessions = new HashMap<String, String>();
    private final AvTransDocumentHelper helper = new AvTransDocumentHelper();

    private ApplianceSession()
    {
    }

    public static synchronized ApplianceSession getInstance()
    {
        if (instance == null) {
            instance = new ApplianceSession();
        }
        return instance;
    }

    private ApplianceCommunicationInterface getCommunication()
    {
        return ApplianceCommunicationFactory.getInstance();
    }

    public String getLocalIPAddress(Map unit)
    {
        return getCommunication().getLocalIPAddress(unit);
    }

    public AvTransDocument exchangeDocument(Map unit, AvTransDocument request, int timeoutMs)
        throws IOException, TimeoutException, ParseException
    {
        // The exchange is repeated at most once; the second answer is returned as it is.
        request.setSession(getSessionId(unit, timeoutMs));
        AvTransDocument response = send(unit, request, timeoutMs);
        if (isInvalidSession(response)) {
            logger.info("session of " + unit.get("AvctAddress") + " expired, logging in again");
            dropSession(unit);
            request.setSession(getSessionId(unit, timeoutMs));
            response = send(unit, request, timeoutMs);
        }
        return response;
    }

    public InputStream downloadFile(Map unit, String fileName,
            ApplianceCommunicationInterface.FileType type, int timeoutMs)
        throws IOException, TimeoutException
    {
        try {
            return getCommunication().downloadFile(unit, getSessionId(unit, timeoutMs), fileName, type, timeoutMs);
        } catch (IOException ex) {
            // dropRefusedSession rethrows anything but a refused transfer, so only a 403 is
            // retried, once, with a new session.
            dropRefusedSession(unit, ex);
            return getCommunication().downloadFile(unit, getSessionId(unit, timeoutMs), fileName, type, timeoutMs);
        }
    }

    /**
     * The whole file is read into memory before sending; the caller's stream is not closed here.
     */
    public void uploadFile(Map unit, String fileName, ApplianceCommunicationInterface.FileType type,
            InputStream in, int timeoutMs)
        throws IOException, TimeoutException
    {
        // kept to be sent again after a refused session
        byte[] data = in.readAllBytes();
        try {
            getCommunication().uploadFile(unit, getSessionId(unit, timeoutMs), fileName, type,
                new ByteArrayInputStream(data), timeoutMs);
        } catch (IOException ex) {
            dropRefusedSession(unit, ex);
            getCommunication().uploadFile(unit, getSessionId(unit, timeoutMs), fileName, type,
                new ByteArrayInputStream(data), timeoutMs);
        }
    }

    private String getSessionId(Map unit, int timeoutMs) throws IOException, TimeoutException
    {
        String address = (String) unit.get("AvctAddress");
        // The lock is not held during the login, so concurrent callers without a session may each
        // log in; the id stored last is kept.
        synchronized (sessions) {
            if (sessions.containsKey(address)) {
                return sessions.get(address);
            }
        }
        AvTransDocument login = new AvTransDocument();
        login.setActionPath(helper.createPath("dsview.login", null));
        login.setActionType("login");
        login.setSource("dsview");
        AvTransDocument response;
        try {
            response = send(unit, login, timeoutMs);
        } catch (ParseException ex) {
            throw new IOException("bad login answer from appliance " + address, ex);
        }
        String sid = response.getSession();
        // A missing session id or any global error counts as a refusal, and nothing is stored.
        if (sid == null || response.hasGlobalError()) {
            throw new IOException("appliance " + address + " refused the session");
        }
        synchronized (sessions) {
            sessions.put(address, sid);
        }
        return sid;
    }

    private void dropSession(Map unit)
    {
        synchronized (sessions) {
            sessions.remove(unit.get("AvctAddress"));
        }
    }

    /** A file transfer the appliance refused (403) drops the session; any other failure is thrown. */
    private void dropRefusedSession(Map unit, IOException ex) throws IOException
    {
        // Matches the status line carried in the message, as in "http request failure: HTTP/1.1
        // 403 Forbidden". String.valueOf keeps a null message from throwing.
        if (!String.valueOf(ex.getMessage()).contains(" 403 ")) {
            throw ex;
        }
        logger.info("file transfer with " + unit.get("AvctAddress") + " refused, logging in again");
        dropSession(unit);
    }

    private boolean isInvalidSession(AvTransDocument response)
    {
        // The code attribute is compared as text, so it must match exactly, as in "1".
        return response.hasGlobalError() && String.valueOf(AvTransDocument.ErrorCodes.INVALID_SESSION_ID.getValue())
            .equals(response.getGlobalError().getAttributeValue(AvTransDocument.ATTRIBUTE_CODE));
    }

    private AvTransDocument send(Map unit, AvTransDocument request, int timeoutMs)
        throws IOException, TimeoutException, ParseException
    {
        String answer = getCommunication().exchangeDocument(unit, helper.serialize(request), timeoutMs);
        return helper.parse(answer);
    }
}
