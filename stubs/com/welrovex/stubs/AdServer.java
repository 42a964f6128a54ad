package com.welrovex.stubs;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import fi.iki.elonen.NanoHTTPD;

/**
 * Stand-in for the ad/API server that ApiClient calls (the api_url setting points at this
 * machine). It answers /api/ad with the ad JSON it is given, serves the given image under
 * /img.png, and records every path it is asked for (ad requests, monitor reports) in {@link #hits}.
 */
public class AdServer extends NanoHTTPD {
    private final String adJson;
    private final byte[] image;
    public final List<String> hits = new CopyOnWriteArrayList<>();

    public AdServer(int port, String adJson, byte[] image) {
        super("127.0.0.1", port);
        this.adJson = adJson;
        this.image = image;
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        hits.add(uri);
        if ("/api/ad".equals(uri)) {
            return newFixedLengthResponse(Response.Status.OK, "application/json", adJson);
        } else if ("/img.png".equals(uri)) {
            return newFixedLengthResponse(Response.Status.OK, "image/png", new ByteArrayInputStream(image), image.length);
        }
        return newFixedLengthResponse("ok");
    }
}
