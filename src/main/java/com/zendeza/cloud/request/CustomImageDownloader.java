/*
 * Adds request headers to each image connection that the base downloader opens, so server images
 * load with the same credentials as the app's API calls. Headers passed per display as the extra
 * take precedence. Without them, the app's shared headers go only to URLs under the server base.
 */
package com.zendeza.cloud.request;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.zendeza.cloud.CloudApplication;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Image downloader that fetches the server's images with the same auth headers as its other
 * calls: the headers given to DisplayImageOptions.extraForDownloader, else, for an address on the
 * server, those of {@link CloudApplication#getHeaders()}.
 */
public class CustomImageDownloader extends BaseImageDownloader {

    public CustomImageDownloader(Context context) {
        super(context);
    }

    @Override
    protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
        HttpURLConnection connection = super.createConnection(url, extra);
        Map<?, ?> headers = null;
        // Any Map counts, whatever its key and value types; each key and value is turned into text
        // with String.valueOf, so a null value is sent as the text "null".
        if (extra instanceof Map) {
            headers = (Map<?, ?>) extra;
        } else if (url.startsWith(Requests.getInstance().getServer(false))) {
            headers = ((CloudApplication) CloudApplication.getInstance()).getHeaders();
        }
        if (headers != null) {
            for (Map.Entry<?, ?> header : headers.entrySet()) {
                connection.setRequestProperty(String.valueOf(header.getKey()), String.valueOf(header.getValue()));
            }
        }
        // The headers are set before the connection is returned, that is, before the base class
        // connects and reads the stream.
        return connection;
    }
}
