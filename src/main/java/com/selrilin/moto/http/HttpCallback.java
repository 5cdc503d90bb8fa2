/*
 * ApiClient, NetWorkUtils and QqLoginHelper report each outcome through one of these two methods.
 */
package com.selrilin.moto.http;

/**
 * The answer to a request, delivered on the main thread.
 */
public interface HttpCallback<T> {
    void onSuccess(T t);

    void onFailure(String strMsg);
}
