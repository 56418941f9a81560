/*
 * Requests under the images prefix are routed by path. A POST to the bare prefix stores the
 * multipart part named imageFile in memory under a random hex id. Any other request takes that id
 * from the first path segment and picks the operation from the rest, answering in JSON or PNG. A
 * wrong Authorization header gets 401, an unknown id gets 404, and any RuntimeException from
 * parsing or image work gets 400. The server binds a free loopback port chosen at construction, so
 * callers must build URLs through rootUrl, and stored images stay until stop.
 */
package com.lenovo.device.dolphin.cloudstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lenovo.device.dolphin.nativestub.PageFinder;
import com.lenovo.device.dolphin.nativestub.TextLineFinder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Stand-in for the maker's cloud server, which can't be had: a small HTTP server on a loopback
 * port with just the endpoints the SDK calls. It keeps each upload under a new id, finds the page
 * and the text lines in the image itself, takes the page within a border out upright, straightens
 * bowed text lines, hands OCR to Debian's tesseract, and keeps what the statistics endpoint is sent.
 */
public class CloudServer {
    public static final String IMAGES_PATH = "/apis/smartcamera/v1.0/images/";
    public static final String STATISTICS_PATH = "/apis/smartcamera/v1.0/statistics";

    private final HttpServer server;
    private final String authorization;
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final List<String> statistics = new CopyOnWriteArrayList<>();
    private final AtomicInteger uploads = new AtomicInteger();

    /**
     * @param authorization the Authorization header the server accepts; others get 401
     */
    public CloudServer(String authorization) throws IOException {
        this.authorization = authorization;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(IMAGES_PATH, this::handleImages);
        server.createContext(STATISTICS_PATH, this::handleStatistics);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** The root URL, ending in "/", as the token gives it. */
    public String rootUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    public String statisticsUrl() {
        return rootUrl() + STATISTICS_PATH.substring(1);
    }

    public int uploadCount() {
        return uploads.get();
    }

    /** The bodies the statistics endpoint got, oldest first. */
    public List<String> statistics() {
        return statistics;
    }

    public void stop() {
        server.stop(0);
    }

    private boolean authorized(HttpExchange exchange) throws IOException {
        if (authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            return true;
        }
        send(exchange, 401, "{\"payload\":\"Unauthorized\"}");
        return false;
    }

    private void handleStatistics(HttpExchange exchange) throws IOException {
        if (authorized(exchange)) {
            statistics.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            send(exchange, 200, "");
        }
    }

    private void handleImages(HttpExchange exchange) throws IOException {
        try {
            if (!authorized(exchange)) {
                return;
            }
            String rest = exchange.getRequestURI().getPath().substring(IMAGES_PATH.length());
            if ("POST".equals(exchange.getRequestMethod()) && rest.isEmpty()) {
                upload(exchange);
                return;
            }
            int slash = rest.indexOf('/');
            byte[] image = slash > 0 ? images.get(rest.substring(0, slash)) : null;
            if (image == null) {
                send(exchange, 404, "{\"payload\":\"NoImage\"}");
                return;
            }
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            switch (rest.substring(slash)) {
                case "/enhancement/border/info":
                    borderInfo(exchange, image);
                    break;
                case "/enhancement/border/content":
                    borderContent(exchange, image, query.get("border"));
                    break;
                case "/pagedewarp":
                    sendPng(exchange, dewarp(decode(image)));
                    break;
                case "/ctpn":
                    ctpn(exchange, image);
                    break;
                case "/ocr":
                    ocr(exchange, image, query.get("language"));
                    break;
                default:
                    send(exchange, 404, "{\"payload\":\"NoSuchMethod\"}");
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "{\"payload\":\"BadRequest\"}");
        }
    }

    /** Multipart form with the image in the part named imageFile. */
    private void upload(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        byte[] image = at < 0 ? null
                : formPart(exchange.getRequestBody().readAllBytes(), contentType.substring(at + 9), "imageFile");
        if (image == null) {
            send(exchange, 400, "{\"payload\":\"NoImageFile\"}");
            return;
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        images.put(id, image);
        uploads.incrementAndGet();
        send(exchange, 200, "{\"imageId\":\"" + id + "\"}");
    }

    private void borderInfo(HttpExchange exchange, byte[] image) throws IOException {
        BufferedImage picture = decode(image);
        int[] corners = PageFinder.findPage(pixels(picture), picture.getWidth(), picture.getHeight());
        if (corners == null) {
            send(exchange, 500, "{\"payload\":\"NoTarget\"}");
            return;
        }
        JsonArray points = new JsonArray();
        for (int i = 0; i < corners.length; i += 2) {
            JsonObject point = new JsonObject();
            point.addProperty("x", corners[i]);
            point.addProperty("y", corners[i + 1]);
            points.add(point);
        }
        JsonObject body = new JsonObject();
        body.add("borderPoints", points);
        send(exchange, 200, body.toString());
    }

    /** The image cut to the border, as PNG. */
    private void borderContent(HttpExchange exchange, byte[] image, String border) throws IOException {
        BufferedImage picture = decode(image);
        JsonArray points = JsonParser.parseString(border).getAsJsonObject().getAsJsonArray("borderPoints");
        int[] corners = new int[points.size() * 2];
        for (int i = 0; i < points.size(); i++) {
            corners[2 * i] = points.get(i).getAsJsonObject().get("x").getAsInt();
            corners[2 * i + 1] = points.get(i).getAsJsonObject().get("y").getAsInt();
        }
        int[] page = PageFinder.rectify(pixels(picture), picture.getWidth(), picture.getHeight(), corners);
        BufferedImage upright = new BufferedImage(page[0], page[1], BufferedImage.TYPE_INT_RGB);
        upright.setRGB(0, 0, page[0], page[1], page, 2, page[0]);
        sendPng(exchange, upright);
    }

    private void sendPng(HttpExchange exchange, BufferedImage picture) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", out);
        send(exchange, 200, out.toByteArray());
    }

    /**
     * Straightens bowed text lines. Each band of columns is matched, by the rows that hold ink, to
     * its neighbour nearer the middle; the offsets that this gives are smoothed across the bands,
     * and each column is shifted back by its own.
     */
    static BufferedImage dewarp(BufferedImage picture) {
        int width = picture.getWidth();
        int height = picture.getHeight();
        int[] argb = pixels(picture);
        int band = Math.max(4, width / 40);
        int bands = (width + band - 1) / band;
        int[][] ink = new int[bands][height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = argb[y * width + x];
                if (((pixel >> 16) & 0xFF) + ((pixel >> 8) & 0xFF) + (pixel & 0xFF) < 3 * 128) {
                    ink[x / band][y]++;
                }
            }
        }
        double[] offset = new double[bands];
        int middle = bands / 2;
        for (int k = middle + 1; k < bands; k++) {
            offset[k] = offset[k - 1] + shift(ink[k], ink[k - 1], band / 2 + 1);
        }
        for (int k = middle - 1; k >= 0; k--) {
            offset[k] = offset[k + 1] + shift(ink[k], ink[k + 1], band / 2 + 1);
        }
        double[] smooth = new double[bands];
        for (int k = 0; k < bands; k++) {
            int from = Math.max(0, k - 2), to = Math.min(bands - 1, k + 2);
            for (int j = from; j <= to; j++) {
                smooth[k] += offset[j] / (to - from + 1);
            }
        }
        int[] out = new int[width * height];
        for (int x = 0; x < width; x++) {
            // between the centres of the two nearest bands
            double at = Math.max(0, Math.min(bands - 1, (x - band / 2.0) / band));
            int k = (int) at;
            int next = Math.min(bands - 1, k + 1);
            int dy = (int) Math.round(smooth[k] + (smooth[next] - smooth[k]) * (at - k));
            for (int y = 0; y < height; y++) {
                out[y * width + x] = argb[Math.max(0, Math.min(height - 1, y + dy)) * width + x];
            }
        }
        BufferedImage straight = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        straight.setRGB(0, 0, width, height, out, 0, width);
        return straight;
    }

    /** The shift of rows, within max, that lays the ink of one band best over that of another. */
    private static int shift(int[] ink, int[] reference, int max) {
        int best = 0;
        long bestMatch = 0;
        for (int i = 0; i <= 2 * max; i++) {
            int s = (i + 1) / 2 * (i % 2 == 0 ? -1 : 1);
            long match = 0;
            for (int y = Math.max(0, -s); y < reference.length && y + s < ink.length; y++) {
                match += (long) ink[y + s] * reference[y];
            }
            if (match > bestMatch) {
                bestMatch = match;
                best = s;
            }
        }
        return best;
    }

    private void ctpn(HttpExchange exchange, byte[] image) throws IOException {
        BufferedImage picture = decode(image);
        JsonArray boxes = new JsonArray();
        for (int[] line : TextLineFinder.findLines(pixels(picture), picture.getWidth(), picture.getHeight())) {
            boxes.add(ints(line));
        }
        send(exchange, 200, boxes.toString());
    }

    /** Lines as tesseract reads them, each with its text and bounding box. */
    private void ocr(HttpExchange exchange, byte[] image, String language) throws IOException {
        File file = File.createTempFile("ocr", ".img");
        try {
            Files.write(file.toPath(), image);
            Process process = new ProcessBuilder("tesseract", file.getAbsolutePath(), "stdout",
                    "-l", "en".equals(language) ? "eng" : "chi_sim", "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String tsv = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            process.waitFor();
            send(exchange, 200, linesFromTsv(tsv).toString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            send(exchange, 500, "{\"payload\":\"Interrupted\"}");
        } finally {
            file.delete();
        }
    }

    /** Groups tesseract's words (level 5 rows of its TSV) into their lines. */
    private static JsonArray linesFromTsv(String tsv) {
        Map<String, String> texts = new LinkedHashMap<>();
        Map<String, int[]> boxes = new HashMap<>();
        for (String row : tsv.split("\n")) {
            String[] cells = row.split("\t");
            if (cells.length < 12 || !"5".equals(cells[0]) || cells[11].trim().isEmpty()) {
                continue;
            }
            String key = cells[2] + "." + cells[3] + "." + cells[4];
            int left = Integer.parseInt(cells[6]), top = Integer.parseInt(cells[7]);
            int right = left + Integer.parseInt(cells[8]), bottom = top + Integer.parseInt(cells[9]);
            texts.merge(key, cells[11].trim(), (a, b) -> a + " " + b);
            int[] box = boxes.get(key);
            boxes.put(key, box == null ? new int[]{left, top, right, bottom} : new int[]{Math.min(box[0], left),
                    Math.min(box[1], top), Math.max(box[2], right), Math.max(box[3], bottom)});
        }
        JsonArray lines = new JsonArray();
        for (Map.Entry<String, String> entry : texts.entrySet()) {
            int[] b = boxes.get(entry.getKey());
            JsonObject line = new JsonObject();
            line.addProperty("text", entry.getValue());
            line.addProperty("id", entry.getKey());
            line.add("boundingBox", ints(new int[]{b[0], b[1], b[2], b[1], b[2], b[3], b[0], b[3]}));
            lines.add(line);
        }
        return lines;
    }

    private static JsonArray ints(int[] values) {
        JsonArray array = new JsonArray();
        for (int value : values) {
            array.add(value);
        }
        return array;
    }

    private static BufferedImage decode(byte[] image) throws IOException {
        BufferedImage picture = ImageIO.read(new ByteArrayInputStream(image));
        if (picture == null) {
            throw new IllegalArgumentException("not an image");
        }
        return picture;
    }

    private static int[] pixels(BufferedImage picture) {
        return picture.getRGB(0, 0, picture.getWidth(), picture.getHeight(), null, 0, picture.getWidth());
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> values = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    /** The content of the form part with the given name, or null. */
    private static byte[] formPart(byte[] body, String boundary, String name) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, delimiter, headersStart);
            if (headersEnd < 0 || next < 0) {
                return null;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            if (headers.contains("name=\"" + name + "\"")) {
                int contentStart = headersEnd + 4;
                int contentEnd = next - 2;
                byte[] content = new byte[contentEnd - contentStart];
                System.arraycopy(body, contentStart, content, 0, content.length);
                return content;
            }
            start = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        send(exchange, code, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
