/*
 * Stand-in for the billing server, which is not rebuilt here: a plain HTTP server on the JDK's
 * com.sun.net.httpserver, listening on the loopback address and port that env.properties names,
 * started and stopped by tests. It holds its merchants (id and key), a price per service id, the
 * operators it serves, its short code and the transactions it has opened, and answers the SDK's
 * calls with XML signed the way HttpHandler checks it. It never settles a payment by itself: only
 * a test's settle or decline call moves a transaction to its final state.
 */
package stubs;

import app.config.EnvConfig;
import app.request2.MessageDispatcher;

import com.garsafen.mobile.api.ClientState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class BillingServer {

    public static final String SHORT_CODE = "77677";

    /** Stands for the transaction id in the targets and contents of client actions. */
    public static final String TRX_ID = "{trx-id}";

    private static final class Transaction {
        String id;
        String merchantId;
        String description;
        String price;
        String pin;
        volatile ClientState state = ClientState.NOTSTARTED;
    }

    private final HttpServer server;
    private final Map<String, String> merchants = new HashMap<>();
    private final Map<String, String> prices = new HashMap<>();
    private final Set<String> operators = new HashSet<>();
    private final Map<String, Transaction> transactions = new ConcurrentHashMap<>();
    private final List<String> moTexts = new CopyOnWriteArrayList<>();
    private final Map<String, String> behaviors = new LinkedHashMap<>();
    private final Random random = new Random();
    private List<String[]> actions;
    private int opened;
    private final AtomicInteger brokenConfirms = new AtomicInteger();

    /** Starts listening where env.properties points the SDK. */
    public BillingServer() throws IOException {
        URI base = URI.create(EnvConfig.getInstance().getPrepareUrl());
        server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
        server.createContext("/billing/request", this::prepare);
        server.createContext("/mo/test", this::mo);
        server.createContext(URI.create(EnvConfig.getInstance().getProgressUrl()).getPath(), this::progress);
        server.createContext(URI.create(EnvConfig.getInstance().getNetworkUrl()).getPath(), this::network);
        server.createContext("/confirm", this::confirm);
        server.createContext("/pin", this::pin);
        server.start();
        behaviors.put("trx-timeout", "120000");
        behaviors.put("skip-final-page", "false");
        setActions(new String[] {"SEND_MO", SHORT_CODE, "PAY " + TRX_ID, null},
                new String[] {"WAIT_FOR_MT", SHORT_CODE, null, null},
                new String[] {"START_PROGRESS_CHECK", null, null, null});
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void addMerchant(String merchantId, String key) {
        merchants.put(merchantId, key);
    }

    public void addService(String serviceId, String price) {
        prices.put(serviceId, price);
    }

    /** Serves the operator with this mcc and mnc. */
    public void serveOperator(String mccMnc) {
        operators.add(mccMnc);
    }

    public void setBehavior(String name, String value) {
        behaviors.put(name, value);
    }

    /** The client actions of the opt-in flow, each {type, target, content, sub-type}, in order. */
    public void setActions(String[]... clientActions) {
        actions = Arrays.asList(clientActions);
    }

    /** The next answers of the HTTP step break off inside their body. */
    public void breakConfirms(int count) {
        brokenConfirms.set(count);
    }

    public void settle(String trxId) {
        transactions.get(trxId).state = ClientState.SUCCESS;
    }

    public void decline(String trxId) {
        transactions.get(trxId).state = ClientState.FAILED;
    }

    /** Null for a transaction this server never opened. */
    public ClientState getState(String trxId) {
        Transaction trx = transactions.get(trxId);
        return trx == null ? null : trx.state;
    }

    public String getPin(String trxId) {
        return transactions.get(trxId).pin;
    }

    /** The texts of the MO messages received, in order. */
    public List<String> getMoTexts() {
        return moTexts;
    }

    private void prepare(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String key = merchants.get(query.get("merchant-id"));
        String price = prices.get(query.get("service-id"));
        if (!signed(query, key) || price == null) {
            reply(exchange, key, "billing-request-response", refusal(28, "invalid request",
                    "Payment Error", "The payment request could not be verified."));
            return;
        }
        Transaction trx = new Transaction();
        synchronized (this) {
            trx.id = "trx-" + (100001 + opened++);
        }
        trx.merchantId = query.get("merchant-id");
        trx.description = query.get("desc");
        trx.price = price;
        trx.pin = String.valueOf(1000 + random.nextInt(9000));
        transactions.put(trx.id, trx);

        List<String> lines = new ArrayList<>();
        lines.add(element("result-code", "0"));
        lines.add(element("result-msg", "OK"));
        lines.add(element("trx-id", trx.id));
        lines.add("<price currency=\"" + escape(query.get("currency")) + "\" symbol=\"$\">" + price + "</price>");
        lines.add("<verify-info time-between-retry=\"1\" error-count=\"3\"/>");
        behaviors.forEach((name, value) ->
                lines.add("<behavior name=\"" + escape(name) + "\">" + escape(value) + "</behavior>"));
        lines.add("<api-url type=\"client-progress\">" + EnvConfig.getInstance().getProgressUrl() + "</api-url>");
        lines.add(message("PURCHASE_MESSAGE", "Buy " + trx.description + " for $" + price + "?"));
        lines.add(message("SENDING_ORDER", "Sending order..."));
        lines.add(message("BUY_BUTTON_LC", "Buy"));
        lines.add(message("CANCEL", "Cancel"));
        int seq = 1;
        for (String[] action : actions) {
            StringBuilder line = new StringBuilder("<client-action seq=\"" + seq++ + "\"");
            String[] names = {"type", "target", "content", "sub-type"};
            for (int i = 0; i < names.length; i++) {
                if (action[i] != null) {
                    line.append(' ').append(names[i]).append("=\"")
                            .append(escape(action[i].replace(TRX_ID, trx.id))).append('"');
                }
            }
            lines.add(line.append("/>").toString());
        }
        reply(exchange, key, "billing-request-response", lines);
    }

    private void mo(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String text = query.get("msg");
        moTexts.add(text);
        if (SHORT_CODE.equals(query.get("da"))) {
            for (Transaction trx : transactions.values()) {
                if (text.contains(trx.id) && trx.state == ClientState.NOTSTARTED) {
                    trx.state = ClientState.INPROGRESS;
                }
            }
        }
        reply(exchange, null, "mo-response", List.of(element("result-code", "0")));
    }

    private void progress(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String key = merchants.get(query.get("merchant-id"));
        Transaction trx = known(exchange, query, key, "progress-response");
        if (trx == null) {
            return;
        }
        List<String> lines = new ArrayList<>();
        switch (trx.state) {
            case SUCCESS:
                lines.add(element("result-code", "0"));
                lines.add(element("result-msg", "Success"));
                lines.addAll(dialog("Thank You", "You bought " + trx.description + " for $" + trx.price + "."));
                break;
            case FAILED:
                lines.add(element("result-code", "202"));
                lines.add(element("result-msg", "Payment declined"));
                lines.addAll(dialog("Payment Declined", "Your operator declined the payment."));
                break;
            default:
                lines.add(element("result-code", "0"));
                lines.add(element("result-msg", "Waiting for payment"));
                lines.add(element("poll-interval", "100"));
                lines.add(message("INPROGRESS", trx.state == ClientState.NOTSTARTED
                        ? "Waiting for your confirmation..." : "Processing your payment..."));
        }
        lines.add(element("client-state", trx.state.name()));
        reply(exchange, key, "progress-response", lines);
    }

    private void network(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String key = merchants.get(query.get("merchant-id"));
        if (!signed(query, key)) {
            reply(exchange, key, "network-response", List.of(element("result-code", "28"),
                    element("result-msg", "invalid signature")));
            return;
        }
        boolean served = operators.contains(query.get("mcc") + query.get("mnc"));
        reply(exchange, key, "network-response", List.of(element("result-code", "0"),
                element("status", served ? "AVAILABLE" : "UNAVAILABLE")));
    }

    /** The HTTP step of an opt-in flow: confirms an open transaction of the merchant. */
    private void confirm(HttpExchange exchange) throws IOException {
        if (brokenConfirms.getAndDecrement() > 0) {
            exchange.sendResponseHeaders(200, 64);
            exchange.getResponseBody().write("<confirm-response>".getBytes(StandardCharsets.UTF_8));
            exchange.getResponseBody().flush();
            exchange.close();
            return;
        }
        Map<String, String> query = query(exchange);
        String key = merchants.get(query.get("merchant-id"));
        if (known(exchange, query, key, "confirm-response") != null) {
            reply(exchange, key, "confirm-response", List.of(element("result-code", "0"),
                    element("result-msg", "Confirmed")));
        }
    }

    /** Accepts only a text that carries the transaction's PIN, which confirms the opt-in. */
    private void pin(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String key = merchants.get(query.get("merchant-id"));
        Transaction trx = known(exchange, query, key, "pin-response");
        if (trx == null) {
            return;
        }
        String text = query.get("text");
        if (text == null || !text.contains(trx.pin)) {
            reply(exchange, key, "pin-response", refusal(41, "wrong PIN", "Wrong PIN",
                    "The PIN you sent does not match."));
            return;
        }
        if (trx.state == ClientState.NOTSTARTED) {
            trx.state = ClientState.INPROGRESS;
        }
        reply(exchange, key, "pin-response", List.of(element("result-code", "0"), element("result-msg", "PIN accepted")));
    }

    /** The merchant's open transaction the signed query names, or null after answering the refusal. */
    private Transaction known(HttpExchange exchange, Map<String, String> query, String key, String root)
            throws IOException {
        if (!signed(query, key)) {
            reply(exchange, key, root, refusal(28, "invalid signature", "Payment Error",
                    "The request could not be verified."));
            return null;
        }
        Transaction trx = transactions.get(query.get("trx-id"));
        if (trx == null || !trx.merchantId.equals(query.get("merchant-id"))) {
            reply(exchange, key, root, refusal(40, "unknown transaction", "Payment Error",
                    "The transaction is not known."));
            return null;
        }
        return trx;
    }

    private static List<String> refusal(int code, String reason, String header, String body) {
        List<String> lines = new ArrayList<>();
        lines.add(element("result-code", String.valueOf(code)));
        lines.add(element("result-msg", reason));
        lines.addAll(dialog(header, body));
        return lines;
    }

    private static List<String> dialog(String header, String body) {
        return List.of(message("DIALOG_HEADER", header), message("DIALOG_BODY", body),
                message("DIALOG_BUTTON1", "OK"));
    }

    private static String element(String name, String text) {
        return "<" + name + ">" + escape(text) + "</" + name + ">";
    }

    private static String message(String key, String text) {
        return "<client-message key=\"" + key + "\">" + escape(text) + "</client-message>";
    }

    private static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    /** Checks sig the way MessageDispatcher.signRequestUrl makes it, with the merchant's key. */
    private static boolean signed(Map<String, String> query, String key) {
        if (key == null || query.get("sig") == null) {
            return false;
        }
        StringBuilder text = new StringBuilder();
        new TreeMap<>(query).forEach((name, value) -> {
            if (!name.equals("sig") && !value.trim().isEmpty()) {
                text.append(name).append(value);
            }
        });
        return MessageDispatcher.md5Hex(text.append(key).toString().getBytes()).equals(query.get("sig"));
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    /** Answers the XML, each line ending in a newline, signed with the merchant's key. */
    private static void reply(HttpExchange exchange, String key, String root, List<String> lines) throws IOException {
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + root + ">\n");
        for (String line : lines) {
            body.append(line).append('\n');
        }
        body.append("</").append(root).append(">\n");
        String signature = MessageDispatcher.md5Hex((body + (key == null ? "" : key)).getBytes());
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("X-PAYMO-RESPONSE-SIGNATURE", signature);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
