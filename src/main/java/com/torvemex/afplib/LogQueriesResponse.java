/*
 * Package-private holder for one nullable success flag.
 */
package com.torvemex.afplib;

class LogQueriesResponse {
    public Boolean success;
}
