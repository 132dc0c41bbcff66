/*
 * Stand-in for Facebook's Graph API (https://graph.facebook.com), which can't be reached here.
 * install() makes it the test JVM's https handler: Graph addresses reach it, any other host fails
 * as it does without a network. It answers from the users, friends, scores and app settings that a
 * test gives it, for me or a user id, with or without a Graph version in the path, and with a Graph
 * error otherwise.
 */
package com.facebook.graph;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class GraphServer {
    public static final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    public static final Map<String, String> tokens = new ConcurrentHashMap<>();
    public static final Map<String, List<String>> friends = new ConcurrentHashMap<>();
    public static final Map<String, Integer> scores = new ConcurrentHashMap<>();
    public static final Map<String, JSONObject> appSettings = new ConcurrentHashMap<>();
    private static boolean installed = false;

    //安装为 https 处理器（每个 JVM 一次），并清空数据
    public static synchronized void install() {
        if (!installed) {
            // Only https is routed here, and every host except graph.facebook.com fails with
            // UnknownHostException even when a network exists, unlike the JVM's default handler,
            // which would connect.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    if (!"graph.facebook.com".equals(url.getHost())) {
                        throw new UnknownHostException(url.getHost());
                    }
                    return new Connection(url);
                }
            });
            installed = true;
        }
        users.clear();
        tokens.clear();
        friends.clear();
        scores.clear();
        appSettings.clear();
    }

    public static void addUser(String id, String firstName, String lastName, String token) throws JSONException {
        users.put(id, new JSONObject().put("id", id).put("name", firstName + " " + lastName)
                .put("first_name", firstName).put("last_name", lastName)
                .put("link", "https://www.facebook.com/" + id));
        tokens.put(token, id);
    }

    private static class Connection extends HttpURLConnection {
        private final ByteArrayOutputStream request = new ByteArrayOutputStream();
        private int status = HTTP_OK;
        private byte[] body;

        Connection(URL url) {
            super(url);
        }

        @Override
        public void connect() throws IOException {
            if (body == null) {
                try {
                    body = answer(Uri.parse(url.toString()));
                } catch (JSONException e) {
                    throw new IOException(e);
                }
                connected = true;
            }
        }

        private byte[] answer(Uri uri) throws JSONException, IOException {
            List<String> path = new ArrayList<>(uri.getPathSegments());
            if (!path.isEmpty() && path.get(0).matches("v[0-9.]+")) {
                path.remove(0);
            }
            // The user comes only from an access_token query parameter; the request body written
            // through getOutputStream is never read, unlike the Graph API, which takes parameters
            // from a POST body.
            String me = tokens.get(String.valueOf(uri.getQueryParameter("access_token")));
            JSONObject json = null;
            // The picture is answered directly as a blank PNG at the width and height in the
            // query, and both must be present; the Graph API instead redirects to an image and has
            // a default size.
            if (path.size() == 2 && path.get(1).equals("picture") && users.containsKey(path.get(0))) {
                BufferedImage image = new BufferedImage(Integer.parseInt(uri.getQueryParameter("width")),
                        Integer.parseInt(uri.getQueryParameter("height")), BufferedImage.TYPE_INT_RGB);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                return png.toByteArray();
            } else if (path.size() == 1 && path.get(0).equals("me") && me != null) {
                json = users.get(me);
            } else if (path.size() == 2 && me != null) {
                String owner = path.get(0).equals("me") ? me : path.get(0);
                JSONArray data = new JSONArray();
                if (path.get(1).equals("friends")) {
                    for (String friend : friends.getOrDefault(owner, new ArrayList<>())) {
                        data.put(new JSONObject().put("id", friend).put("name", users.get(friend).get("name")));
                    }
                    json = new JSONObject().put("data", data).put("summary", new JSONObject().put("total_count", data.length()));
                } else if (path.get(1).equals("scores")) {
                    if (scores.containsKey(owner)) {
                        JSONObject user = new JSONObject().put("id", owner).put("name", users.get(owner).get("name"));
                        data.put(new JSONObject().put("user", user).put("score", scores.get(owner)));
                    }
                    json = new JSONObject().put("data", data);
                }
            } else if (path.size() == 1 && appSettings.containsKey(path.get(0))) {
                json = appSettings.get(path.get(0));
            }
            if (json == null) {
                status = HTTP_BAD_REQUEST;
                json = new JSONObject().put("error", new JSONObject().put("message", "Unsupported request: " + uri.getPath())
                        .put("type", "GraphMethodException").put("code", 100));
            }
            return json.toString().getBytes("UTF-8");
        }

        @Override
        public OutputStream getOutputStream() {
            return request;
        }

        @Override
        public int getResponseCode() throws IOException {
            connect();
            return status;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            if (getResponseCode() >= HTTP_BAD_REQUEST) {
                throw new FileNotFoundException(url.toString());
            }
            return new ByteArrayInputStream(body);
        }

        @Override
        public InputStream getErrorStream() {
            return status >= HTTP_BAD_REQUEST ? new ByteArrayInputStream(body) : null;
        }

        /**
         * Empty here, whereas HttpURLConnection.disconnect releases the connection.
         */
        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }
    }
}
