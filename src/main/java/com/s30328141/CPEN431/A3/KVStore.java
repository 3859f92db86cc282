/*
 * Keeps key-value pairs in a HashMap and turns each KVRequest into a serialized KVResponse.
 * processRequest clears the one shared response builder and dispatches on the command code to a
 * handler. The handler may set value, version, pid or membership fields on the builder and returns
 * an error code, which is then added before the builder is serialized. CURR_SIZE counts the bytes
 * of stored keys plus ValuePair sizes and caps puts at MAX_CACHE, while shutdown only clears a
 * flag that Server polls. Because the builder and the key/value fields are shared, calls must not
 * overlap.
 */
package com.s30328141.CPEN431.A3;

import ca.NetSysLab.ProtocolBuffers.KeyValueRequest.KVRequest;
import ca.NetSysLab.ProtocolBuffers.KeyValueResponse.KVResponse;

import com.google.protobuf.ByteString;

import java.util.HashMap;

/**
 * Memcached Hashtable like KV Store
 */
public class KVStore
{
    /**
     * Cleared by a SHUTDOWN request; Server's loop stops once isAvailable returns false.
     */
    private boolean STATUS = true; //Is Server Up?
    /**
     * Keys longer than 32 bytes and values longer than 10000 bytes are rejected; empty keys and
     * values pass.
     */
    private int KEY_LEN = 32;
    private int VALUE_LEN = 10000;

    private long MAX_CACHE;
    private long CURR_SIZE = 0;
    private HashMap<ByteString, ValuePair> kvStore;

    private KVResponse.Builder response;
    private KVResponse overload;
    /**
     * Scratch fields overwritten by every put, get and remove.
     */
    private ByteString key, value, shutdown;
    private int pid;

    /**
     * Initializes Hashtable with predetermined max size.
     * @param cacheSize     Maximum Cache Size.
     */
    public KVStore(long cacheSize)
    {
        MAX_CACHE = cacheSize;
        kvStore = new HashMap<>();
        response = KVResponse.newBuilder();
        shutdown = ByteString.copyFromUtf8("Shutdown in progress");
        pid = (int) ProcessHandle.current().pid();
        initDefaults();
    }

    /**
     * Initialize defaults responses.
     */
    private void initDefaults()
    {
        // Built once and stored so overload replies need no building per request; clearing the
        // builder afterwards keeps the wait time out of the first real response.
        response.setErrCode(ErrTypes.ERR_OVERLOAD);
        response.setOverloadWaitTime(2500);
        overload = response.build();
        response.clear();
    }

    /**
     * Delegates Command to proper handler.
     *
     * @param request   Desired Request.
     * @return          Serialized response carrying the Successful/Failure Code.
     */
    public ByteString processRequest(KVRequest request)
    {
        int errCode;
        // Clears fields left from the previous request, such as a GET's value, before the handler
        // sets its own.
        response.clear();

        try
        {
            switch (request.getCommand())
            {
                case CmdTypes.CMD_PUT:
                    errCode = put(request);
                    break;
                case CmdTypes.CMD_GET:
                    errCode =  get(request);
                    break;
                case CmdTypes.CMD_REMOVE:
                    errCode =  remove(request);
                    break;
                case CmdTypes.CMD_SHUTDOWN:
                    errCode =  shutdown();
                    break;
                case CmdTypes.CMD_WIPEOUT:
                    errCode =  clear();
                    break;
                case CmdTypes.CMD_IS_ALIVE:
                    errCode =  ErrTypes.ERR_NONE;
                    break;
                case CmdTypes.CMD_GET_PID:
                    errCode =  getPID();
                    break;
                case CmdTypes.CMD_GET_MEMBER_COUNT:
                    errCode =  getMemberCount();
                    break;
                default:
                    errCode =  ErrTypes.ERR_UNKNOWN;
                    break;
            }
            response.setErrCode(errCode);
            return response.build().toByteString();
        }
        catch (Exception e)
        {
            // Any exception thrown in a handler becomes ERR_KV_FAILURE instead of escaping to the
            // server loop.
            response.setErrCode(ErrTypes.ERR_KV_FAILURE);
            return response.build().toByteString();
        }
    }

    /**
     * Adds kv-pair to hashmap. If kv-pair already exists, then simply replace the value.
     *
     * @param request   Desired request.
     * @return          Success/failure code.
     */
    private int put(KVRequest request)
    {
        key = request.getKey();
        if (checkKeyLength(key))
        {
            return ErrTypes.ERR_BAD_KEY_LEN;
        }

        value = request.getValue();
        if (checkValueLength(value))
        {
            return ErrTypes.ERR_BAD_VAL_LEN;
        }

        long bytesToAdd = 0;
        ValuePair toInsert;
        if (request.hasVersion())
        {
            toInsert = new ValuePair(value, request.getVersion());
        }
        else
        {
            toInsert = new ValuePair(value);
        }
        bytesToAdd += key.size();
        bytesToAdd += toInsert.size();
        //A replaced entry frees its old size
        ValuePair existing = kvStore.get(key);
        // When the key is already present, its old key and value sizes are released before the
        // limit check. Example: CURR_SIZE 1000, MAX_CACHE 1050, an old entry of 8+100 bytes and a
        // new one of 8+150 give 1000 - 108 + 158 = 1050, which is not below the limit, so
        // ERR_ENOSP is returned and the old entry stays.
        long bytesToFree = existing == null ? 0 : key.size() + existing.size();
        if (CURR_SIZE - bytesToFree + bytesToAdd >= MAX_CACHE)
        {
            return ErrTypes.ERR_ENOSP;
        }
        // Reached only after the check passes, so a refused put leaves both the map and CURR_SIZE
        // unchanged.
        CURR_SIZE += bytesToAdd - bytesToFree;
        kvStore.put(key, toInsert);
        return ErrTypes.ERR_NONE;
    }

    /**
     * Gets kv-pair from hashmap.
     *
     * @param request   Desired request.
     * @return          Success/failure code.
     */
    private int get(KVRequest request)
    {
        key  = request.getKey();
        int retCode = isValidKey(key);
        if (retCode != ErrTypes.ERR_NONE)
        {
            return retCode;
        }
        // isValidKey has confirmed that the key is present, so val is never null here.
        ValuePair val = kvStore.get(key);
        response.setValue(val.getValue());
        response.setVersion(val.getVersion());
        return ErrTypes.ERR_NONE;
    }

    /**
     * Removes kv-pair from hashmap. If kv-pair does not exist, then return invalid key code.
     *
     * @param request   Desired request.
     * @return          Success/failure code.
     */
    private int remove(KVRequest request)
    {
        key  = request.getKey();
        int retCode = isValidKey(key);
        if (retCode != ErrTypes.ERR_NONE)
        {
            return retCode;
        }

        long bytesToRemove = 0;
        ValuePair val =  kvStore.get(key);
        bytesToRemove += key.size();
        // Subtracts the same key-plus-ValuePair size that put added, so CURR_SIZE stays the sum
        // over the stored entries.
        bytesToRemove += val.size();
        kvStore.remove(key);
        CURR_SIZE -= bytesToRemove;

        return retCode;
    }

    /**
     * Shutdown server.
     * @return  Success code.
     */
    private int shutdown()
    {
        // The reply is still sent, because Server checks isAvailable only after sending; it then
        // closes the socket and exits.
        STATUS = false;
        response.setValue(shutdown);
        return ErrTypes.ERR_NONE;
    }

    /**
     * Remove all kv-pairs from Hashtable.
     *
     * @return Success code.
     */
    private int clear()
    {
        kvStore.clear();
        CURR_SIZE = 0;
        return ErrTypes.ERR_NONE;
    }

    /**
     * Retrieve Process ID.
     *
     * @return Success code.
     */
    private int getPID()
    {
        response.setPid(pid);
        return ErrTypes.ERR_NONE;
    }

    /**
     * Retrieve Node Count. (Stubbed)
     *
     * @return Success code.
     */
    private int getMemberCount()
    {
        // Always reports a single member.
        response.setMembershipCount(1);
        return ErrTypes.ERR_NONE;
    }

    /**
     * Verify if key length is appropriate.
     * @param inputKey  Key to verify.
     * @return          True if the key is longer than allowed.
     */
    private boolean checkKeyLength(ByteString inputKey)
    {
        // Returns true for a bad key, so callers treat true as the error case.
        return inputKey.size() > KEY_LEN;
    }

    /**
     * Verify if value length is appropriate.
     * @param inputVal  Value to verify.
     * @return          True if the value is longer than allowed.
     */
    private boolean checkValueLength(ByteString inputVal)
    {
        return inputVal.size() > VALUE_LEN;
    }

    /**
     * Verify if key is valid.
     *
     * @param inputKey  Key to verify.
     *
     * @return          Success/Error type code.
     */
    private int isValidKey(ByteString inputKey)
    {
        // Length is checked before presence, so an over-long key gets ERR_BAD_KEY_LEN rather than
        // ERR_INVALID_KEY.
        if (checkKeyLength(inputKey))
        {
            return ErrTypes.ERR_BAD_KEY_LEN;
        }
        if (!kvStore.containsKey(inputKey))
        {
            return ErrTypes.ERR_INVALID_KEY;
        }
        return ErrTypes.ERR_NONE;
    }

    /**
     * Returns the same prebuilt overload response on every call.
     */
    public KVResponse getOverload()
    {
        return overload;
    }

    public boolean isAvailable()
    {
        return STATUS;
    }
}
