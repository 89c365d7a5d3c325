// Stand-in for the tracking web service (query, autonumber/autoComNum, courier logos) and the
// company-list server, which cannot be reached from here. It answers what the app reads, from the
// data files in a folder (stubs/data) that it reads again on every request.
// Run on its own: java ... com.obretor.expressquery.stub.StubServer <port> [data folder]
package com.obretor.expressquery.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Serves every path through one handler on a JDK HttpServer bound to 127.0.0.1. /query returns the
 * parcels.json entry whose "com" and "nu" both match, and otherwise a record with status "201" and
 * empty data. autoComNum returns one comCode for each parcel with that number. The company list is
 * sent Base64-encoded, each byte XORed with the fixed key. companies.json also decides which codes
 * get a 144-pixel PNG and which get a 404 with an empty body. Any exception is answered with a 500
 * whose body is the exception's text, and setDataDir can switch the data folder while the server
 * is running.
 */
public class StubServer {

    /** The key the app's CompanyListUtil decrypts the company list with. */
    private static final String COMPANY_LIST_KEY = "201807101205";

    private final HttpServer mServer;
    private volatile File mDataDir;

    public StubServer(int port, File dataDir) throws IOException {
        mDataDir = dataDir;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/data"));
        System.out.println("stand-in server on " + server.getAddress());
    }

    /** "http://127.0.0.1:port", the value for the expressquery.server setting. */
    public String getAddress() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void setDataDir(File dataDir) {
        mDataDir = dataDir;
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        try {
            if (path.equals("/query")) {
                send(exchange, 200, "application/json", query(query.get("type"), query.get("postid")).toString());
            } else if (path.equals("/autonumber/autoComNum")) {
                send(exchange, 200, "application/json", autoComNum(query.get("text")).toString());
            } else if (path.equals("/express_query/get_company_list")) {
                send(exchange, 200, "application/octet-stream", companyList());
            } else if (path.startsWith("/images/all/144/") && path.endsWith(".png")) {
                String code = path.substring("/images/all/144/".length(), path.length() - ".png".length());
                byte[] logo = logo(code);
                send(exchange, logo != null ? 200 : 404, "image/png", logo != null ? logo : new byte[0]);
            } else {
                send(exchange, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private JSONObject query(String com, String number) throws Exception {
        JSONArray parcels = new JSONArray(read("parcels.json"));
        for (int i = 0; i < parcels.length(); i++) {
            JSONObject parcel = parcels.getJSONObject(i);
            if (parcel.getString("com").equals(com) && parcel.getString("nu").equals(number)) {
                return parcel;
            }
        }
        JSONObject unknown = new JSONObject();
        unknown.put("message", "没有找到单号 " + number + " 的物流信息，请检查单号与快递公司");
        unknown.put("nu", "");
        unknown.put("ischeck", "0");
        unknown.put("condition", "");
        unknown.put("com", "");
        unknown.put("status", "201");
        unknown.put("state", "");
        unknown.put("data", new JSONArray());
        return unknown;
    }

    private JSONObject autoComNum(String number) throws Exception {
        JSONArray parcels = new JSONArray(read("parcels.json"));
        JSONArray auto = new JSONArray();
        for (int i = 0; i < parcels.length(); i++) {
            if (parcels.getJSONObject(i).getString("nu").equals(number)) {
                auto.put(new JSONObject().put("comCode", parcels.getJSONObject(i).getString("com")));
            }
        }
        return new JSONObject().put("auto", auto);
    }

    /** The list as Base64 without wrapping, each byte then XORed with the key's bytes. */
    private byte[] companyList() throws IOException {
        byte[] encoded = Base64.getEncoder().encode(read("companies.json").getBytes(StandardCharsets.UTF_8));
        byte[] key = COMPANY_LIST_KEY.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < encoded.length; i++) {
            encoded[i] = (byte) (encoded[i] ^ key[i % key.length]);
        }
        return encoded;
    }

    /** A solid square whose colour follows the courier's code; null for a code not in the list. */
    private byte[] logo(String code) throws Exception {
        JSONArray companies = new JSONObject(read("companies.json")).getJSONArray("companyList");
        for (int i = 0; i < companies.length(); i++) {
            if (companies.getJSONObject(i).getString("number").equals(code)) {
                BufferedImage image = new BufferedImage(144, 144, BufferedImage.TYPE_INT_RGB);
                int rgb = Color.HSBtoRGB((code.hashCode() & 0xff) / 256f, 0.6f, 0.8f);
                for (int y = 0; y < 144; y++) {
                    for (int x = 0; x < 144; x++) {
                        image.setRGB(x, y, rgb);
                    }
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(image, "png", out);
                return out.toByteArray();
            }
        }
        return null;
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(mDataDir, name).toPath()), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        send(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
