/*
 * Sends a POST with a UTF-8 body over one HttpURLConnection and reads the whole answer back as
 * UTF-8 text. The calls must run in chain order, because output has to be enabled before the body
 * stream is opened, and the body has to be written before the response code is asked for.
 */
package au.com.belmedor.iap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A plain HTTP POST: new HttpRequest(url).preparePost().withData(body).sendAndReadString().
 */
public class HttpRequest {
    private final HttpURLConnection connection;

    public HttpRequest(String url) throws IOException {
        // openConnection only creates the connection object; nothing goes over the network until
        // the body is written or the response is read.
        connection = (HttpURLConnection) new URL(url).openConnection();
    }

    public HttpRequest preparePost() throws IOException {
        connection.setRequestMethod("POST");
        // Without setDoOutput(true), getOutputStream in withData throws a ProtocolException.
        connection.setDoOutput(true);
        return this;
    }

    public HttpRequest withData(String data) throws IOException {
        OutputStream out = connection.getOutputStream();
        out.write(data.getBytes("UTF-8"));
        out.close();
        return this;
    }

    /** Returns the answer's body; throws on a failed connection or an error status. */
    public String sendAndReadString() throws IOException {
        // getResponseCode sends the request and reads the status line. Any status of 400 or above
        // becomes an IOException naming the URL, and no body is read.
        int status = connection.getResponseCode();
        if (status >= 400) throw new IOException("HTTP " + status + " from " + connection.getURL());
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) body.write(buffer, 0, read);
        in.close();
        // Decoding the collected bytes once, not chunk by chunk, keeps multi-byte UTF-8 characters
        // that straddle two chunks intact.
        return body.toString("UTF-8");
    }
}
