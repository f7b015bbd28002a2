package com.alrilio.newchristmassong2017;

/**
 * One Shoutcast status line (/7.html): "current,status,peak,max,unique,bitrate,title". Only the
 * shared empty() instance stands for "no metadata".
 */
public class StreamMetadata
{
    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int currentListeners;
    /**
     * 1 while the stream has a source, 0 when it is down.
     */
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String streamTitle = "";

    public static StreamMetadata empty()
    {
        return EMPTY;
    }

    /**
     * Never null.
     */
    public String getStreamTitle()
    {
        return streamTitle;
    }

    /**
     * Reads the text of a status page, with or without its html tags. The title may contain
     * commas. Returns empty() for anything else than six numbers and a title.
     */
    public static StreamMetadata parse(String page)
    {
        if (page == null)
        {
            return EMPTY;
        }
        String[] parts = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (parts.length < 7)
        {
            return EMPTY;
        }
        StreamMetadata metadata = new StreamMetadata();
        try
        {
            metadata.currentListeners = Integer.parseInt(parts[0].trim());
            metadata.online = Integer.parseInt(parts[1].trim());
            metadata.peakListeners = Integer.parseInt(parts[2].trim());
            metadata.maxListeners = Integer.parseInt(parts[3].trim());
            metadata.uniqueListeners = Integer.parseInt(parts[4].trim());
            metadata.bitrate = Integer.parseInt(parts[5].trim());
        }
        catch (NumberFormatException e)
        {
            return EMPTY;
        }
        metadata.streamTitle = parts[6].trim();
        return metadata;
    }
}
