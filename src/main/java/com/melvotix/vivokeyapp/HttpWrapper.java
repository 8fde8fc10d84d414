/*
 * Wraps HttpURLConnection for a backend that uses cookies, a CSRF token and JSON, multipart or
 * form bodies. Each request gets its connection from a ConnectionFactory. doGet and doPost add the
 * saved Authorization and content-type headers and any stored cookies, then getResponse reads the
 * status, body and Set-Cookie headers. Cookies are written back into the shared CookieManager, so
 * a CSRF cookie from one response is sent as X-CSRFToken on later POSTs. The Authorization and
 * content-type values are instance state and stay set across calls until they are replaced. The
 * JSON helpers turn status codes into HttpError.
 */
package com.melvotix.vivokeyapp;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpWrapper {

    /**
     * Name of the cookie whose value getCsrfToken copies into the X-CSRFToken header of each POST.
     */
    private static final String CSRFTOKEN_COOKIE = "csrftoken";
    private static final String COOKIE = "Cookie";
    private static final String SET_COOKIE = "Set-Cookie";

    private static final String TAG = "HttpWrapper";
    /**
     * Connect timeout that doPost sets; doGet does not set one, so GETs keep the connection's
     * default.
     */
    private static final int CONNECTION_TIMEOUT_MS = 5000;

    /**
     * May be null; then Set-Cookie headers are dropped and no Cookie or X-CSRFToken header is ever
     * sent.
     */
    private CookieManager cookieManager = null;

    /**
     * Full header value, sent on every later GET and POST until a setter replaces it; bearer and
     * basic overwrite each other.
     */
    private String authorization = null;
    /**
     * Left as the last setContentType call set it, so a doGet after doJsonPost still sends
     * "application/json".
     */
    private String contentType = null;

    private ConnectionFactory connectionFactory = null;

    public HttpWrapper(CookieManager cookieManager, ConnectionFactory connectionFactory) {
        this.cookieManager = cookieManager;
        this.connectionFactory = connectionFactory;
    }

    public void setAuthorisationBearer(String bearerToken) {
        this.authorization = "Bearer " + bearerToken;
    }

    public void setAuthorizationBasic(String user, String password) {
        String up = user + ":" + password;
        // Base64 of "user:password" without line breaks, e.g. user "a", password "b" gives "a:b"
        // and the header "Basic YTpi".
        byte[] upenc = Base64.encode(up.getBytes(StandardCharsets.US_ASCII), Base64.NO_WRAP);
        String upStr = new String(upenc, StandardCharsets.US_ASCII);
        this.authorization = "Basic " + upStr;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public JSONObject doMultiPartPost(String relativeUrl, MultipartFormData formData)
            throws IOException, HttpError {
        // The boundary in the header must match the separators that getBody writes into the body.
        setContentType("multipart/form-data; boundary=" + formData.boundary);
        // Multipart posts always send stored cookies.
        Response response = this.doPost(relativeUrl, formData.getBody(), true);
        return getJSONResponse(response);
    }

    public String doFormPost(String relativeUrl, String formData) throws IOException, HttpError {
        setContentType("application/x-www-form-urlencoded");
        Response response = this.doPost(relativeUrl, formData.getBytes("UTF-8"), true);
        // Any status other than 200 throws, so 201 or a redirect left unfollowed also count as
        // errors and carry their code.
        if (response.code != HttpURLConnection.HTTP_OK)
            throw new HttpError(response.code, "Form post error");
        return new String(response.data, "UTF-8");
    }

    public JSONObject getJSONResponse(Response response)
            throws UnsupportedEncodingException, HttpError {
        // Codes 500 and up throw before the body is parsed, since such a body may not be JSON.
        if (response.code >= HttpURLConnection.HTTP_INTERNAL_ERROR)
            throw new HttpError(response.code, "Internal server error");
        String string_response = new String(response.data, "UTF-8");

        JSONObject json_response = null;
        try {
            // A body that is not a JSON object throws HttpError here, even with a 2xx status.
            json_response = new JSONObject(string_response);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new HttpError(response.code, "Couldn't decode response");
        }

        // Below 400 the parsed object is the result; 400 to 499 fall through and throw.
        if (response.code < HttpURLConnection.HTTP_BAD_REQUEST)
            return json_response;

        String errorString = "Exception occurred and could not be parsed";
        try {
            // A 4xx body's "detail" field becomes the message, e.g. 404 with {"detail":"Not
            // found."} throws HttpError(404, "Not found."); a missing field keeps the default
            // text.
            errorString = json_response.getString("detail");
        } catch (JSONException e) {

        }
        throw new HttpError(response.code, errorString);
    }

    public JSONObject doJsonPost(String urlString, JSONObject json, boolean sendCookies)
            throws HttpError, IOException {
        setContentType("application/json");
        byte[] data = null;
        // A null object sends no body and no Content-Length header.
        if (json != null)
            data = json.toString().getBytes();
        Response response = this.doPost(urlString, data, sendCookies);
        return getJSONResponse(response);
    }

    public Response doGet(String relativeUrl) throws IOException, HttpError {
        // The request method and headers must be set before connect(); the connection rejects
        // changes afterwards.
        HttpURLConnection connection = this.connectionFactory.get(relativeUrl);
        connection.setRequestMethod("GET");
        connection.setDoOutput(false);
        connection.setDoInput(true);
        if (this.contentType != null)
            connection.setRequestProperty("content-type", contentType);
        if (this.authorization != null)
            connection.setRequestProperty("Authorization", authorization);
        // GETs always send stored cookies but never the CSRF header.
        setCookies(connection);
        connection.connect();
        Response response = getResponse(connection);
        // Codes from 400 up throw.
        if (response.code >= HttpURLConnection.HTTP_BAD_REQUEST)
            throw new HttpError(response.code, "Server returned error");
        return response;
    }

    /**
     * Any 4xx or 5xx already threw in doGet, so only a body that is not a JSON object fails here.
     */
    public JSONObject doJsonGet(String relativeUrl) throws IOException, HttpError {
        Response response = doGet(relativeUrl);
        String stringResponse = new String(response.data, "UTF-8");
        try {
            return new JSONObject(stringResponse);
        } catch (JSONException e) {
            throw new HttpError(response.code, "Couldn't decode response");
        }
    }

    public Response doPost(String relativeUrl, byte[] data, boolean sendCookies) throws IOException, HttpError
    {
        // Returns whatever status the server gives without throwing; callers such as
        // getJSONResponse and doFormPost decide what counts as an error.
        HttpURLConnection connection = this.connectionFactory.get(relativeUrl);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setDoInput(true);
        if (this.contentType != null)
            connection.setRequestProperty("content-type", contentType);
        if (this.authorization != null)
            connection.setRequestProperty("Authorization", authorization);
        // Content-Length is set whenever data is non-null, even for an empty array, which is then
        // not written.
        if (data != null)
            connection.setRequestProperty("Content-Length", Integer.toString(data.length));

        connection.setRequestProperty("Referer", this.connectionFactory.getServer() + relativeUrl);

        if (sendCookies)
            setCookies(connection);
        // The token comes from the cookie store even when sendCookies is false, so a POST without
        // cookies can still carry X-CSRFToken.
        String csrftoken = getCsrfToken();
        if (csrftoken != null)
            connection.setRequestProperty("X-CSRFToken", csrftoken);
        connection.setConnectTimeout(CONNECTION_TIMEOUT_MS);
        connection.connect();

        if (data != null && data.length > 0) {
            // Writing the body after connect() works because setDoOutput(true) keeps the output
            // stream open until closed here.
            OutputStream os = connection.getOutputStream();
            os.write(data);
            os.close();
        }

        return getResponse(connection);
    }

    private Response getResponse(HttpURLConnection connection) throws IOException {
        // getResponseCode() sends the request if needed and blocks until the status line arrives.
        int respcode = connection.getResponseCode();

        // Error responses carry their body on the error stream
        InputStream stream = null;
        if (respcode >= HttpURLConnection.HTTP_BAD_REQUEST)
            stream = connection.getErrorStream();
        else
            stream = connection.getInputStream();

        // The body is read to its end, so it needs no Content-Length (chunked or gzipped answers
        // have none). An error without a body gives an empty array.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; stream != null && (n = stream.read(buffer)) != -1; ) {
            body.write(buffer, 0, n);
        }
        byte[] data = body.toByteArray();

        Map<String, List<String>> headers = connection.getHeaderFields();
        // Each Set-Cookie header can hold several cookies; they are stored with a null URI, so
        // getCookies returns them for every later request.
        if (headers.containsKey(SET_COOKIE) && this.cookieManager != null) {
            CookieStore cookieStore = this.cookieManager.getCookieStore();
            List<String> newcookies = headers.get(SET_COOKIE);
            for (String sk : newcookies) {
                Log.d(TAG, "Got cookie");
                for (HttpCookie cookie : HttpCookie.parse(sk)) {
                    cookieStore.add(null, cookie);
                }
            }
        }

        return new Response(respcode, data);
    }

    public static class Response {
        /**
         * Status code as returned by the connection.
         */
        public int code;
        /**
         * Complete body bytes, never null; an empty array when no body came back.
         */
        public byte[] data;

        Response(int code, byte[] data) {
            this.code = code;
            this.data = data;
        }
    }

    /**
     * Joins every stored cookie's string form with ";" and no space; returns null when there is no
     * manager or no cookie, so setCookies adds no header.
     */
    public static String getCombinedCookie(CookieManager cookieManager) {
        if (cookieManager != null) {
            CookieStore cookieStore = cookieManager.getCookieStore();
            List<HttpCookie> cookies = cookieStore.getCookies();
            if (cookies.size() > 0)
                return TextUtils.join(";", cookies);
        }
        return null;
    }

    private void setCookies(HttpURLConnection connection) {
        String cookie = getCombinedCookie(cookieManager);
        if (cookie != null) {
            connection.setRequestProperty(COOKIE, cookie);
            Log.d(TAG, "Setting cookies");
        }
    }

    /**
     * Returns the value of the first stored cookie named exactly csrftoken, or null when there is
     * none or no cookie manager.
     */
    private String getCsrfToken() {
        String token = null;
        if (this.cookieManager != null) {
            CookieStore cookieStore = this.cookieManager.getCookieStore();
            for (HttpCookie cookie : cookieStore.getCookies()) {
                if (cookie.getName().equals(CSRFTOKEN_COOKIE)) {
                    token = cookie.getValue();
                    break;
                }
            }
        }

        return token;
    }

    /**
     * Holds the HTTP status that caused the failure, including 2xx codes when a body could not be
     * decoded.
     */
    static class HttpError extends Exception {
        public int code;
        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * One multipart part: its headers, blank line, content and a closing CRLF, but no boundary
     * line, which getBody adds in front.
     */
    public static class FormDataElement {
        byte[] payload;

        private FormDataElement(byte[] payload) {
            this.payload = payload;
        }

        static FormDataElement textElement(String elementName, String value) throws UnsupportedEncodingException {
            // Each part ends in CRLF so that the next "--boundary" line starts on its own line, as
            // multipart framing requires.
            String bodyStr = "Content-Disposition: form-data; name=\"" + elementName + "\"\r\n\r\n" +
                    value + "\r\n";
            return new FormDataElement(bodyStr.getBytes("UTF-8"));
        }

        static FormDataElement fileElement(String elementName, String fileName, String mimeType, byte[] data)
                throws UnsupportedEncodingException {
            String headerPart =
                    "Content-Disposition: form-data; name=\"" + elementName + "\"; filename=\"" +
                            fileName + "\"\r\n" +
                            "Content-Type: " + mimeType + "\r\n" +
                            "Content-Transfer-Encoding: binary\r\n\r\n";
            byte[] header = headerPart.getBytes("UTF-8");
            byte[] trailer = "\r\n".getBytes("UTF-8");
            // Sized exactly as header plus data plus the 2-byte CRLF, e.g. 100 bytes of data give
            // header length plus 102.
            byte[] payload = new byte[header.length + data.length + trailer.length];
            int offset = 0;
            System.arraycopy(header, 0, payload, offset, header.length);
            offset += header.length;
            System.arraycopy(data, 0, payload, offset, data.length);
            offset += data.length;
            System.arraycopy(trailer, 0, payload, offset, trailer.length);
            return new FormDataElement(payload);
        }

        public byte[] getPayload() {
            return payload;
        }

        public int size() {
            return payload.length;
        }
    }

    public static class MultipartFormData {
        List<FormDataElement> elements;
        String boundary;

        public MultipartFormData() {
            elements = new ArrayList<>();
            // A random UUID string of 36 characters, unlikely to occur inside any part's bytes.
            boundary = UUID.randomUUID().toString();
        }

        public void add(FormDataElement element) {
            elements.add(element);
        }

        byte[] getBody() throws UnsupportedEncodingException {
            byte[] boundaryPart = ("--" + boundary + "\r\n").getBytes("UTF-8");
            byte[] finalBoundary = ("--" + boundary + "--\r\n").getBytes("UTF-8");
            int payloadSize = 0;
            // The total is computed first so the body fits one array: with the 36-character
            // boundary each separator is 40 bytes and the final one 42, so parts of 10 and 20
            // bytes give 40+10+40+20+42 = 152 bytes.
            for (FormDataElement element : elements)
                payloadSize += boundaryPart.length + element.size();
            payloadSize += finalBoundary.length;
            byte[] payload = new byte[payloadSize];
            int offset = 0;
            for (FormDataElement element : elements) {
                System.arraycopy(boundaryPart, 0, payload, offset, boundaryPart.length);
                offset += boundaryPart.length;
                byte[] elementPayload = element.getPayload();
                System.arraycopy(elementPayload, 0, payload, offset, elementPayload.length);
                offset += elementPayload.length;
            }
            // The closing "--boundary--" line ends the body; with no parts the body is that line
            // alone.
            System.arraycopy(finalBoundary, 0, payload, offset, finalBoundary.length);

            return payload;
        }
    }

    /**
     * Supplies a connection for a path; getServer gives the prefix that doPost joins with the path
     * for the Referer header.
     */
    interface ConnectionFactory {
        HttpURLConnection get(String relativeUrl) throws IOException;
        String getServer();
    }
}
