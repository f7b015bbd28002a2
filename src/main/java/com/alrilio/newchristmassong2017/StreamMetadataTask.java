package com.alrilio.newchristmassong2017;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the Shoutcast status line (http://host:port/7.html) of a stream's server. The result is
 * StreamMetadata.empty() when it can't be read; a MetadataRetriever.Listener is then also told
 * why, with the stream's uri.
 */
public class StreamMetadataTask extends MetadataTask<String, StreamMetadata>
{
    private static final int TIMEOUT_MS = 10000;
    // a server that sends audio instead of the status page is not read further than this
    private static final int MAX_CHARS = 8192;

    private final MetadataRetriever.Listener retrieverListener;
    private String uri;
    private int status;

    public StreamMetadataTask(AsyncTaskListener<StreamMetadata> listener)
    {
        super(listener);
        retrieverListener = null;
    }

    public StreamMetadataTask(MetadataRetriever.Listener listener)
    {
        super(null);
        retrieverListener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... uris)
    {
        uri = uris[0];
        HttpURLConnection connection = null;
        try
        {
            URL streamUrl = new URL(uri);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Shoutcast serves the status page only to browsers
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                status = MetadataRetriever.STATUS_CONNECTION_FAILED;
                return StreamMetadata.empty();
            }
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[1024];
            int count;
            while (page.length() < MAX_CHARS && !isCancelled() && (count = reader.read(buffer)) != -1)
            {
                page.append(buffer, 0, count);
            }
            reader.close();
            StreamMetadata metadata = StreamMetadata.parse(page.toString());
            if (metadata == StreamMetadata.empty())
            {
                status = MetadataRetriever.STATUS_BAD_RESPONSE;
            }
            return metadata;
        }
        catch (IOException | RuntimeException e)
        {
            // also a uri that is no http url
            status = MetadataRetriever.STATUS_CONNECTION_FAILED;
            return StreamMetadata.empty();
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata result)
    {
        if (retrieverListener == null)
        {
            super.onPostExecute(result);
            return;
        }
        if (status != 0)
        {
            retrieverListener.onStatus(uri, status);
        }
        retrieverListener.onMetadata(result);
    }
}
