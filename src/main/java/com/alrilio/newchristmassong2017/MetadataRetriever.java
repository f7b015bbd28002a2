package com.alrilio.newchristmassong2017;

/**
 * Audio206027's listener form for StreamMetadataTask, and the status codes the task reports.
 */
final class MetadataRetriever
{
    /**
     * The status server could not be reached or answered with an HTTP error.
     */
    static final int STATUS_CONNECTION_FAILED = -1;

    /**
     * The answer was not a Shoutcast status line.
     */
    static final int STATUS_BAD_RESPONSE = -3;

    private MetadataRetriever()
    {
    }

    interface Listener
    {
        /**
         * Called once with the result, StreamMetadata.empty() when none could be read.
         */
        void onMetadata(StreamMetadata metadata);

        /**
         * Called before onMetadata when the fetch failed: the stream's uri and a STATUS_ code.
         */
        void onStatus(String uri, int code);
    }
}
