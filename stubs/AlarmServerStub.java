/*
 * STAND-IN for the alarm server and the panels it commands, which cannot be had here.
 * Serves the one page that Server posts its forms to, keeps its accounts, sessions, devices and
 * panels in memory, and computes every answer from them. Codes and e-mails are printed on the
 * console instead of being sent.
 *
 * Start: java stubs/AlarmServerStub.java <port> <data file>, e.g. 8643 stubs/accounts.txt
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public class AlarmServerStub {

    static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS").withZone(ZoneOffset.UTC);

    static class Account {
        String name, password, email;
        Set<String> devices = new HashSet<>();
        Map<String, Panel> panels = new LinkedHashMap<>();
    }

    static class Panel {
        String uuid, description, status = "0", lastCommand = "0", responseStatus = "100", response = "";
        Instant statusTime = Instant.now(), responseTime = Instant.now();
        List<String[]> log = new ArrayList<>(); // time, command, user
    }

    static class Session {
        Account account;
        String code;
    }

    static final Map<String, Account> accounts = new HashMap<>();
    static final Map<String, Session> sessions = new HashMap<>();
    static final Random random = new Random();

    public static void main(String[] args) throws IOException {
        // user|name|password|email  and  panel|user name|uuid|description|status (0, 1 or 2)
        for (String line : Files.readAllLines(Paths.get(args[1]))) {
            String[] f = line.split("\\|");
            if (f[0].equals("user")) {
                Account a = new Account();
                a.name = f[1];
                a.password = f[2];
                a.email = f[3];
                accounts.put(a.name, a);
            } else if (f[0].equals("panel")) {
                Panel p = new Panel();
                p.uuid = f[2];
                p.description = f[3];
                p.status = f[4];
                accounts.get(f[1]).panels.put(p.uuid, p);
            }
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        http.createContext("/", AlarmServerStub::handle);
        http.start();
        System.out.println("Alarm server stand-in on http://127.0.0.1:" + args[0] + "/dl.asp");
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String xml;
        try {
            xml = answer(form);
        } catch (Failure f) {
            xml = "<xml>" + row("error", f.getMessage()) + "</xml>";
        }
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static class Failure extends Exception {
        Failure(String message) {
            super(message);
        }
    }

    static String answer(Map<String, String> form) throws Failure {
        String q = String.valueOf(form.get("q"));
        if (q.equals("1")) {
            Account a = accounts.get(form.get("userId"));
            if (a == null || !a.password.equals(form.get("password"))) {
                throw new Failure("Invalid user name or password.");
            }
            Session s = new Session();
            s.account = a;
            String sid = UUID.randomUUID().toString();
            sessions.put(sid, s);
            return ok("sessionid", sid, "did", a.devices.contains(form.get("did")) ? "1" : "0");
        } else if (q.equals("21")) {
            for (Account a : accounts.values()) {
                if (a.email.equalsIgnoreCase(String.valueOf(form.get("email")))) {
                    System.out.println("E-mail to " + a.email + ": your password is " + a.password);
                    return ok();
                }
            }
            throw new Failure("No account has that e-mail address.");
        }
        Session s = sessions.get(form.get("sid"));
        if (s == null) {
            throw new Failure("Your session has expired. Please log in again.");
        }
        Account a = s.account;
        if (q.equals("2")) {
            sessions.remove(form.get("sid"));
            return ok();
        } else if (q.equals("10")) {
            s.code = String.format("%06d", random.nextInt(1000000));
            System.out.println("Validation code for " + a.name + ": " + s.code);
            return ok();
        } else if (q.equals("3")) {
            if (s.code == null || !s.code.equals(form.get("authcode"))) {
                throw new Failure("The validation code is not correct.");
            }
            s.code = null;
            String did = UUID.randomUUID().toString();
            a.devices.add(did);
            return ok("deviceid", did);
        } else if (q.equals("4")) {
            a.devices.remove(form.get("did"));
            return ok();
        }
        if (!a.devices.contains(form.get("did"))) {
            throw new Failure("This device is not validated.");
        }
        if (q.equals("5")) {
            StringBuilder rows = new StringBuilder("<xml>");
            for (Panel p : a.panels.values()) {
                rows.append(panelRow(p, false));
            }
            return rows.append("</xml>").toString();
        } else if (q.equals("22")) {
            if (!a.password.equals(form.get("oldpassword"))) {
                throw new Failure("The current password is not correct.");
            }
            a.password = form.get("newpassword");
            return ok();
        }
        Panel p = a.panels.get(form.get("rguid"));
        if (p == null) {
            throw new Failure("Unknown alarm panel.");
        }
        if (q.equals("6")) {
            return "<xml>" + panelRow(p, true) + "</xml>";
        } else if (q.equals("7") || q.equals("8") || q.equals("9")) {
            // 7 arm, 8 disarm, 9 status: the panel carries the command out at once
            String command = q.equals("7") ? "2" : q.equals("8") ? "1" : "0";
            if (!command.equals("0")) {
                p.status = command;
            }
            p.lastCommand = command;
            p.statusTime = p.responseTime = Instant.now();
            p.responseStatus = "100";
            p.response = p.status.equals("2") ? "Armed" : p.status.equals("1") ? "Disarmed" : "Unknown";
            p.log.add(0, new String[] {TIME.format(p.responseTime), command, a.name});
            return ok();
        } else if (q.equals("11")) {
            StringBuilder rows = new StringBuilder("<xml>");
            for (String[] e : p.log) {
                rows.append(row("LogTime", e[0], "CommandSource", "2", "Command", e[1],
                        "CommandResponse", "0", "User", e[2]));
            }
            return rows.append("</xml>").toString();
        }
        throw new Failure("Unknown request " + q + ".");
    }

    static String panelRow(Panel p, boolean withError) {
        String row = row("rowguid", p.uuid, "Description", p.description, "LastStatus", p.status,
                "LastStatusTimeXML", TIME.format(p.statusTime), "LastCommand", p.lastCommand,
                "ResponseStatus", p.responseStatus, "ResponseTimeXML", TIME.format(p.responseTime),
                "Response", p.response, "QueueStatus", "1");
        return withError ? row.replace("<row ", "<row error=\"0\" ") : row;
    }

    static String ok(String... attributes) {
        String[] all = new String[attributes.length + 2];
        all[0] = "error";
        all[1] = "0";
        System.arraycopy(attributes, 0, all, 2, attributes.length);
        return "<xml>" + row(all) + "</xml>";
    }

    static String row(String... attributes) {
        StringBuilder row = new StringBuilder("<row");
        for (int i = 0; i < attributes.length; i += 2) {
            row.append(' ').append(attributes[i]).append("=\"").append(attributes[i + 1]
                    .replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")).append('"');
        }
        return row.append("/>").toString();
    }
}
