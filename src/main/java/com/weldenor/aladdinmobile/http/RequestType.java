package com.weldenor.aladdinmobile.http;

/**
 * HTTP verb of a REST request; toString gives the verb name that CallbackFactory matches.
 */
public enum RequestType {
    /**
     * Renaming a constant changes its toString and so the match in CallbackFactory.
     */
    GET, POST, PUT, DELETE
}
