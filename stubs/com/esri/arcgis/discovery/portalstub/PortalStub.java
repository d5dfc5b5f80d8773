// Stand-in for the portal a site federates with (a separate product that cannot be had here): a small
// HTTP server on 127.0.0.1, written from the calls security/portal/ArcGISPortal makes (version, account
// and user information, registered servers, items). It keeps the users, servers and items it is given,
// in memory. Its paths are its own; the real portal's paths are not known here.
package com.esri.arcgis.discovery.portalstub;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Paths (under the base URL, http://127.0.0.1:port/portal):
 * <pre>
 *   (base)                                  GET   version of the portal
 *   /self                                   GET   the organization (account) of the token's user
 *   /users/self                             GET   the token's user (username, role, orgId)
 *   /users/{user}/addItem                   POST  new item (url, tags, title, type, description); answers its id
 *   /items/{id}                             GET/POST the item (with owner)
 *   /users/{user}/items/{id}/update         POST  marks the item updated
 *   /users/{user}/items/{id}/delete         POST  deletes the item
 *   /orgs/{org}/servers                     GET   registered servers
 *   /orgs/{org}/servers/register            POST  registers a server (name, url); answers its id
 *   /orgs/{org}/servers/{id}                GET   one registered server
 * </pre>
 * Every path but the base needs a token (parameter "token") that addUser gave out. Errors are
 * answered as {"error": {"code": n, "message": text}}.
 */
public class PortalStub
{
    public static final String VERSION = "1.0";

    private final HttpServer server;
    private final String orgId = "org1";
    private final Map<String, JSONObject> usersByToken = new HashMap<String, JSONObject>();
    private final Map<String, JSONObject> items = new LinkedHashMap<String, JSONObject>();
    private final Map<String, JSONObject> servers = new LinkedHashMap<String, JSONObject>();
    private final List<String> requests = new ArrayList<String>();

    public PortalStub() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/portal", this::handle);
        server.start();
    }

    public String getBaseUrl()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/portal";
    }

    public String getOrgId()
    {
        return orgId;
    }

    /**
     * Adds a user of the organization with a role (e.g. "administrator", "publisher", "user") and
     * returns a token for that user.
     */
    public synchronized String addUser(String username, String role)
    {
        String token = UUID.randomUUID().toString();
        JSONObject user = new JSONObject();
        user.put("username", username);
        user.put("role", role);
        user.put("orgId", orgId);
        usersByToken.put(token, user);
        return token;
    }

    /** The items the portal holds, by id. */
    public synchronized Map<String, JSONObject> getItems()
    {
        return new LinkedHashMap<String, JSONObject>(items);
    }

    /** Method and path of every request received, in order. */
    public synchronized List<String> getRequests()
    {
        return new ArrayList<String>(requests);
    }

    public void stop()
    {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath().substring("/portal".length());
        requests.add(exchange.getRequestMethod() + " " + path);
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod()))
        {
            params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        String[] parts = path.isEmpty() || path.equals("/") ? new String[0] : path.substring(1).split("/");
        JSONObject answer;
        if (parts.length == 0)
        {
            answer = new JSONObject();
            answer.put("currentVersion", VERSION);
        }
        else
        {
            JSONObject user = usersByToken.get(params.get("token"));
            answer = user == null ? error(498, "Invalid token.") : route(parts, params, user);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    private JSONObject route(String[] p, Map<String, String> params, JSONObject user)
    {
        String username = user.getString("username");
        if (p.length == 1 && p[0].equals("self"))
        {
            JSONObject org = new JSONObject();
            org.put("id", orgId);
            org.put("name", "Replacement portal");
            return org;
        }
        if (p.length == 2 && p[0].equals("users") && p[1].equals("self"))
        {
            return new JSONObject(user.toString());
        }
        if (p.length == 3 && p[0].equals("users") && p[2].equals("addItem") && p[1].equals(username))
        {
            String id = UUID.randomUUID().toString().replace("-", "");
            JSONObject item = new JSONObject();
            item.put("id", id);
            item.put("owner", username);
            for (String key : new String[] { "url", "tags", "title", "type", "description" })
            {
                if (params.containsKey(key))
                {
                    item.put(key, params.get(key));
                }
            }
            items.put(id, item);
            return success("id", id);
        }
        if (p.length == 2 && p[0].equals("items"))
        {
            JSONObject item = items.get(p[1]);
            return item == null ? error(400, "Item does not exist.") : new JSONObject(item.toString());
        }
        if (p.length == 5 && p[0].equals("users") && p[2].equals("items") && p[1].equals(username))
        {
            JSONObject item = items.get(p[3]);
            if (item == null || !item.getString("owner").equals(username))
            {
                return error(400, "Item does not exist or is not owned by " + username + ".");
            }
            if (p[4].equals("delete"))
            {
                items.remove(p[3]);
                return success("itemId", p[3]);
            }
            if (p[4].equals("update"))
            {
                item.put("modified", System.currentTimeMillis());
                return success("id", p[3]);
            }
        }
        if (p.length >= 3 && p[0].equals("orgs") && p[1].equals(orgId) && p[2].equals("servers"))
        {
            if (p.length == 3)
            {
                JSONObject list = new JSONObject();
                list.put("servers", new JSONArray(servers.values()));
                return list;
            }
            if (p.length == 4 && p[3].equals("register"))
            {
                String id = UUID.randomUUID().toString().replace("-", "");
                JSONObject registered = new JSONObject();
                registered.put("id", id);
                registered.put("name", params.get("name"));
                registered.put("url", params.get("url"));
                servers.put(id, registered);
                return success("id", id);
            }
            if (p.length == 4)
            {
                JSONObject registered = servers.get(p[3]);
                return registered == null ? error(400, "Server is not registered.") : registered;
            }
        }
        return error(404, "Not found.");
    }

    private static JSONObject success(String key, String value)
    {
        JSONObject answer = new JSONObject();
        answer.put("success", true);
        answer.put(key, value);
        return answer;
    }

    private static JSONObject error(int code, String message)
    {
        JSONObject detail = new JSONObject();
        detail.put("code", code);
        detail.put("message", message);
        JSONObject answer = new JSONObject();
        answer.put("error", detail);
        return answer;
    }

    private static Map<String, String> parse(String query)
    {
        Map<String, String> params = new HashMap<String, String>();
        if (query == null || query.isEmpty())
        {
            return params;
        }
        for (String pair : query.split("&"))
        {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }
}
