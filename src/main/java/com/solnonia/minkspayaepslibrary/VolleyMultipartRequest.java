/*
 * Volley request that sends multipart/form-data and hands the raw NetworkResponse to the listener,
 * which is left to parse it. getBody writes every text field from getParams and then every file
 * from getByteData, each as a part opened by the boundary, and ends with the closing boundary.
 * Callers subclass it and override getParams and getByteData to supply the form. The boundary is
 * fixed per request object, so the Content-Type header and the body always agree.
 */
package com.solnonia.minkspayaepslibrary;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A request whose body is multipart/form-data: one text part per getParams() entry and one file
 * part per getByteData() entry. The raw reply goes to the listener.
 */
public class VolleyMultipartRequest extends Request<NetworkResponse> {

    private static final String LINE_END = "\r\n";
    /**
     * Set once per object, so getBodyContentType and getBody always use the same value.
     */
    private final String boundary = "volley-" + System.currentTimeMillis();
    private final Response.Listener<NetworkResponse> mListener;

    public VolleyMultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.mListener = listener;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data;boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // Volley's getParams returns null unless overridden, so a request may carry file parts
            // only.
            Map<String, String> params = getParams();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // Each part is --boundary, its headers, a blank line, the content and then
                    // CRLF. For example, the field agent_id with value 2 becomes --boundary CRLF,
                    // the Content-Disposition and Content-Type lines, an empty line, 2 and CRLF.
                    writePartHeader(bos, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END
                            + "Content-Type: text/plain; charset=UTF-8");
                    // String.valueOf writes a null value as the text null instead of throwing.
                    bos.write(String.valueOf(entry.getValue()).getBytes(StandardCharsets.UTF_8));
                    bos.write(LINE_END.getBytes(StandardCharsets.UTF_8));
                }
            }
            Map<String, DataPart> data = getByteData();
            if (data != null) {
                for (Map.Entry<String, DataPart> entry : data.entrySet()) {
                    writePartHeader(bos, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\""
                            + entry.getValue().fileName + "\"" + LINE_END + "Content-Type: application/octet-stream");
                    // The file bytes are written as given, with no encoding.
                    bos.write(entry.getValue().content);
                    bos.write(LINE_END.getBytes(StandardCharsets.UTF_8));
                }
            }
            // The closing delimiter ends in two extra dashes, which mark the last part as
            // finished.
            bos.write(("--" + boundary + "--" + LINE_END).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // AuthFailureError is the only checked exception getBody may throw, so the IOException
            // is wrapped in it.
            throw new AuthFailureError("Unable to build the request body", e);
        }
        return bos.toByteArray();
    }

    private void writePartHeader(ByteArrayOutputStream bos, String headers) throws IOException {
        bos.write(("--" + boundary + LINE_END + headers + LINE_END + LINE_END).getBytes(StandardCharsets.UTF_8));
    }

    // The file parts; none unless a caller overrides it
    protected Map<String, DataPart> getByteData() {
        return new HashMap<>();
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // The reply is passed on whole, with cache headers parsed from it.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        // The queue calls this on the main thread.
        mListener.onResponse(response);
    }

    /**
     * One file part: its file name and bytes.
     */
    public static class DataPart {
        private final String fileName;
        private final byte[] content;

        public DataPart(String fileName, byte[] content) {
            this.fileName = fileName;
            this.content = content;
        }
    }
}
