/*
 * The constructor loads the seed file into in-memory maps and starts the server, so a caller can
 * pass port 0 and read the chosen port from port(). Every request goes through handle, which
 * shares the instance lock with agent, banks and document, so the maps are only touched under that
 * lock. KYC paths skip the developer-key check, and every other path needs a key listed in the
 * seed, sent in a developer_key or developer-key header. Validation failures come back as JSON
 * with status fail or error true, mostly with HTTP 200; only bank validation errors, malformed
 * input and unknown paths change the status code.
 */
package stubserver;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * REPLACEMENT for the payment back end, which can't be had, with STAND-INS for the government and
 * OCR services behind the KYC checks (PAN, licence, voter id). A small HTTP server on 127.0.0.1
 * that keeps agents, their banks and used transaction ids in memory, seeded from a data file
 * (stubs/seed.json), and answers every endpoint the library calls from what each request sends.
 * Start: java stubserver.BackendServer PORT [SEED_FILE] (see the README).
 */
public class BackendServer {

    private static final String SDK = "/api/v1/aeps/sdk/";
    private static final String KYC = "/api/v1/kyc/";
    private static final Pattern PART_NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    /** The keys of an agent record that the agent reply carries, besides the state details. */
    private static final String[] AGENT_KEYS = {"agent_id", "name", "mobile_no", "email_id", "dob", "address", "area",
            "city", "district", "pin_code", "company_name", "alternate_mobile_no", "shop_address", "shop_area",
            "shop_city", "shop_district", "shop_pin_code", "fingpay_aeps_approval_status", "aeps_approval_remark",
            "pan_no", "pan_image", "driving_license_no", "driving_license_image", "aadhar_card_no", "aadhar_card_img",
            "aadhar_card_img_backside"};
    private static final String[] REQUIRED = {"name", "company_name", "district", "city", "area", "address",
            "shop_district", "shop_city", "shop_area", "shop_address", "partner_agent_id"};

    private final HttpServer server;
    private final JSONObject seed;
    private final Set<String> developerKeys = new HashSet<>();
    /** Agents by partner_agent_id, and each agent's banks by agent_id. */
    private final Map<String, JSONObject> agents = new LinkedHashMap<>();
    private final Map<Integer, JSONArray> agentBanks = new HashMap<>();
    private final Set<String> usedTxnIds = new HashSet<>();
    /** Uploaded photos by "agent_id/field". */
    private final Map<String, byte[]> documents = new HashMap<>();
    private int nextAgentId = 1, nextTxnId = 1;

    public BackendServer(int port, String seedFile) throws IOException, JSONException {
        seed = new JSONObject(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8));
        JSONArray keys = seed.getJSONArray("developer_keys");
        for (int i = 0; i < keys.length(); i++) developerKeys.add(keys.getString(i));
        JSONArray seeded = seed.getJSONArray("agents");
        for (int i = 0; i < seeded.length(); i++) {
            JSONObject agent = seeded.getJSONObject(i);
            agents.put(agent.getString("partner_agent_id"), agent);
            nextAgentId = Math.max(nextAgentId, agent.getInt("agent_id") + 1);
        }
        JSONArray banks = seed.getJSONArray("agent_banks");
        for (int i = 0; i < banks.length(); i++) {
            JSONObject bank = banks.getJSONObject(i);
            banksOf(bank.getInt("agent_id")).put(bank);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        BackendServer backend = new BackendServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/seed.json");
        System.out.println("Back-end replacement listening on http://127.0.0.1:" + backend.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The stored record of an agent, or null. */
    public synchronized JSONObject agent(String partnerAgentId) {
        return agents.get(partnerAgentId);
    }

    public synchronized JSONArray banks(int agentId) {
        return banksOf(agentId);
    }

    public synchronized byte[] document(int agentId, String field) {
        return documents.get(agentId + "/" + field);
    }

    private JSONArray banksOf(int agentId) {
        return agentBanks.computeIfAbsent(agentId, id -> new JSONArray());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            String key = exchange.getRequestHeaders().getFirst("developer_key");
            if (key == null) key = exchange.getRequestHeaders().getFirst("developer-key");
            if (path.startsWith(KYC)) {
                reply = kyc(path.substring(KYC.length()), multipart(exchange, body));
            } else if (!developerKeys.contains(key)) {
                reply = fail("Invalid developer key").put("error", true);
            } else if (path.startsWith(SDK + "agent/")) {
                reply = agentReply(path.substring((SDK + "agent/").length()));
            } else if (path.equals(SDK + "onboardAgent") || path.equals(SDK + "updateAgent")) {
                reply = saveAgent(path.endsWith("onboardAgent"), multipart(exchange, body));
            } else if (path.equals(SDK + "agent_bank") && exchange.getRequestMethod().equals("GET")) {
                reply = listBanks(query(exchange).get("agent_id"));
            } else if (path.equals(SDK + "agent_bank")) {
                reply = addBank(json(body));
                if (reply.has("data") && reply.getString("status").equals("fail")) status = 400;
            } else if (path.equals("/api/v1/sdk/beneficiary/verify")) {
                reply = verifyBeneficiary(multipart(exchange, body));
            } else if (path.equals(SDK + "create_txn_req_id")) {
                reply = createTxn(json(body));
            } else if (path.equals(SDK + "states") || path.equals(SDK + "banks")) {
                reply = new JSONObject().put("status", "success").put("data", seed.getJSONArray(path.substring(SDK.length())));
            } else {
                status = 404;
                reply = fail("Not found").put("error", true);
            }
        } catch (JSONException | RuntimeException e) {
            status = 400;
            reply = new JSONObject();
            try {
                reply.put("error", true).put("status", "fail").put("message", "Bad request: " + e.getMessage());
            } catch (JSONException ignored) {
            }
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static JSONObject fail(String message) throws JSONException {
        return new JSONObject().put("status", "fail").put("message", message);
    }

    private JSONObject agentReply(String partnerAgentId) throws JSONException {
        JSONObject agent = agents.get(partnerAgentId);
        if (agent == null) {
            return new JSONObject().put("error", true).put("message", "Agent not Found");
        }
        JSONObject data = new JSONObject();
        for (String k : AGENT_KEYS) data.put(k, agent.opt(k) == null ? JSONObject.NULL : agent.opt(k));
        data.put("state_details", state(agent.optInt("state_id")));
        data.put("shop_state_details", state(agent.optInt("shop_state_id")));
        return new JSONObject().put("error", false).put("status", "success").put("message", "Success").put("data", data);
    }

    private Object state(int id) throws JSONException {
        JSONArray states = seed.getJSONArray("states");
        for (int i = 0; i < states.length(); i++) {
            if (states.getJSONObject(i).getInt("id") == id) return states.getJSONObject(i);
        }
        return JSONObject.NULL;
    }

    private JSONObject agentByMobile(String mobile) {
        for (JSONObject agent : agents.values()) {
            if (agent.optString("mobile_no").equals(mobile)) return agent;
        }
        return null;
    }

    /** onboardAgent and updateAgent; an update that carries pan_no comes from the KYC page. */
    private JSONObject saveAgent(boolean onboard, Map<String, Object> form) throws JSONException {
        String mobile = text(form, "mobile_no");
        JSONObject holder = agentByMobile(mobile);
        if (!onboard && form.containsKey("pan_no")) {
            return saveKyc(holder, form);
        }
        Map<String, List<String>> errors = new LinkedHashMap<>();
        for (String field : REQUIRED) {
            if (text(form, field).trim().isEmpty()) error(errors, field, "The " + field.replace('_', ' ') + " field is required.");
        }
        if (!mobile.matches("[6-9][0-9]{9}")) error(errors, "mobile_no", "The mobile no must be a valid mobile number.");
        else if (onboard && holder != null) error(errors, "mobile_no", "The mobile no has already been taken.");
        else if (!onboard && holder == null) return new JSONObject().put("error", true).put("message", "Agent not Found");
        if (!text(form, "alternate_mobile_no").isEmpty() && !text(form, "alternate_mobile_no").matches("[6-9][0-9]{9}")) {
            error(errors, "alternate_mobile_no", "The alternate mobile no must be a valid mobile number.");
        }
        if (!text(form, "email_id").matches("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}")) error(errors, "email_id", "The email id must be a valid email address.");
        if (!isDate(text(form, "dob"), "yyyy-MM-dd")) error(errors, "dob", "The dob does not match the format Y-m-d.");
        for (String field : new String[]{"pin_code", "shop_pin_code"}) {
            if (!text(form, field).matches("[0-9]{6}")) error(errors, field, "The " + field.replace('_', ' ') + " must be 6 digits.");
        }
        for (String field : new String[]{"state_id", "shop_state_id"}) {
            if (state(parseInt(text(form, field))) == JSONObject.NULL) error(errors, field, "The selected " + field.replace('_', ' ') + " is invalid.");
        }
        JSONObject other = agents.get(text(form, "partner_agent_id"));
        if (other != null && other != holder) error(errors, "partner_agent_id", "The partner agent id has already been taken.");
        if (!errors.isEmpty()) {
            return new JSONObject().put("error", true).put("message", "All fields are required").put("data", new JSONObject(errors));
        }
        JSONObject agent = holder;
        if (onboard) {
            agent = new JSONObject().put("agent_id", nextAgentId).put("fingpay_aeps_approval_status", "PENDING")
                    .put("merchant_username", "MU" + mobile).put("merchant_pin", String.valueOf(4000 + nextAgentId))
                    .put("super_merchant_id", seed.getString("super_merchant_id"));
            nextAgentId++;
        } else {
            agents.values().remove(agent);
            if ("REJECTED".equals(agent.optString("fingpay_aeps_approval_status"))) agent.put("fingpay_aeps_approval_status", "PENDING");
        }
        for (Map.Entry<String, Object> entry : form.entrySet()) {
            if (entry.getValue() instanceof String) agent.put(entry.getKey(), entry.getValue());
        }
        agent.put("state_id", parseInt(text(form, "state_id"))).put("shop_state_id", parseInt(text(form, "shop_state_id")));
        agents.put(agent.getString("partner_agent_id"), agent);
        return new JSONObject().put("error", false).put("message", onboard ? "Agent onboarded successfully" : "Agent updated successfully")
                .put("data", new JSONObject().put("agent_id", agent.getInt("agent_id")));
    }

    private JSONObject saveKyc(JSONObject agent, Map<String, Object> form) throws JSONException {
        if (agent == null) {
            return new JSONObject().put("error", true).put("message", "Agent not Found");
        }
        boolean voter = form.containsKey("voter_id_no");
        Map<String, List<String>> errors = new LinkedHashMap<>();
        if (!text(form, "pan_no").matches("[A-Z]{5}[0-9]{4}[A-Z]")) error(errors, "pan_no", "The pan no format is invalid.");
        String number = voter ? "voter_id_no" : "driving_license_no";
        if (text(form, number).trim().isEmpty()) error(errors, number, "The " + number.replace('_', ' ') + " field is required.");
        String front = voter ? "voter_img" : "driving_license_image";
        for (String photo : new String[]{"pan_image", front}) {
            if (!(form.get(photo) instanceof byte[])) error(errors, photo, "The " + photo.replace('_', ' ') + " field is required.");
        }
        if (!errors.isEmpty()) {
            return new JSONObject().put("error", true).put("message", "All fields are required").put("data", new JSONObject(errors));
        }
        int id = agent.getInt("agent_id");
        agent.put("pan_no", text(form, "pan_no")).put("address_proof_verified", "true".equals(text(form, "isAddressProofVerified")));
        for (String field : new String[]{"name", "company_name"}) {
            if (form.containsKey(field)) agent.put(field, text(form, field));
        }
        // The voter id and its photos are held under the aadhar_card_* keys, as the agent reply gives them
        String[][] stored = voter
                ? new String[][]{{"voter_id_no", "aadhar_card_no"}, {"voter_img", "aadhar_card_img"}, {"voter_img_backside", "aadhar_card_img_backside"}, {"pan_image", "pan_image"}}
                : new String[][]{{"driving_license_no", "driving_license_no"}, {"driving_license_image", "driving_license_image"}, {"pan_image", "pan_image"}};
        for (String[] pair : stored) {
            Object value = form.get(pair[0]);
            if (value instanceof byte[]) {
                documents.put(id + "/" + pair[1], (byte[]) value);
                agent.put(pair[1], "documents/" + id + "/" + pair[1] + ".jpg");
            } else if (value != null) {
                agent.put(pair[1], value);
            }
        }
        agent.put("fingpay_aeps_approval_status", "PROCESSING");
        return new JSONObject().put("error", false).put("message", "KYC details submitted for review");
    }

    private JSONObject listBanks(String agentId) throws JSONException {
        for (JSONObject agent : agents.values()) {
            if (String.valueOf(agent.getInt("agent_id")).equals(agentId)) {
                return new JSONObject().put("status", "success").put("data", banksOf(agent.getInt("agent_id")));
            }
        }
        return fail("Agent not Found");
    }

    private JSONObject addBank(JSONObject request) throws JSONException {
        JSONObject errors = new JSONObject();
        if (request.optString("account_holder_name").trim().isEmpty()) errors.put("account_holder_name", "The account holder name field is required.");
        if (!request.optString("ifsc_code").matches("[A-Z]{4}0[A-Z0-9]{6}")) errors.put("ifsc_code", "The ifsc code format is invalid.");
        if (!request.optString("account_no").matches("[0-9]{9,18}")) errors.put("account_no", "The account no must be 9 to 18 digits.");
        int agentId = request.optInt("agent_id", -1);
        if (listBanks(String.valueOf(agentId)).getString("status").equals("fail")) errors.put("agent_id", "The selected agent id is invalid.");
        if (errors.length() > 0) {
            return fail("Validation failed").put("data", errors);
        }
        JSONObject bank = null;
        JSONArray banks = seed.getJSONArray("banks");
        for (int i = 0; i < banks.length(); i++) {
            if (banks.getJSONObject(i).getInt("id") == request.optInt("bank_list_id")) bank = banks.getJSONObject(i);
        }
        if (bank == null) {
            return fail("The selected bank is invalid.");
        }
        JSONObject linked = new JSONObject().put("agent_id", agentId).put("account_holder_name", request.getString("account_holder_name"))
                .put("account_no", request.getString("account_no")).put("ifsc_code", request.getString("ifsc_code"))
                .put("bank_list_id", bank.getInt("id")).put("bank_name", bank.getString("bank_name"));
        banksOf(agentId).put(linked);
        return new JSONObject().put("status", "success").put("message", "Bank added successfully").put("data", linked);
    }

    /** Bank-account check stand-in: the name that the bank holds for that account number and IFSC. */
    private JSONObject verifyBeneficiary(Map<String, Object> form) throws JSONException {
        JSONObject account = find("bank_accounts", "account_no", text(form, "beneficiary_account_no").trim());
        if (account == null || !account.getString("ifsc").equals(text(form, "beneficiary_ifsc").trim())) {
            return fail("Beneficiary account not found");
        }
        JSONObject sent = new JSONObject()
                .put("beneficiary_name", (text(form, "beneficiary_first_name") + " " + text(form, "beneficiary_last_name")).trim())
                .put("beneficiary_account_no", account.getString("account_no")).put("bank_name", account.getString("bank_name"))
                .put("beneficiary_ifsc", account.getString("ifsc"));
        return new JSONObject().put("status", "success").put("message", "Account verified")
                .put("data", new JSONObject().put("beneficiary_name", account.getString("name")).put("beneficiary_data", sent));
    }

    private JSONObject createTxn(JSONObject request) throws JSONException {
        JSONObject agent = agents.get(request.optString("partner_agent_id"));
        String type = request.optString("txn_type");
        double amount;
        try {
            amount = Double.parseDouble(request.optString("amount"));
        } catch (NumberFormatException e) {
            amount = 0;
        }
        if (agent == null || !"APPROVED".equals(agent.optString("fingpay_aeps_approval_status"))) {
            return fail("Agent is not approved");
        } else if (request.optString("txn_req_id").trim().isEmpty() || usedTxnIds.contains(request.optString("txn_req_id"))) {
            return fail("The txn req id has already been used");
        } else if (!(type.equals("WITHDRAWAL") && amount > 0) && !type.equals("BALANCE_ENQUIRY")) {
            return fail(type.equals("WITHDRAWAL") ? "Invalid amount" : "Invalid transaction type");
        }
        usedTxnIds.add(request.getString("txn_req_id"));
        JSONObject auth = new JSONObject().put("merchant_username", agent.getString("merchant_username"))
                .put("merchant_pin", agent.getString("merchant_pin")).put("super_merchant_id", agent.getString("super_merchant_id"));
        return new JSONObject().put("status", "success").put("message", "Success")
                .put("data", new JSONObject().put("aeps_txn_id", "AEPS" + (100000 + nextTxnId++)).put("auth", auth));
    }

    /** The KYC stand-ins, answering from the registries of the data file. */
    private JSONObject kyc(String check, Map<String, Object> form) throws JSONException {
        JSONObject reply = new JSONObject().put("error", false);
        if (check.equals("verify/pan")) {
            JSONObject pan = find("pan", "pan_no", text(form, "pan_no").trim().toUpperCase());
            if (pan == null) return reply.put("error", true).put("message", "Invalid PAN");
            return reply.put("data", new JSONObject().put("upstreamName", pan.getString("name"))
                    .put("verified", pan.getString("name").equalsIgnoreCase(text(form, "name").trim())));
        } else if (check.equals("extract/dl")) {
            JSONObject licence = readQr((byte[]) form.get("licence_image"));
            if (licence == null) return reply.put("error", true).put("message", "Unable to read the licence");
            return reply.put("data", licence);
        } else if (check.equals("verify/dl")) {
            JSONObject licence = find("driving_licences", "number", text(form, "number").trim().toUpperCase());
            if (licence == null) return reply.put("error", true).put("message", "Licence not found");
            return reply.put("data", new JSONObject().put("verified", licence.getString("dob").equals(text(form, "dob").trim())
                    && licence.getString("issueDate").equals(text(form, "issueDate").trim())));
        } else if (check.equals("verify/voterid")) {
            JSONObject voter = find("voter_ids", "epic", text(form, "epicNumber").trim().toUpperCase());
            if (voter == null) return reply.put("error", true).put("message", "EPIC number not found");
            String state = text(form, "state").trim();
            return reply.put("data", new JSONObject().put("verification", voter.getString("name").equalsIgnoreCase(text(form, "name").trim())
                    && (state.isEmpty() || voter.getString("state").equalsIgnoreCase(state))));
        }
        return reply.put("error", true).put("message", "Not found");
    }

    /** The licence fields that a QR code on the photo carries (a JSON object), or null. */
    private static JSONObject readQr(byte[] image) {
        try {
            BufferedImage picture = ImageIO.read(new ByteArrayInputStream(image));
            String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new BufferedImageLuminanceSource(picture)))).getText();
            JSONObject code = new JSONObject(text);
            JSONObject licence = new JSONObject();
            for (String k : new String[]{"number", "name", "dob", "issueDate"}) licence.put(k, code.getString(k));
            return licence;
        } catch (Exception e) {
            return null;
        }
    }

    private JSONObject find(String registry, String key, String value) throws JSONException {
        JSONArray entries = seed.getJSONArray(registry);
        for (int i = 0; i < entries.length(); i++) {
            if (entries.getJSONObject(i).getString(key).equals(value)) return entries.getJSONObject(i);
        }
        return null;
    }

    private static void error(Map<String, List<String>> errors, String field, String message) {
        errors.computeIfAbsent(field, f -> new ArrayList<>()).add(message);
    }

    private static String text(Map<String, Object> form, String field) {
        Object value = form.get(field);
        return value instanceof String ? (String) value : "";
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean isDate(String value, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        try {
            Date date = format.parse(value);
            return value.length() == pattern.length() && date.before(new Date());
        } catch (ParseException e) {
            return false;
        }
    }

    private static JSONObject json(byte[] body) throws JSONException {
        return new JSONObject(new String(body, StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    /** A multipart/form-data body: text parts as String, file parts as byte[]. */
    static Map<String, Object> multipart(HttpExchange exchange, byte[] body) {
        Map<String, Object> form = new LinkedHashMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) return form;
        byte[] delimiter = ("--" + type.substring(type.indexOf("boundary=") + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            String headers = new String(body, partStart, headerEnd - partStart, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            Matcher name = PART_NAME.matcher(headers);
            name.find();
            form.put(name.group(1), headers.contains("filename=") ? content : new String(content, StandardCharsets.UTF_8));
            start = next;
        }
        return form;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
