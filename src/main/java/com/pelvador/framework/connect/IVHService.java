package com.pelvador.framework.connect;

import com.pelvador.message.ConnectServer;

/**
 * A member of the message service: it is joined on one channel and hears that channel's messages
 * and every change of the connection's state.
 */
public interface IVHService {

    String getChannelId();

    void onConnectStateChanged(ConnectServer.State state, int code);

    void onMessage(String msg);
}
