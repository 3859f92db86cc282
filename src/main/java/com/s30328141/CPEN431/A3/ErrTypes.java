/*
 * Error codes that KVStore puts in KVResponse.errCode and Client reads; only ERR_NONE means
 * success, and ERR_BAD_VAL_LEN is returned by put for an over-long value.
 */
package com.s30328141.CPEN431.A3;

/**
 * Error Type
 */
public final class ErrTypes {



    // Error codes (see KVResponse protocol)
    static final int ERR_NONE = 0x00;          // success
    static final int ERR_INVALID_KEY = 0x01;          // invalid key
    static final int ERR_ENOSP = 0x02;          // no space
    static final int ERR_OVERLOAD = 0x03;          // temporarily overloaded
    static final int ERR_KV_FAILURE = 0x04;          // internal KVS failure
    static final int ERR_UNKNOWN = 0x05;          // unknown command
    static final int ERR_BAD_KEY_LEN = 0x06;          // improper key length
    static final int ERR_BAD_VAL_LEN = 0x07;
}
