/*
 * Volley request that POSTs a multipart/form-data body built from text and file parts and hands
 * the raw NetworkResponse to its listener. Callers add parts with addPart before queueing; getBody
 * then writes each part between boundary lines while getBodyContentType advertises the same
 * boundary, fixed once at construction.
 */
package app.network;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

public class MultipartRequest extends Request<NetworkResponse> {
   private Response.ErrorListener errorListener;
   private Map<String, String> headers;
   private Response.Listener<NetworkResponse> listener;
   private List<MultipartRequest.MultipartPart> parts = new ArrayList();
   private final String boundary;
   private final String prefix = "--";
   private final String crlf = "\r\n";

   public MultipartRequest(String url, Map<String, String> headers, Response.Listener<NetworkResponse> listener, Response.ErrorListener errorListener) {
      super(Request.Method.POST, url, errorListener);
      // The boundary is the construction time in milliseconds written as hex.
      this.boundary = Long.toHexString(System.currentTimeMillis());
      this.headers = headers;
      this.listener = listener;
      this.errorListener = errorListener;
   }

   @Override
   protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
      try {
         // On success the whole response passes through unchanged, with a cache entry derived from
         // its headers.
         return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
      } catch (Exception e) {
         return Response.error(new ParseError(e));
      }
   }

   public void addPart(MultipartRequest.MultipartPart part) {
      // Null parts are ignored.
      if (part != null) {
         this.parts.add(part);
      }
   }

   protected void deliverResponse(NetworkResponse response) {
      this.listener.onResponse(response);
   }

   @Override
   public byte[] getBody() {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);

      try {
         for (MultipartRequest.MultipartPart part : this.parts) {
            // Each part is framed as "--boundary", CRLF, its Content-Disposition line, a
            // Content-type line for files only, a blank line, the bytes and a CRLF; a text part
            // "id"="7" becomes the boundary line, Content-Disposition: form-data; name="id", an
            // empty line, then 7.
            dos.writeBytes("--" + this.boundary + "\r\n");
            if (part instanceof MultipartRequest.TextPart) {
               // Disposition lines are encoded as UTF-8, while writeBytes keeps only the low byte
               // of each char, so strings written that way must stay ASCII.
               dos.write(("Content-Disposition: form-data; name=\"" + part.getName() + "\"" + "\r\n").getBytes(StandardCharsets.UTF_8));
               dos.writeBytes("\r\n");
               dos.write(part.getBytes());
               dos.writeBytes("\r\n");
            } else if (part instanceof MultipartRequest.FilePart) {
               MultipartRequest.FilePart filePart = (MultipartRequest.FilePart)part;
               dos.write(
                  ("Content-Disposition: form-data; name=\"" + part.getName() + "\"; filename=\"" + filePart.getFileName() + "\"" + "\r\n").getBytes(StandardCharsets.UTF_8)
               );
               dos.writeBytes("Content-type: " + part.getContentType() + "\r\n");
               dos.writeBytes("\r\n");
               dos.write(part.getBytes());
               dos.writeBytes("\r\n");
            }
         }

         // The closing delimiter adds "--" after the boundary and ends the body.
         dos.writeBytes("--" + this.boundary + "--" + "\r\n");
         return bos.toByteArray();
      } catch (IOException e) {
         e.printStackTrace();
         // On IOException null is returned, so the request goes out with no body.
         return null;
      }
   }

   @Override
   public String getBodyContentType() {
      return "multipart/form-data;boundary=" + this.boundary;
   }

   @Override
   public Map<String, String> getHeaders() throws AuthFailureError {
      // The map given to the constructor is returned as-is, so Volley's default headers apply only
      // when it is null.
      return this.headers != null ? this.headers : super.getHeaders();
   }

   protected abstract static class MultipartPart {
      private String name;
      private String contentType;

      public MultipartPart(String name, String contentType) {
         this.name = name;
         this.contentType = contentType;
      }

      public abstract byte[] getBytes();

      public String getContentType() {
         return this.contentType;
      }

      public String getName() {
         return this.name;
      }
   }

   public static class TextPart extends MultipartRequest.MultipartPart {
      private String text;

      public TextPart(String name, String value) {
         // Text parts get a blank content type, which getBody never writes.
         super(name, "");
         this.text = value;
      }

      @Override
      public byte[] getBytes() {
         // Uses the platform default charset, unlike the UTF-8 disposition line.
         return this.text.getBytes();
      }
   }

   public static class FilePart extends MultipartRequest.MultipartPart {
      private byte[] data;
      private String fileName;

      public FilePart(String name, String contentType, String fileName, byte[] data) {
         super(name, contentType);
         this.data = data;
         this.fileName = fileName;
      }

      @Override
      public byte[] getBytes() {
         return this.data;
      }

      public String getFileName() {
         return this.fileName;
      }
   }
}
