/*
 * Holds the kind of content update and the updates response that DMPUpdateQueue.initUpdateQueue
 * reads to choose its tasks.
 */
package com.syvirex.dmp.updates;

import com.syvirex.dmp.net.response.DMPUpdatesResponse;

/**
 * Aggregated update state used to store information from the content version request across steps in the update.
 */
public class DMPUpdateState
{
    public enum UpdateContentState
    {
        NONE("none"),
        FULL("full"),
        INCREMENTAL("incremental");

        private final String text;

        UpdateContentState(final String text)
        {
            this.text = text;
        }

        /**
         * Matches the exact lowercase text only: "incremental" gives INCREMENTAL, while "Full" or
         * any unknown string gives NONE. A null argument throws NullPointerException.
         */
        public static UpdateContentState parseItem(String s)
        {
            UpdateContentState updateContentState = NONE;
            if (s.equals(FULL.toString())) updateContentState = FULL;
            if (s.equals(INCREMENTAL.toString())) updateContentState = INCREMENTAL;
            return updateContentState;
        }


        /**
         * Returns the same text that parseItem compares against.
         */
        @Override
        public String toString()
        {
            return text;
        }
    }

    public UpdateContentState updateContentState;
    public DMPUpdatesResponse updatesResponse;


}
