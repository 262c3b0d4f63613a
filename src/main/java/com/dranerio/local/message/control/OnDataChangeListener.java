package com.dranerio.local.message.control;

import com.dranerio.local.message.model.ZkLocalMessage;

/**
 * Callback that receives one ZkLocalMessage per change notification.
 */
public interface OnDataChangeListener {

    void onChange(ZkLocalMessage zkLocalMessage);

}
