package com.dorsadex.odf.ocr.stub;

import com.dorsadex.odf.ocr.client.OcrApiVersion;
import com.dorsadex.odf.ocr.domain.OcrStatus;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jakarta.mail.BodyPart;
import jakarta.mail.internet.ContentDisposition;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;
import jakarta.xml.bind.annotation.XmlEnumValue;

import java.io.IOException;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

/**
 * Stand-in for the OCR SDK runtime service, the maker's OCR server, which can't be had here.
 * It recognises no text: it keeps tasks, their pages and pattern, and on processing makes one XML result a page
 * from what it was sent (page number, image size, pattern size, parameters). Answers under /api/v1 and /api/v2.
 */
public class OcrServiceStub {

    private static final String XML = "application/xml";
    private static final String BINARY = "application/octet-stream";

    private final HttpServer server;
    private final Map<String, Task> tasks = new HashMap<>();
    private long lastTaskId;
    private String basicAuthorization;
    private MACVerifier jwtVerifier;

    public OcrServiceStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        for (OcrApiVersion version : OcrApiVersion.values()) {
            server.createContext("/" + version.getPath() + "/", exchange -> handle(exchange, version));
        }
    }

    public static void main(String[] args) throws Exception {
        int port = 8090;
        String basic = null;
        String jwtSecret = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--basic" -> basic = args[++i];
                case "--jwt" -> jwtSecret = args[++i];
                default -> throw new IllegalArgumentException("Usage: [--port N] [--basic user:password] [--jwt secret]");
            }
        }
        OcrServiceStub stub = new OcrServiceStub(port);
        if (basic != null) {
            stub.requireBasicAuth(basic.substring(0, basic.indexOf(':')), basic.substring(basic.indexOf(':') + 1));
        }
        if (jwtSecret != null) {
            stub.requireJwtAuth(jwtSecret);
        }
        stub.start();
        System.out.println("OCR service stand-in listening on " + stub.getUrl());
    }

    public void requireBasicAuth(String username, String password) {
        String credentials = username + ":" + password;
        basicAuthorization = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }

    public void requireJwtAuth(String secret) throws JOSEException {
        jwtVerifier = new MACVerifier(secret);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    private synchronized void handle(HttpExchange exchange, OcrApiVersion version) throws IOException {
        try {
            checkAuthorization(exchange.getRequestHeaders().getFirst("Authorization"));
            String path = exchange.getRequestURI().getPath().substring(version.getPath().length() + 2);
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            Map<String, byte[]> parts = exchange.getRequestMethod().equals("POST") ? parseParts(exchange) : Map.of();
            switch (exchange.getRequestMethod() + " " + path) {
                case "GET health-check" -> send(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
                case "POST cloud/submitImage" -> {
                    byte[] image = required(parts, "file");
                    Task task = query.containsKey("taskId") ? task(query.get("taskId")) : newTask();
                    task.pages.add(image);
                    sendTask(exchange, task);
                }
                case "POST cloud/submitPattern" -> {
                    Task task = task(required(query, "taskId"));
                    task.pattern = required(parts, "pattern");
                    sendTask(exchange, task);
                }
                case "POST cloud/processImage" -> {
                    Task task = newTask();
                    task.pages.add(required(parts, "file"));
                    task.pattern = parts.remove("pattern");
                    parts.remove("file");
                    process(task, parts);
                    sendTask(exchange, task);
                }
                case "POST cloud/processDocument" -> {
                    Task task = task(new String(required(parts, "taskId"), StandardCharsets.UTF_8));
                    parts.remove("taskId");
                    process(task, parts);
                    sendTask(exchange, task);
                }
                case "GET cloud/getTaskStatus" -> sendTask(exchange, task(required(query, "taskId")));
                case "GET cloud/download" -> send(exchange, 200, BINARY,
                        item(task(required(query, "taskId")).results, required(query, "result"), "result"));
                case "GET cloud/download/preprocessed" -> send(exchange, 200, BINARY,
                        item(task(required(query, "taskId")).pages, required(query, "page"), "page"));
                default -> throw new StubException(404, "No such endpoint: " + exchange.getRequestMethod() + " " + path);
            }
        } catch (StubException e) {
            send(exchange, e.status, "text/plain; charset=UTF-8", e.getMessage().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void checkAuthorization(String authorization) {
        if (basicAuthorization != null && !basicAuthorization.equals(authorization)) {
            throw new StubException(401, "Wrong or missing basic credentials");
        }
        if (jwtVerifier != null && !isVerifiedJwt(authorization)) {
            throw new StubException(401, "Wrong or missing JWT");
        }
    }

    private boolean isVerifiedJwt(String authorization) {
        try {
            return authorization != null && authorization.startsWith("Bearer ")
                    && SignedJWT.parse(authorization.substring("Bearer ".length())).verify(jwtVerifier);
        } catch (ParseException | JOSEException e) {
            return false;
        }
    }

    private Task newTask() {
        Task task = new Task(String.valueOf(++lastTaskId));
        tasks.put(task.id, task);
        return task;
    }

    private Task task(String taskId) {
        Task task = tasks.get(taskId);
        if (task == null) {
            throw new StubException(404, "Unknown task: " + taskId);
        }
        return task;
    }

    private static byte[] item(List<byte[]> items, String number, String what) {
        int index = Integer.parseInt(number) - 1;
        if (index < 0 || index >= items.size()) {
            throw new StubException(404, "Unknown " + what + ": " + number);
        }
        return items.get(index);
    }

    private static <T> T required(Map<String, T> values, String name) {
        T value = values.get(name);
        if (value == null) {
            throw new StubException(400, "Missing " + name);
        }
        return value;
    }

    // one result a page, built from what came in for it
    private static void process(Task task, Map<String, byte[]> params) throws Exception {
        task.results.clear();
        for (int page = 1; page <= task.pages.size(); page++) {
            StringWriter out = new StringWriter();
            XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
            xml.writeStartDocument("UTF-8", "1.0");
            xml.writeStartElement("result");
            xml.writeAttribute("page", String.valueOf(page));
            xml.writeAttribute("imageSize", String.valueOf(task.pages.get(page - 1).length));
            if (task.pattern != null) {
                xml.writeAttribute("patternSize", String.valueOf(task.pattern.length));
            }
            for (Map.Entry<String, byte[]> param : params.entrySet()) {
                xml.writeStartElement("param");
                xml.writeAttribute("name", param.getKey());
                xml.writeCharacters(new String(param.getValue(), StandardCharsets.UTF_8));
                xml.writeEndElement();
            }
            xml.writeEndDocument();
            task.results.add(out.toString().getBytes(StandardCharsets.UTF_8));
        }
        task.status = OcrStatus.COMPLETED;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] nameAndValue = pair.split("=", 2);
                query.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
                        nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static Map<String, byte[]> parseParts(HttpExchange exchange) throws Exception {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        MimeMultipart multipart = new MimeMultipart(new ByteArrayDataSource(exchange.getRequestBody(), contentType));
        Map<String, byte[]> parts = new LinkedHashMap<>();
        for (int i = 0; i < multipart.getCount(); i++) {
            BodyPart part = multipart.getBodyPart(i);
            String name = new ContentDisposition(part.getHeader("Content-Disposition")[0]).getParameter("name");
            parts.put(name, part.getInputStream().readAllBytes());
        }
        return parts;
    }

    private static void sendTask(HttpExchange exchange, Task task) throws Exception {
        String status = OcrStatus.class.getField(task.status.name()).getAnnotation(XmlEnumValue.class).value();
        String body = String.format("<response><task id=\"%s\" status=\"%s\"/></response>", task.id, status);
        send(exchange, 200, XML, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static final class Task {
        private final String id;
        private final List<byte[]> pages = new ArrayList<>();
        private final List<byte[]> results = new ArrayList<>();
        private byte[] pattern;
        private OcrStatus status = OcrStatus.SUBMITTED;

        private Task(String id) {
            this.id = id;
        }
    }

    private static final class StubException extends RuntimeException {
        private final int status;

        private StubException(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
