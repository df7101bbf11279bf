/*
 * Builds failed protobuf ResultResponse messages holding a status code and message, and the
 * one-argument form passes a fixed code of 1.
 */
package com.zalvilor.platform.util;

import com.hs.search.proto.ResultResponseProto;

public class ResultResponseUtil {

    public static ResultResponseProto.ResultResponse buildFailedResult(String msg) {
        return buildFailedResult(1, msg);
    }

    public static ResultResponseProto.ResultResponse buildFailedResult(int code, String msg) {
        ResultResponseProto.ResultResponse.Builder builder = ResultResponseProto.ResultResponse.newBuilder();
        builder.setCode(code);
        // Generated protobuf string setters throw NullPointerException on null, so msg must be
        // non-null.
        builder.setMsg(msg);
        return builder.build();
    }

}
