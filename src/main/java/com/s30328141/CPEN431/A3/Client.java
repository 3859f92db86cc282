/*
 * Sends a PUT and then a GET for one fixed key to the server over UDP, and prints whether the
 * value read back matches the one written. Each request is wrapped in a Msg with a fresh 16-byte
 * ID and a CRC32 checksum from Utils. send stores the bytes in msgBuffer, and sendHelper transmits
 * them, waits for a reply and checks its checksum, ID and error code. The fields messageID,
 * msgBuffer, TOTAL_TRIES and timeout hold the state of the one request in flight, so requests must
 * go out one after another. runTests closes the socket, so it can run only once per Client.
 */
package com.s30328141.CPEN431.A3;

import ca.NetSysLab.ProtocolBuffers.KeyValueRequest.KVRequest;
import ca.NetSysLab.ProtocolBuffers.KeyValueResponse.KVResponse;
import ca.NetSysLab.ProtocolBuffers.Message.Msg;

import com.google.protobuf.ByteString;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Random;

/**
 * Client object that run's tests on server object.
 */
public class Client
{
    private int SERVER_PORT;
    /**
     * Retries left for the current request; sendHelper resets it to 1 and retry decrements it,
     * which gives two send attempts in all.
     */
    private int TOTAL_TRIES;
    private InetAddress address;
    private DatagramSocket socket;
    /**
     * Receive timeout in milliseconds; it doubles on each retry and is reset to 100 for every new
     * request.
     */
    private int timeout = 100;
    private byte[] msgBuffer;
    /**
     * ID of the request in flight, compared with the reply's ID so that a stale reply is rejected.
     */
    private ByteString messageID;
    private String testKey = "TEST KEY";
    private String testValue = "TEST VALUE";
    private Utils utils;

    /**
     * Intializes client object.
     *
     * @param serverIP   Server IP Address
     * @param serverPort Server Port Number.
     * @throws SocketException
     * @throws UnknownHostException
     */
    public Client(String serverIP, String serverPort) throws SocketException, UnknownHostException
    {
        SERVER_PORT = Integer.parseInt(serverPort);
        TOTAL_TRIES = 1;
        utils = new Utils();
        socket = new DatagramSocket();
        socket.setSoTimeout(timeout); //default timeout of 100ms.
        address = InetAddress.getByName(serverIP);
    }

    /**
     * Executes Tests.
     *
     * @throws IOException
     */
    public void runTests() throws IOException
    {
        test1();
        socket.close();
    }

    /**
     * Basic Test
     * 1. Does the response value equal the sent value?
     *
     * @throws IOException
     */
    private void test1() throws IOException
    {
        System.out.println("\nSending: " + testValue + "\n");
        KVRequest.Builder request = KVRequest.newBuilder();
        request.setCommand(CmdTypes.CMD_PUT);
        request.setKey(ByteString.copyFromUtf8(testKey));
        request.setValue(ByteString.copyFromUtf8(testValue));

        // A new ID per request keeps the server's reply cache, which is keyed by message ID, from
        // answering the GET with the stored reply to the PUT.
        ByteString currID = generateID();
        ByteString currPayload = request.build().toByteString();
        long checksum = utils.generateChecksum(currID, currPayload);
        messageID = currID;
        send(testBuilder(currID, currPayload, checksum));

        System.out.println("\nGetting \n");
        // The builder is reused, so the PUT's value field is still set on the GET; KVStore.get
        // reads only the key.
        request.setCommand(CmdTypes.CMD_GET);
        request.setKey(ByteString.copyFromUtf8(testKey));
        currID = generateID();
        currPayload = request.build().toByteString();
        checksum = utils.generateChecksum(currID, currPayload);
        messageID = currID;
        send(testBuilder(currID, currPayload, checksum));

    }

    /**
     * Quickly builds Msg
     *
     * @param messageID Message ID of built message.
     * @param payload   Payload of built Message.
     * @param checksum  Checksum of built message.
     *
     * @return Desired Msg
     */
    private Msg testBuilder(ByteString messageID, ByteString payload, long checksum)
    {
        Msg.Builder sendMsg = Msg.newBuilder();
        sendMsg.setPayload(payload);
        sendMsg.setCheckSum(checksum);
        sendMsg.setMessageID(messageID);
        return sendMsg.build();
    }

    /**
     * Converts msg to byte array and calls helper to send
     *
     * @param sendMsg
     * @throws IOException
     */
    private void send(Msg sendMsg) throws IOException
    {
        msgBuffer = sendMsg.toByteArray();
        sendHelper();
    }

    /**
     * Attemps to send message within timeout period and number of retries.
     *
     * @throws IOException
     */
    private void sendHelper() throws IOException
    {
        boolean hasCompleted = false;
        //Each request starts with its own tries and the default timeout of 100ms.
        TOTAL_TRIES = 1;
        timeout = 100;
        socket.setSoTimeout(timeout);
        // The loop ends on the first reply that passes both checks, or once TOTAL_TRIES drops
        // below zero. Trace with no server running: try 1 waits 100 ms, then retry sets tries to 0
        // and the timeout to 200 ms; try 2 waits 200 ms, then retry sets tries to -1, and the loop
        // exits and prints Operation Failed.
        while (TOTAL_TRIES >= 0 && !hasCompleted)
        {
            try
            {
                //Send Packet
                DatagramPacket sendPacket = new DatagramPacket(msgBuffer, msgBuffer.length, address, SERVER_PORT);
                socket.send(sendPacket);

                //Create and receive response
                byte[] recvbuffer = new byte[16016];
                DatagramPacket recvPacket = new DatagramPacket(recvbuffer, recvbuffer.length);
                // Blocks for at most the current timeout; on expiry a SocketTimeoutException
                // reaches the catch below and the same bytes are sent again, while other
                // IOExceptions propagate out of runTests.
                socket.receive(recvPacket);

                // Copies only the received length, so unused trailing buffer bytes are not parsed
                // as part of the message.
                byte[] dataBuf = new byte[recvPacket.getLength()];
                System.arraycopy(recvPacket.getData(), recvPacket.getOffset(), dataBuf, 0, recvPacket.getLength());
                Msg response = Msg.parseFrom(dataBuf);

                //Derive MessageID, Payload, and Checksum
                ByteString recvMessageID = response.getMessageID();
                ByteString recvPayload = response.getPayload();
                // Recomputes the CRC32 over the received ID and payload, in the same order the
                // server uses, for comparison with the checksum in the reply.
                long recvChecksum = utils.generateChecksum(recvMessageID, recvPayload);

                //Verify Checksum
                if (response.getCheckSum() == recvChecksum)
                {
                    System.out.println("Checksum are the same.");
                    System.out.println();

                    //Verify messageID
                    if (messageID.equals(recvMessageID))
                    {
                        System.out.println("Unique IDs are the same.");
                        System.out.println();

                        KVResponse kvResponse = KVResponse.parseFrom(recvPayload);

                        if (kvResponse.getErrCode() == ErrTypes.ERR_NONE)
                        {
                            System.out.println("Error code was none");
                            // KVStore.put sets no value, so for the PUT reply only the error-code
                            // line prints; the value comparison applies to the GET reply.
                            if (kvResponse.hasValue())
                            {
                                String currValue = kvResponse.getValue().toStringUtf8();
                                System.out.println("Response: " + currValue);
                                if (currValue.equals(testValue))
                                {
                                    System.out.println("Response value is equal to sent value");
                                    System.out.println("SUCCESS");
                                }
                                else
                                {
                                    System.out.println("Response value is NOT equal to sent value");
                                    System.out.println("FAILURE");
                                }
                            }
                        }
                        else
                        {
                            System.out.println("System encountered Error");
                        }

                        // A reply that passes both checks completes the request even when it
                        // carries an error code; only bad checksums, wrong IDs and timeouts are
                        // retried.
                        hasCompleted = true;
                    }
                    else
                    {
                        retry("Unique IDs are NOT the same.");
                    }
                }
                else
                {
                    retry("Checksum are NOT the same.");
                }

            }
            catch (SocketTimeoutException e)
            {
                retry("Timeout Reached");
            }
        }
        if (!hasCompleted)
        {
            System.out.println("Operation Failed.");
        }
        else
        {
            System.out.println("Operation Successful");
        }
    }

    /**
     * Generates a messageID from the local IP, port bytes, random bytes and current time.
     *
     * @return Unique MessageID
     *
     * @throws IOException
     */
    private ByteString generateID() throws IOException
    {
        // The ID is 16 bytes: the first 4 bytes of the local host address, the low 2 bytes of the
        // server port, 2 random bytes and 8 bytes of System.nanoTime. For example, port 3080
        // (0x0C08) is packed by int2leb as 08 0C 00 00, and only 08 0C are written.
        ByteArrayOutputStream bufferID = new ByteArrayOutputStream();
        bufferID.write(InetAddress.getLocalHost().getAddress(), 0, 4);
        byte[] portBytes = new byte[4];
        utils.int2leb(SERVER_PORT, portBytes, 0);
        bufferID.write(portBytes, 0, 2);
        byte[] b = new byte[2];
        new Random().nextBytes(b);
        bufferID.write(b, 0, 2);

        ByteArrayOutputStream timeOS = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(timeOS);
        // writeLong writes the time big-endian, unlike the little-endian port bytes.
        dos.writeLong(System.nanoTime());
        dos.close();
        bufferID.write(timeOS.toByteArray(), 0, 8);
        timeOS.close();

        ByteString retVal = ByteString.copyFrom(bufferID.toByteArray());
        bufferID.close();
        return retVal;

    }

    /**
     * Increases socket timeout, and decrements number of tries
     *
     * @param reason Reason why operation was retried.
     * @throws SocketException
     */
    private void retry(String reason) throws SocketException
    {
        System.out.println("Failed: " + reason);
        System.out.println("_____________________________________");
        System.out.println();
        // The count and timeout change before the loop test runs, so the while condition sees the
        // new count and the next receive uses the longer timeout.
        TOTAL_TRIES--;
        timeout = 2 * timeout;
        socket.setSoTimeout(timeout);
    }
}
