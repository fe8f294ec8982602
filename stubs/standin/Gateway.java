/*
 * Stand-in for the account's HTTP gateway and the public-IP service that the app calls
 * (checklogin.asp, sendsms.asp, sms_report.asp, /ip), written from the app's calls so that runs
 * and tests stay on this machine. It listens on 127.0.0.1 at a free port; point the app's server
 * setting (UserPrefs.setServer) at address(). Every answer is computed from its accounts and
 * what it was sent.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Gateway {

    private static class Account {
        String password;
        int credit;
        // One row a number, in the report's column order: id, status, date, recipient, cost,
        // isHtml, type, message (URL-encoded), reference.
        List<String[]> sent = new ArrayList<>();
        List<String> requests = new ArrayList<>();
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final HttpServer server;
    private int lastId;

    public Gateway() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/checklogin.asp", e -> answer(e, checkLogin(query(e))));
        server.createContext("/ip", e -> answer(e, e.getRemoteAddress().getAddress().getHostAddress() + "\n"));
        server.createContext("/sendsms.asp", e -> answer(e, send(query(e))));
        server.createContext("/sms_report.asp", e -> answer(e, report(query(e))));
        server.start();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addAccount(String user, String password, int credit) {
        Account account = new Account();
        account.password = password;
        account.credit = credit;
        accounts.put(user, account);
    }

    /** The numbers of each accepted sendsms.asp request, comma-separated, in the order received. */
    public synchronized List<String> requests(String user) {
        return new ArrayList<>(accounts.get(user).requests);
    }

    private Account account(String user, String password) {
        Account account = user == null ? null : accounts.get(user);
        return account != null && account.password.equals(password) ? account : null;
    }

    private synchronized String checkLogin(Map<String, String> q) {
        Account account = account(q.get("user"), q.get("pass"));
        return account == null ? "00" : String.valueOf(account.credit);
    }

    private synchronized String send(Map<String, String> q) {
        String user = q.getOrDefault("username", "");
        String sender = q.getOrDefault("sid", "");
        String numbers = q.getOrDefault("mno", "");
        String message = q.getOrDefault("msg", "");
        boolean unicode = "1".equals(q.get("mt"));
        if (user.isEmpty())
            return "0010";
        Account account = account(user, q.get("password"));
        if (account == null)
            return "00";
        if (!sender.matches("[A-Za-z0-9 ]{1,11}") && !sender.matches("(?=.*\\d)[A-Za-z0-9 ]{12}"))
            return "0030";
        if (numbers.isEmpty())
            return "0040";
        String[] nums = numbers.split(",");
        for (String num : nums)
            if (!num.matches("[1-9]\\d{10,14}"))
                return "0041";
        if (message.isEmpty())
            return "0050";
        if (!q.getOrDefault("ipcl", "").matches("[0-9a-fA-F.:]+"))
            return "user ip not provied";

        String text = unicode ? fromHex(message) : message;
        int parts = unicode ? parts(message.length(), 280, 268) : parts(textLength(message), 160, 153);
        if (parts * nums.length > account.credit)
            return "0020";
        account.credit -= parts * nums.length;
        account.requests.add(numbers);
        String reference = String.format("R%06d", lastId + 1);
        String date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
        for (String num : nums)
            account.sent.add(new String[]{String.valueOf(++lastId), "Sent", date, num, String.valueOf(parts), "0",
                    unicode ? "Unicode" : "Text", URLEncoder.encode(text, StandardCharsets.UTF_8), reference});
        return reference;
    }

    private synchronized String report(Map<String, String> q) {
        Account account = account(q.get("username"), q.get("password"));
        List<String[]> sent = account == null ? new ArrayList<>() : account.sent;
        int start = Integer.parseInt(q.getOrDefault("iDisplayStart", "0"));
        int length = Integer.parseInt(q.getOrDefault("iDisplayLength", "10"));
        StringBuilder rows = new StringBuilder();
        // newest first
        for (int i = sent.size() - 1 - start; i >= 0 && i > sent.size() - 1 - start - length; i--) {
            rows.append(rows.length() == 0 ? "[" : ",[");
            String[] row = sent.get(i);
            for (int j = 0; j < row.length; j++)
                rows.append(j == 0 ? "" : ",").append('"').append(row[j].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            rows.append(']');
        }
        return "{\"iTotalRecords\":" + sent.size() + ",\"aaData\":[" + rows + "]}";
    }

    // Characters of the GSM extension table take two places.
    private static int textLength(String message) {
        int length = message.length();
        for (char c : message.toCharArray())
            if ("\n[]{}|^~\\".indexOf(c) >= 0)
                length++;
        return length;
    }

    private static int parts(int length, int single, int each) {
        return length <= single ? 1 : (length + each - 1) / each;
    }

    private static String fromHex(String hex) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i + 4 <= hex.length(); i += 4)
            text.append((char) Integer.parseInt(hex.substring(i, i + 4), 16));
        return text.toString();
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null)
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return params;
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
