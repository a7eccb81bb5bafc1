/*
 * Holds a room's list of messages together with a flag, read through containsMayBeGap, saying the
 * list may contain a gap.
 */
package jp.co.obbetec.konnect;

import java.util.List;

class LatestMsgsOfRoom {
    private List<Msg> msgs;
    private boolean withMayBeGap;

    public LatestMsgsOfRoom(List<Msg> msgs, boolean withMayBeGap) {
        this.msgs = msgs;
        this.withMayBeGap = withMayBeGap;
    }

    public boolean containsMayBeGap() {
        return withMayBeGap;
    }

    public List<Msg> getMsgs() {
        return msgs;
    }
}
