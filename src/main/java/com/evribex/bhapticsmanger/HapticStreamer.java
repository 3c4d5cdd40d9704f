/*
 * Declares the streaming side as an interface: host discovery and connection by IP, an auto-start
 * flag, position data sent as bytes or dot lists, and a nested callback for connect, disconnect
 * and discovery events.
 */
package com.evribex.bhapticsmanger;

import com.evribex.commons.model.DotPoint;
import com.evribex.commons.model.PositionType;
import com.evribex.service.StreamHost;

import java.util.Collection;
import java.util.List;

public interface HapticStreamer {

    Collection<StreamHost> getHosts();

    void setCallback(HapticStreamerCallback callback);

    void setAutoStart(boolean b);

    boolean getAutoStart();

    boolean connect(String ip);

    boolean disconnect(String ip);

    void stream(PositionType position, byte[] bytes);

    void stream(PositionType position, List<DotPoint> list);

    void dispose();

    boolean canStream();

    void refreshCandidateIps();

    interface HapticStreamerCallback {

        void onConnect(String ip);

        void onDisconnect(String ip);

        void onDiscover(String ip);
    }
}
