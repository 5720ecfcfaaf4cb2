package com.brinedor.weather.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the weather web API, an outside server: answers GET ?city=NAME on loopback from
 * a data file of cities (description, icon id, current and daily temperatures in Celsius), with
 * the Fahrenheit values worked out; 400 without a city, 404 for a city it does not know.
 */
public class WeatherApiServer {
    private final JsonObject cities;

    private WeatherApiServer(Path dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile)) {
            cities = new Gson().fromJson(reader, JsonObject.class);
        }
    }

    /**
     * Serves the data file at the given URL's port and path, on loopback.
     */
    public static HttpServer start(String url, Path dataFile) throws IOException {
        WeatherApiServer api = new WeatherApiServer(dataFile);
        URI uri = URI.create(url);
        HttpServer server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext(uri.getPath(), api::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String city = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("city=")) {
                city = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
            }
        }
        if (city == null || city.isEmpty()) {
            send(exchange, 400, "{\"error\":\"no city\"}");
        } else if (!cities.has(city)) {
            send(exchange, 404, "{\"error\":\"unknown city\"}");
        } else {
            send(exchange, 200, answer(city, cities.getAsJsonObject(city)).toString());
        }
    }

    private static JsonObject answer(String city, JsonObject entry) {
        JsonObject today = entry.deepCopy();
        today.remove("days");
        today.addProperty("city", city);
        today.addProperty("currentTempFah", fahrenheit(entry.get("currentTemp")));
        JsonObject answer = new JsonObject();
        answer.add("weatherModel", today);
        if (entry.has("days")) {
            JsonArray weathers = new JsonArray();
            for (JsonElement element : entry.getAsJsonArray("days")) {
                JsonObject day = element.getAsJsonObject().deepCopy();
                day.addProperty("tempMaxFah", fahrenheit(day.get("tempMax")));
                day.addProperty("tempMinFah", fahrenheit(day.get("tempMin")));
                weathers.add(day);
            }
            JsonObject daily = new JsonObject();
            daily.add("weathers", weathers);
            answer.add("dailyModel", daily);
        }
        return answer;
    }

    private static double fahrenheit(JsonElement celsius) {
        return celsius.getAsDouble() * 9 / 5 + 32;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
