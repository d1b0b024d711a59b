/*
 * Stand-in for the app's server (StaticClass.SERVER), which cannot be had here: a loopback HTTP
 * server for the paths that ralranix.communication.Communication posts to. It keeps each device's
 * token registration and answers branch links from branches.properties beside it.
 */
package ralranix.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class AppServerStub
{
    /** One request as the server received it: its path and its form fields. */
    public static class Request
    {
        public final String path;
        public final Map<String, String> form;

        Request(String path, Map<String, String> form)
        {
            this.path = path;
            this.form = form;
        }

        @Override
        public String toString()
        {
            return path + " " + form;
        }
    }

    public final List<Request> received = new CopyOnWriteArrayList<>();
    private final Map<String, JSONObject> registrations = new ConcurrentHashMap<>();
    private final Properties branches = new Properties();
    private final HttpServer server;

    public AppServerStub() throws IOException
    {
        try (InputStreamReader in = new InputStreamReader(AppServerStub.class.getResourceAsStream("branches.properties"), StandardCharsets.UTF_8))
        {
            branches.load(in);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/Api/FirebaseToken", exchange -> {
            Map<String, String> form = receive(exchange);
            JSONObject registration = new JSONObject();
            for (String key : new String[]{"DeviceUUID", "FiraBaseToken", "MemberSysId", "BranchSysId"})
                put(registration, key, form.get(key));
            registrations.put(String.valueOf(form.get("DeviceUUID")), registration);
            answer(exchange, registration);
        });
        server.createContext("/Api/RemoveFirebaseToken", exchange -> {
            Map<String, String> form = receive(exchange);
            JSONObject answer = new JSONObject();
            put(answer, "DeviceUUID", form.get("DeviceUUID"));
            put(answer, "Removed", registrations.remove(String.valueOf(form.get("DeviceUUID"))) != null);
            answer(exchange, answer);
        });
        server.createContext("/Api/BranchLinks", exchange -> {
            Map<String, String> form = receive(exchange);
            String branch = form.get("BranchID");
            if (branch == null || branch.isEmpty())
                branch = form.get("MemberID");
            JSONObject contactData = new JSONObject();
            put(contactData, "ZipCode", branch == null ? null : branches.getProperty(branch));
            JSONObject answer = new JSONObject();
            put(answer, "ContactData", contactData);
            answer(exchange, answer);
        });
        server.start();
    }

    /** The address to set as StaticClass.SERVER. */
    public String url()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop()
    {
        server.stop(0);
    }

    private Map<String, String> receive(HttpExchange exchange) throws IOException
    {
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&"))
        {
            int equals = pair.indexOf('=');
            if (equals > 0)
                form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
        received.add(new Request(exchange.getRequestURI().getPath().substring(1), form));
        return form;
    }

    private static void put(JSONObject json, String key, Object value)
    {
        try
        {
            json.put(key, value);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange exchange, JSONObject json) throws IOException
    {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }
}
