/*
 * Holds a script for a web page that defines global hooks. The hooks forward consent status,
 * requests to show the consent layer and uncaught page errors to a bridge object named AndroidSDK,
 * each as a postMessage call with a type and a string payload.
 */
package net.norrorel.cm_sdk_android_v3

import androidx.annotation.Keep

/**
 * Constants used by the CMP SDK.
 */
@Keep
object CMPConstants {

    /**
     * JavaScript snippets used by the CMP SDK.
     */
    object JavaScript {
        /**
         * The consent hook writes the consent string into the object's cmpString field before
         * serializing, so one JSON message carries both.
         */
        const val JAVASCRIPT_TO_EXECUTE = """
            (function() {
                window.cmpToSDK_sendStatus = function(consent, jsonObject) {
                    jsonObject.cmpString = consent;
                    AndroidSDK.postMessage('consent', JSON.stringify(jsonObject));
                };
                window.cmpToSDK_showConsentLayer = function() {
                    AndroidSDK.postMessage('open', 'true');
                };
                window.onerror = function(message, source, lineno, colno, error) {
                    AndroidSDK.postMessage('error', JSON.stringify({
                        message: message,
                        source: source,
                        lineno: lineno,
                        colno: colno,
                        error: error ? error.toString() : null
                    }));
                };
            })();
        """
    }
}
