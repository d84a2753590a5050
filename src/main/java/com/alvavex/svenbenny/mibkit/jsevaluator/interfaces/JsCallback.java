/*
 * For each evaluation JsEvaluator calls exactly one of onResult or onError.
 */
package com.alvavex.svenbenny.mibkit.jsevaluator.interfaces;

/**
 * Receives the value of an evaluated script (its last expression, as text), on the main thread.
 */
public interface JsCallback {
    void onResult(String result);

    /** The script threw or gave no value. */
    void onError(String errorMessage);
}
