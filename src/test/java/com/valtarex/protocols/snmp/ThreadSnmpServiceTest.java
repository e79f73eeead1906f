package com.valtarex.protocols.snmp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * SNMP v1 get, getNext and set through the SNMP service (the steps of SnmpHelper.send) against a
 * small agent in the test on 127.0.0.1. The service sends to the SNMP port 161, so the agent
 * needs the right to bind it; without it the tests are skipped.
 */
class ThreadSnmpServiceTest {

    /**
     * The agent state is static and shared by both tests, so a set in one test is seen by any test
     * that runs later.
     */
    private static DatagramSocket agentSocket;
    /**
     * oids and values are parallel lists kept sorted by OID; one index names the same entry in
     * both.
     */
    private static final List<int[]> oids = new ArrayList<int[]>();
    private static final List<AsnObject> values = new ArrayList<AsnObject>();
    private static InetAddress loopback;

    @BeforeAll
    static void startAgent() throws Exception {
        loopback = InetAddress.getByName("127.0.0.1");
        try {
            agentSocket = new DatagramSocket(new InetSocketAddress(loopback, ThreadSnmpService.SNMP_REQUEST_PORT));
        } catch (java.net.SocketException e) {
            // abort marks the tests as skipped, not failed.
            Assumptions.abort("cannot bind the SNMP port 161 on 127.0.0.1: " + e.getMessage());
        }
        put(new int[] { 1, 3, 6, 1, 2, 1, 1, 5, 0 }, new AsnOctetString("unit-1"));
        put(new int[] { 1, 3, 6, 1, 2, 1, 1, 7, 0 }, new AsnInteger32(72));
        put(new int[] { 1, 3, 6, 1, 2, 1, 2, 1, 0 }, new AsnInteger32(4));
        Thread agent = new Thread(ThreadSnmpServiceTest::serve, "snmp test agent");
        // Daemon, so a receive that is still blocked cannot keep the JVM alive.
        agent.setDaemon(true);
        agent.start();
        // The service is started only after the agent thread is running.
        ThreadSnmpService.startup();
    }

    @AfterAll
    static void stop() {
        ThreadSnmpService.shutdown();
        if (agentSocket != null) {
            agentSocket.close();
        }
    }

    /**
     * Inserts or replaces while keeping OID order. A linear scan finds the first stored OID not
     * less than the new one.
     */
    private static void put(int[] oid, AsnObject value) {
        int i = 0;
        while (i < oids.size() && compare(oids.get(i), oid) < 0) {
            i++;
        }
        if (i < oids.size() && compare(oids.get(i), oid) == 0) {
            values.set(i, value);
        } else {
            oids.add(i, oid);
            values.add(i, value);
        }
    }

    private static int compare(int[] a, int[] b) {
        for (int i = 0; i < a.length && i < b.length; i++) {
            if (a[i] != b[i]) {
                return a[i] - b[i];
            }
        }
        return a.length - b.length;
    }

    /** Reads the TLVs of a BER value: {tag, value bytes} pairs. */
    private static List<Object[]> tlvs(byte[] data) throws Exception {
        List<Object[]> list = new ArrayList<Object[]>();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        int tag;
        // decodeTag gives -1 at the end of the data, which ends the loop.
        while ((tag = AsnObject.decodeTag(in)) != -1) {
            byte[] value = new byte[AsnObject.decodeLength(in)];
            in.readFully(value);
            list.add(new Object[] { tag, value });
        }
        return list;
    }

    private static void serve() {
        byte[] buffer = new byte[8192];
        while (!agentSocket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                agentSocket.receive(packet);
                // Copies only the received bytes, since the buffer is reused between packets. The
                // message fields are version, community and PDU; the PDU's tag is the request
                // type.
                byte[] message = (byte[]) tlvs(Arrays.copyOf(buffer, packet.getLength())).get(0)[1];
                List<Object[]> fields = tlvs(message);
                int type = (Integer) fields.get(2)[0];
                // The PDU fields are request id, error status, error index, and the varbind list
                // at index 3.
                List<Object[]> pdu = tlvs((byte[]) fields.get(2)[1]);
                byte[] vblBytes = (byte[]) pdu.get(3)[1];
                AsnSequence request = new AsnSequence();
                request.decodeValue(new DataInputStream(new ByteArrayInputStream(vblBytes)), vblBytes.length);

                AsnSequence bindings = new AsnSequence();
                int errorStatus = 0;
                int errorIndex = 0;
                for (int i = 0; i < request.size(); i++) {
                    AsnSequence vb = (AsnSequence) request.asnobjectAt(i, 0x30);
                    AsnObjectIdentifier oid = (AsnObjectIdentifier) vb.asnobjectAt(0, 0x06);
                    AsnObject value = vb.asnobjectAt(1, 0);
                    int at = 0;
                    // Finds the first stored OID not less than the requested one.
                    while (at < oids.size() && compare(oids.get(at), oid.getOidValue()) < 0) {
                        at++;
                    }
                    boolean found = at < oids.size() && compare(oids.get(at), oid.getOidValue()) == 0;
                    // A set stores the given value under any OID and echoes the binding back.
                    if (type == AsnObject.SNMP_PDU_SET) {
                        put(oid.getOidValue(), value);
                    } else if (type == AsnObject.SNMP_PDU_GETNEXT) {
                        // getNext answers with the first entry strictly after the OID, so it steps
                        // past an exact match. Past the last entry, the binding comes back
                        // unchanged.
                        at += found ? 1 : 0;
                        if (at < oids.size()) {
                            oid = new AsnObjectIdentifier(oids.get(at));
                            value = values.get(at);
                        }
                    } else if (found) {
                        value = values.get(at);
                    } else if (errorStatus == 0) {
                        errorStatus = 2;
                        errorIndex = i + 1;
                    }
                    AsnSequence out = new AsnSequence();
                    out.add(oid);
                    out.add(value);
                    bindings.add(out);
                }
                AsnSequence response = new AsnSequence(AsnObject.SNMP_PDU_RESPONSE);
                byte[] id = (byte[]) pdu.get(0)[1];
                // The reply carries the request's own id so the service can match it.
                AsnInteger32 requestId = new AsnInteger32();
                requestId.decodeValue(new DataInputStream(new ByteArrayInputStream(id)), id.length);
                response.add(requestId);
                response.add(new AsnInteger32(errorStatus));
                response.add(new AsnInteger32(errorIndex));
                response.add(bindings);
                AsnSequence reply = new AsnSequence();
                // Version 0 is SNMP v1; the community is echoed back unchanged.
                reply.add(new AsnInteger32(0));
                reply.add(new AsnOctetString((byte[]) fields.get(1)[1]));
                reply.add(response);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                reply.encodeTag(out);
                AsnObject.encodeLength(out, reply.getSizeOfValueField());
                reply.encodeValue(out);
                agentSocket.send(new DatagramPacket(bytes.toByteArray(), bytes.size(), packet.getSocketAddress()));
            } catch (Exception e) {
                // closed at the end of the tests, or a request the agent cannot read
            }
        }
    }

    private static SnmpRequest send(int type, VarBind... binds) {
        VarBindList list = new VarBindList();
        for (VarBind vb : binds) {
            list.addVarBind(vb);
        }
        SnmpRequest request = new SnmpRequest(list, loopback, "public", type, 3000, 1);
        // request returns false when no response arrived.
        assertTrue(ThreadSnmpService.getInstance().request(request), "no response");
        return request;
    }

    private static VarBind bind(int[] oid, AsnObject value) {
        return new VarBind(new AsnObjectIdentifier(oid), value);
    }

    @Test
    void getGetNextAndSetReachTheAgent() throws Exception {
        SnmpRequest get = send(AsnObject.SNMP_PDU_GET, bind(new int[] { 1, 3, 6, 1, 2, 1, 1, 5, 0 }, new AsnNull()),
            bind(new int[] { 1, 3, 6, 1, 2, 1, 1, 7, 0 }, new AsnNull()));
        assertEquals(0, get.getErrorStatus());
        assertEquals("unit-1", get.getVarBindList().varbindAt(0).getStringValue());
        assertEquals(72, get.getVarBindList().varbindAt(1).getIntegerValue());

        // Nothing is stored between 1.3.6.1.2.1.1.7.0 and 1.3.6.1.2.1.2.1.0, so getNext from the
        // first must land on the second.
        SnmpRequest next = send(AsnObject.SNMP_PDU_GETNEXT, bind(new int[] { 1, 3, 6, 1, 2, 1, 1, 7, 0 }, new AsnNull()));
        VarBind following = next.getVarBindList().varbindAt(0);
        assertEquals("1.3.6.1.2.1.2.1.0", following.getOidName().getStringValue());
        assertEquals(4, following.getIntegerValue());

        SnmpRequest set = send(AsnObject.SNMP_PDU_SET, bind(new int[] { 1, 3, 6, 1, 2, 1, 1, 5, 0 },
            new AsnOctetString("unit-2")));
        assertEquals(0, set.getErrorStatus());
        // Reads the value back to show the agent kept what was set.
        SnmpRequest again = send(AsnObject.SNMP_PDU_GET, bind(new int[] { 1, 3, 6, 1, 2, 1, 1, 5, 0 }, new AsnNull()));
        assertEquals("unit-2", again.getVarBindList().varbindAt(0).getStringValue());
    }

    @Test
    void anUnknownNameComesBackAsNoSuchNameWithItsIndex() throws Exception {
        SnmpRequest get = send(AsnObject.SNMP_PDU_GET, bind(new int[] { 1, 3, 6, 1, 2, 1, 1, 7, 0 }, new AsnNull()),
            bind(new int[] { 1, 3, 6, 1, 2, 1, 99, 0 }, new AsnNull()));
        // Only the second binding is unknown, so the index is 2 even though the first one is
        // found.
        assertEquals(2, get.getErrorStatus());
        assertEquals(2, get.getErrorIndex());
    }
}
