/*
 * Converts server search matches into WaitMatch objects, one per input, in input order.
 */
package com.mc.api.device.helper;

import com.mc.common.ensemble.WatchWrapper;
import com.mc.netobjects.SearchMatch;

import java.awt.Point;

/**
 * Match result of a wait, built from a search match
 */
public class WaitMatch extends WatchWrapper {
    public WaitMatch(int uploadID) {
        super(uploadID);
    }

    public WaitMatch(WaitMatch match) {
        super(match);
    }

    public static WaitMatch[] factory(SearchMatch[] configs) {
        // An empty array gives an empty result; a null element throws NullPointerException in the
        // single-match factory.
        WaitMatch[] rv = new WaitMatch[configs.length];
        int i = 0;
        for (SearchMatch search : configs) {
            rv[i++] = WaitMatch.factory(search);
        }
        return rv;
    }

    public static WaitMatch factory(SearchMatch search) {
        WaitMatch rv = new WaitMatch(search.getUploadID());
        // Every built match is enabled, whether or not it matched; the extracted capture ID is
        // taken from the search's overlay capture ID.
        rv.setEnabled(true);
        rv.setMatched(search.getIsMatched());
        rv.setMatchLocation(new Point(search.getX(), search.getY()));
        rv.setMatchTime(search.getServerMatchTime());
        rv.setExpectedCaptureID(search.getExpectedCaptureID());
        rv.setExtractedCaptureID(search.getOverlayCaptureID());
        return rv;
    }
}
