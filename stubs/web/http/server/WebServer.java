package web.http.server;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * Stand-in for the small embedded web server library the migration screens use. It hands the
 * work on to org.nanohttpd:nanohttpd 2.3.1: a POST form body is parsed into the parameters
 * before serve(Session) sees the request.
 */
public abstract class WebServer extends NanoHTTPD {

    public WebServer(int port) {
        super(port);
    }

    public abstract Response serve(Session session);

    @Override
    public Response serve(IHTTPSession session) {
        if (Method.POST.equals(session.getMethod())) {
            try {
                session.parseBody(new HashMap<String, String>());
            } catch (Exception e) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, String.valueOf(e.getMessage()));
            }
        }
        return serve(new Session(session));
    }

    public Response newTextResponse(String text) {
        return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, text);
    }

    public Response newStreamResponse(Response.IStatus status, String mimeType, InputStream data, long length) {
        return newFixedLengthResponse(status, mimeType, data, length);
    }

    public static class Session {
        private final IHTTPSession session;

        Session(IHTTPSession session) {
            this.session = session;
        }

        public String getUri() {
            return session.getUri();
        }

        public Map<String, String> getParms() {
            return session.getParms();
        }
    }
}
