/*
 * Keeps recent reply Msgs keyed by message ID in a Caffeine cache whose entries expire a set
 * number of seconds after being written. add and the removal listener keep CURR_SIZE equal to the
 * key bytes plus the serialized reply sizes. sizeCheck compares that total with MAX_CACHE, so
 * Server can answer with an overload reply while the cache is full.
 */
package com.s30328141.CPEN431.A3;

import ca.NetSysLab.ProtocolBuffers.Message.Msg;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.RemovalCause;
import com.google.protobuf.ByteString;

import java.util.concurrent.TimeUnit;

/**
 * Cache of past Requests.
 */
public class RequestCache {

    private Cache<ByteString, Msg> pastRequests;
    private long CURR_SIZE;
    private long MAX_CACHE;

    /**
     * Creates cache of desired size with entries lasting X seconds.
     * @param timeout   Length an entry lasts in cache, in seconds.
     * @param cacheSize Size of cache.
     */
    public RequestCache(int timeout, long cacheSize){
        // The removal listener fires for every removal cause, including expiry and replacement,
        // and Caffeine may call it on another thread, so evicter synchronizes with add.
        pastRequests = Caffeine.newBuilder().expireAfterWrite(timeout, TimeUnit.SECONDS).removalListener(this::evicter).build();
        CURR_SIZE = 0;
        MAX_CACHE = cacheSize;
    }

    /**
     * Adds past request to cache.
     * @param key   Message Identifier.
     * @param value Msg Object.
     */
    public synchronized void add(ByteString key, Msg value){
        int toBeAdded = 0;
        toBeAdded += key.size();
        toBeAdded += value.getSerializedSize();
        pastRequests.put(key, value);
        CURR_SIZE += toBeAdded;
    }

    /**
     * Retrieves past request from cache.
     * @param key   Message Identifier
     * @return      Msg Object
     */
    public Msg get(ByteString key){
        return pastRequests.getIfPresent(key);
    }

    /**
     * Verifies if cache's size is too large.
     * @return  Boolean signifying cache's size is above limit
     */
    public synchronized boolean sizeCheck(){
       // At or above the limit, cleanUp has Caffeine process pending expiries so their sizes are
       // subtracted before a later check; this call still reports the cache as full.
       boolean retVal = CURR_SIZE >= MAX_CACHE;
       if(retVal){
           pastRequests.cleanUp();
       }
       return retVal;
    }

    /**
     * Method called after cache evicts entry. Updates CURR_SIZE accordingly.
     * @param key   Evicted key.
     * @param value Evicted value.
     * @param cause Why entry was evicted.
     */
    private synchronized void evicter(ByteString key, Msg value, RemovalCause cause){
        int toBeRemoved = 0;
        toBeRemoved += key.size();
        // Recomputes the size from the removed key and value, matching what add counted.
        toBeRemoved += value.getSerializedSize();
        CURR_SIZE -= toBeRemoved;
    }
}
