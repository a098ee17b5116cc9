/*
 * Receives the start and the outcome of an AdConfigLoader request.
 */
package com.renvirix.ShreeKrishnaRingtones.network;

public interface AdConfigCallback {

    void onStart();

    void onSuccess(Object item);

    void onError(String message);

    void onFailure(String message);

}
