/*
 * Tests the key-value service end to end: one Server thread is started once on a free loopback
 * port, and each test sends protobuf Msg datagrams to it from a fresh socket and decodes the
 * KVResponse inside the reply. Requests are built by request, wrapped with an ID and checksum by
 * message, and sent and received by send; call adds a random UUID as the message ID. Some tests
 * drive KVStore or RequestCache directly, without the network. The Client and App menu tests swap
 * System.out and System.in, and restore them afterwards.
 */
package com.s30328141.CPEN431.A3;

import static org.junit.jupiter.api.Assertions.*;

import ca.NetSysLab.ProtocolBuffers.KeyValueRequest.KVRequest;
import ca.NetSysLab.ProtocolBuffers.KeyValueResponse.KVResponse;
import ca.NetSysLab.ProtocolBuffers.Message.Msg;

import com.google.protobuf.ByteString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Tests each job of the server, the client and the menu; the server runs on a loopback port.
 */
public class AppTest
{
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    /**
     * Static because the server is started once per test class and every test reuses its port.
     */
    private static int port;
    private final Utils utils = new Utils();
    private DatagramSocket socket;

    @BeforeAll
    static void startServer() throws Exception
    {
        // The property must be set before the Server is built so that it binds to loopback, the
        // same address the tests send to.
        port = freePort();
        System.setProperty("server.address", LOOPBACK.getHostAddress());
        Server server = new Server(String.valueOf(port));
        server.setDaemon(true);
        server.start();
    }

    @BeforeEach
    void openSocket() throws Exception
    {
        socket = new DatagramSocket(0, LOOPBACK);
        // A one-second timeout turns a reply the server never sends into a SocketTimeoutException
        // instead of a hang.
        socket.setSoTimeout(1000);
    }

    @AfterEach
    void closeSocket()
    {
        socket.close();
    }

    /**
     * Binds to port 0 to get a port the system picks, then closes the probe so the server or the
     * test can use that port.
     */
    private static int freePort() throws Exception
    {
        try (DatagramSocket probe = new DatagramSocket(0, LOOPBACK))
        {
            return probe.getLocalPort();
        }
    }

    private static KVRequest request(int command, String key, String value)
    {
        return KVRequest.newBuilder().setCommand(command).setKey(ByteString.copyFromUtf8(key))
                .setValue(ByteString.copyFromUtf8(value)).build();
    }

    /**
     * A nonzero checksumOffset makes the checksum wrong on purpose, so the server's integrity
     * check can be tested.
     */
    private byte[] message(ByteString id, ByteString payload, long checksumOffset)
    {
        return Msg.newBuilder().setMessageID(id).setPayload(payload)
                .setCheckSum(utils.generateChecksum(id, payload) + checksumOffset).build().toByteArray();
    }

    private Msg send(ByteString id, KVRequest request, long checksumOffset) throws Exception
    {
        byte[] out = message(id, request.toByteString(), checksumOffset);
        socket.send(new DatagramPacket(out, out.length, LOOPBACK, port));
        // The buffer is larger than any reply these tests expect, so replies arrive whole.
        DatagramPacket in = new DatagramPacket(new byte[18000], 18000);
        socket.receive(in);
        return Msg.parseFrom(ByteString.copyFrom(in.getData(), 0, in.getLength()));
    }

    private KVResponse call(KVRequest request) throws Exception
    {
        ByteString id = ByteString.copyFromUtf8(UUID.randomUUID().toString());
        return KVResponse.parseFrom(send(id, request, 0).getPayload());
    }

    @Test
    void storeCommands() throws Exception
    {
        // The explicit version 7 must come back on GET, while key b was stored without a version
        // and must report 0.
        assertEquals(ErrTypes.ERR_NONE, call(request(CmdTypes.CMD_PUT, "a", "one").toBuilder().setVersion(7).build()).getErrCode());
        assertEquals(ErrTypes.ERR_NONE, call(request(CmdTypes.CMD_PUT, "b", "two")).getErrCode());
        KVResponse a = call(request(CmdTypes.CMD_GET, "a", ""));
        KVResponse b = call(request(CmdTypes.CMD_GET, "b", ""));
        assertEquals("one", a.getValue().toStringUtf8());
        assertEquals(7, a.getVersion());
        assertEquals("two", b.getValue().toStringUtf8());
        assertEquals(0, b.getVersion());

        assertEquals(ErrTypes.ERR_NONE, call(request(CmdTypes.CMD_REMOVE, "a", "")).getErrCode());
        assertEquals(ErrTypes.ERR_INVALID_KEY, call(request(CmdTypes.CMD_GET, "a", "")).getErrCode());
        assertEquals(ErrTypes.ERR_NONE, call(request(CmdTypes.CMD_WIPEOUT, "", "")).getErrCode());
        assertEquals(ErrTypes.ERR_INVALID_KEY, call(request(CmdTypes.CMD_GET, "b", "")).getErrCode());

        assertEquals(ErrTypes.ERR_NONE, call(request(CmdTypes.CMD_IS_ALIVE, "", "")).getErrCode());
        assertEquals(ProcessHandle.current().pid(), call(request(CmdTypes.CMD_GET_PID, "", "")).getPid());
        // A single server runs, so the member count must be 1.
        assertEquals(1, call(request(CmdTypes.CMD_GET_MEMBER_COUNT, "", "")).getMembershipCount());
    }

    @Test
    void storeErrors() throws Exception
    {
        // 99 is not one of the CmdTypes commands, so the server must answer ERR_UNKNOWN.
        assertEquals(ErrTypes.ERR_UNKNOWN, call(request(99, "k", "")).getErrCode());
        assertEquals(ErrTypes.ERR_BAD_KEY_LEN, call(request(CmdTypes.CMD_PUT, "k".repeat(33), "v")).getErrCode());
        assertEquals(ErrTypes.ERR_BAD_VAL_LEN, call(request(CmdTypes.CMD_PUT, "k", "v".repeat(10001))).getErrCode());

        // Under ValuePair.size, a 16-byte value counts 16 + 4 = 20 bytes, and a store built with
        // capacity 20 must refuse it with ERR_ENOSP.
        KVStore small = new KVStore(20);
        KVResponse full = KVResponse.parseFrom(small.processRequest(request(CmdTypes.CMD_PUT, "k", "v".repeat(16))));
        assertEquals(ErrTypes.ERR_ENOSP, full.getErrCode());
    }

    @Test
    void messageLayer() throws Exception
    {
        ByteString id = ByteString.copyFromUtf8(UUID.randomUUID().toString());
        Msg reply = send(id, request(CmdTypes.CMD_PUT, "m", "first"), 0);
        assertEquals(id, reply.getMessageID());
        assertEquals(utils.generateChecksum(reply.getMessageID(), reply.getPayload()), reply.getCheckSum());

        // Reusing the same message ID must make the server return its cached reply without running
        // the second PUT, so the value stays "first".
        send(id, request(CmdTypes.CMD_PUT, "m", "second"), 0);
        assertEquals("first", call(request(CmdTypes.CMD_GET, "m", "")).getValue().toStringUtf8());

        ByteString otherId = ByteString.copyFromUtf8(UUID.randomUUID().toString());
        // With the checksum off by one, the server must drop the message and send nothing, so the
        // receive times out.
        assertThrows(SocketTimeoutException.class, () -> send(otherId, request(CmdTypes.CMD_IS_ALIVE, "", ""), 1));
    }

    @Test
    void overloadWhenCacheIsFull()
    {
        // The cache must report it is not full while empty, and full after one entry with an
        // 8-byte payload.
        RequestCache cache = new RequestCache(5, 10);
        assertFalse(cache.sizeCheck());
        cache.add(ByteString.copyFromUtf8("id"), Msg.newBuilder().setPayload(ByteString.copyFromUtf8("12345678")).build());
        assertTrue(cache.sizeCheck());

        KVResponse overload = new KVStore(100).getOverload();
        assertEquals(ErrTypes.ERR_OVERLOAD, overload.getErrCode());
        // An overload response must carry the wait time of 2500 that clients should back off for.
        assertEquals(2500, overload.getOverloadWaitTime());
    }

    @Test
    void shutdown() throws Exception
    {
        KVStore store = new KVStore(100);
        KVResponse response = KVResponse.parseFrom(store.processRequest(request(CmdTypes.CMD_SHUTDOWN, "", "")));
        assertEquals(ErrTypes.ERR_NONE, response.getErrCode());
        assertEquals("Shutdown in progress", response.getValue().toStringUtf8());
        // After SHUTDOWN the store still answers with ERR_NONE but must report itself unavailable.
        assertFalse(store.isAvailable());
    }

    private interface Job
    {
        void run() throws Exception;
    }

    /**
     * Captures everything printed while job runs, and restores the real System.out in finally even
     * when job throws.
     */
    private static String output(Job job) throws Exception
    {
        PrintStream stdout = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try
        {
            job.run();
        }
        finally
        {
            System.setOut(stdout);
        }
        return captured.toString();
    }

    @Test
    void clientTestRun() throws Exception
    {
        assertTrue(output(() -> new Client("127.0.0.1", String.valueOf(port)).runTests()).contains("SUCCESS"));
        // Nothing listens on this port, so every try goes unanswered and the client must print its
        // failure message.
        String unused = String.valueOf(freePort());
        assertTrue(output(() -> new Client("127.0.0.1", unused).runTests()).contains("Operation Failed."));

        //Both tries of the PUT go unanswered; the GET still gets its own tries and is answered
        Client lossy = new Client("127.0.0.1", String.valueOf(socket.getLocalPort()));
        FutureTask<Void> run = new FutureTask<>(() -> { lossy.runTests(); return null; });
        assertTrue(output(() -> {
            new Thread(run).start();
            DatagramPacket in = new DatagramPacket(new byte[18000], 18000);
            // The three datagrams read are the two PUT tries and then the first GET try; only the
            // last one is answered.
            for (int packet = 0; packet < 3; packet++)
            {
                socket.receive(in);
            }
            // The reply must carry the GET's message ID, or the client will not accept it as the
            // answer to its request.
            ByteString id = Msg.parseFrom(ByteString.copyFrom(in.getData(), 0, in.getLength())).getMessageID();
            ByteString payload = KVResponse.newBuilder().setValue(ByteString.copyFromUtf8("TEST VALUE")).build().toByteString();
            byte[] out = message(id, payload, 0);
            socket.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
            // Waits up to five seconds for the client to finish, so that its SUCCESS output has
            // been captured before output returns.
            run.get(5, TimeUnit.SECONDS);
        }).contains("SUCCESS"));
    }

    @Test
    void menuRejectsUnknownChoice() throws Exception
    {
        InputStream stdin = System.in;
        // "3" is not a menu choice, so App.main must print its restart message and return.
        System.setIn(new ByteArrayInputStream("3\n".getBytes()));
        try
        {
            assertTrue(output(() -> App.main(new String[0])).contains("Please restart and try again."));
        }
        finally
        {
            System.setIn(stdin);
        }
    }
}
