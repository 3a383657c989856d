// Stand-in for the RTC engine client: the answer to a change of a stream.
package com.pelvador.vhallrtc.client;

public interface FinishCallback {

    void onFinish(int errorCode, String errorMsg);
}
