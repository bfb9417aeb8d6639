package com.y2w.av.lib;

/**
 * Callbacks of the library's asynchronous calls.
 */
public class AVBack {

    public interface Result<T> {
        void onSuccess(T data);

        /**
         * @param code 错误码: 101 server not reached, 103 empty argument, 131/133 error from the server
         */
        void onError(Integer code);
    }
}
