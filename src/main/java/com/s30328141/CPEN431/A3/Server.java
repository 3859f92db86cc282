/*
 * Runs a single-threaded UDP request loop in front of the key-value store. Each datagram is parsed
 * as a Msg, its CRC32 checksum is verified and its message ID is looked up in RequestCache. A
 * cached reply is resent unchanged. Otherwise the payload goes to KVStore, or an overload reply is
 * made when the cache is full, and the new reply is cached before sending. Invalid packets get no
 * reply, and the loop ends after a SHUTDOWN request is answered, at which point the process exits.
 */
package com.s30328141.CPEN431.A3;

import ca.NetSysLab.ProtocolBuffers.KeyValueRequest.KVRequest;
import ca.NetSysLab.ProtocolBuffers.Message.Msg;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

/**
 * Basic Server Object
 */
public class Server extends Thread
{
    private DatagramSocket socket;
    private Utils utils;
    private KVStore kvStore;
    private RequestCache rqCache;
    private Msg sendMsg;
    private byte[] recvBuffer;
    /**
     * Byte limits for RequestCache and KVStore, compared with their summed key and value sizes.
     */
    private static final long CACHE_SIZE = 8000000L;
    private static final long STORE_SIZE = 38000000L;

    /**
     * Constructor for a server object.
     *
     * @param portNum Port Number to listen on.
     *
     * @throws SocketException Port is incorrect.
     */
    public Server(String portNum) throws SocketException
    {
        //Listens on all addresses unless -Dserver.address names one
        socket = new DatagramSocket(new InetSocketAddress(System.getProperty("server.address", "0.0.0.0"), Integer.parseInt(portNum)));
        utils = new Utils();
        kvStore = new KVStore(STORE_SIZE);
        // Replies stay cached for 5 seconds, so a retried message ID within that window gets the
        // first reply instead of being applied again.
        rqCache = new RequestCache(5, CACHE_SIZE);
        // Datagrams longer than this buffer are truncated by receive.
        recvBuffer = new byte[18000];
        sendMsg = null;
        System.out.println("Server configured.");
    }

    /**
     * Runs the Server object untill told to shutdown.
     */
    @Override
    public void run()
    {
        System.out.println("Server started.");
        // Checked before each receive; a shutdown reply is sent first, and the loop then ends on
        // the next test.
        while (kvStore.isAvailable())
        {
            //Setup Connection and wait for response
            DatagramPacket recvPacket = new DatagramPacket(recvBuffer, recvBuffer.length);
            try
            {
                socket.receive(recvPacket);
            }
            catch (IOException e)
            {
                System.out.println("Receive Failed");
                // A failed receive is skipped, and the loop waits for the next datagram.
                continue;
            }

            //Retrieve Port and Address of Client
            int returnPort = recvPacket.getPort();
            InetAddress returnAddress = recvPacket.getAddress();

            //Retrieve Message from Buffer
            byte[] dataBuf = new byte[recvPacket.getLength()];
            System.arraycopy(recvPacket.getData(), recvPacket.getOffset(), dataBuf, 0, recvPacket.getLength());

            //Delegate Message Processing
            sendMsg = processRequest(dataBuf);

            //If null, then cannot reply back. Restart.
            if (sendMsg == null)
            {
                continue;
            }

            //Copy built message and send to client
            DatagramPacket sendPacket = new DatagramPacket(sendMsg.toByteArray(), sendMsg.toByteArray().length, returnAddress, returnPort);
            try
            {
                socket.send(sendPacket);
            }
            catch (IOException e)
            {
                System.out.println("Send Failed");
            }
        }

        //Close connection and shutdown system
        socket.close();
        System.out.println("System exited.");
        System.exit(0);
    }

    /**
     * Processes incoming Message to send back to client.
     *
     * @param recvBuf Incomming message as a byte array.
     *
     * @return Outgoing Message to send.
     */
    private Msg processRequest(byte[] recvBuf)
    {
        Msg recvMsg;
        try
        {
            recvMsg = Msg.parseFrom(recvBuf);
        }
        catch (InvalidProtocolBufferException e)
        {
            System.out.println("Unable to parse received Message");
            return null;
        }

        //Derive messageID, payload, and checksum
        ByteString recvMessageID = recvMsg.getMessageID();
        ByteString recvPayload = recvMsg.getPayload();
        long compChecksum = utils.generateChecksum(recvMessageID, recvPayload);

        //Checksum Verification
        if (recvMsg.getCheckSum() != compChecksum)
        {
            // A message with a bad checksum is dropped without a reply, which leaves recovery to
            // the client's retry.
            return null;
        }

        //Verify if similar request has been made recently.
        Msg cachedVal = rqCache.get(recvMessageID);
        // Duplicates are answered from the cache before the size check, so a retry still gets its
        // original reply while the server is overloaded.
        if (cachedVal != null)
        {
            return cachedVal;
        }

        //If cache is too large
        ByteString sendPayload;
        if (rqCache.sizeCheck())
        {
            // Overload replies are cached below as well, so a retry of the same ID within the
            // timeout gets the overload reply again.
            sendPayload = kvStore.getOverload().toByteString();
        }
        else
        {
            //Recreate request
            KVRequest request;
            try
            {
                request = KVRequest.parseFrom(recvPayload);
            }
            catch (InvalidProtocolBufferException e)
            {
                System.out.println("Unable to parse received Payload");
                return null;
            }
            //Send to KVStore and Generated Response
            sendPayload = kvStore.processRequest(request);
        }

        //Build MSG response to send to client.
        Msg.Builder msgBuilder = Msg.newBuilder();
        // The reply reuses the request's ID and carries a checksum over that ID and the new
        // payload, which is what Client verifies.
        long sendChecksum = utils.generateChecksum(recvMessageID, sendPayload);
        msgBuilder.setMessageID(recvMessageID);
        msgBuilder.setPayload(sendPayload);
        msgBuilder.setCheckSum(sendChecksum);

        //Save to cache and return value
        sendMsg = msgBuilder.build();
        rqCache.add(recvMessageID, sendMsg);
        return sendMsg;
    }
}
