/*
 * Two callbacks: one gets a successful string result, the other an error string.
 */
package com.draranor.majdapp.Ordering;

public interface VolleyCallBack {

    void onSuccess(String result);

    void onError(String result);
}
