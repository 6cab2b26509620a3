// Stands in for the app's update server: HTTPS on 127.0.0.1 (its certificate chains to
// src/main/assets/cert/standin-ca.crt; its key store is server.p12 beside this file). It reads each
// POST with the app's own codec, answers T2 (device report) with R2 and U1 (package request) with
// UPDATERES from its catalogue (catalogue.json beside this file), listing only what is newer than
// what the request reports, and serves the firmware packages it lists, built on request in the
// layout FirmwareUpdateTask reads. A request without MSG (the older UI's usage record) is kept and
// answered with an empty 200 reply. Tests set the app's "UpdateServerUrl" preference to url().
package standin.server;

import app.device.util.CryptoUtil;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.UnaryOperator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {
    static final String DIR = "stubs/host/standin/server/";
    private static final char[] PASSWORD = "standin".toCharArray();
    private static final String[] FUNCTIONS = {"FWUP", "BB", "SAREA"};
    // How R2 writes each function's version: the app reads BB at characters 9-12, SAREA after "_".
    private static final String[] PREFIXES = {"", "V", "SAREA_"};

    /** What the server offers, as read from catalogue.json: edit it to change the answers. */
    public final JSONObject catalogue;
    /** What the way to the app does to a package served: tests corrupt downloads here. */
    public volatile UnaryOperator<byte[]> transit = bytes -> bytes;
    /** The usage records (the older UI's weekly report, a request without MSG) received, oldest first. */
    public final List<JSONObject> usageRecords = new CopyOnWriteArrayList<>();
    private final HttpsServer server;
    private final Map<String, byte[]> packages = new ConcurrentHashMap<>();

    private StandInServer() throws Exception {
        catalogue = new JSONObject(new String(Files.readAllBytes(Paths.get(DIR + "catalogue.json")), StandardCharsets.UTF_8));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(DIR + "server.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            byte[] reply = null;
            try {
                if (exchange.getRequestMethod().equals("GET")) {
                    reply = transit.apply(packages.get(exchange.getRequestURI().getPath()));
                } else {
                    byte[] body = exchange.getRequestBody().readAllBytes();
                    JSONObject request = new JSONObject(new String(CryptoUtil.decrypt(Base64.getMimeDecoder().decode(body)), StandardCharsets.UTF_8));
                    if (!request.has("MSG")) {
                        usageRecords.add(request);
                        System.out.println("update server: usage record received");
                        reply = new byte[0];
                    } else {
                        JSONObject answer = request.getString("MSG").equals("T2") ? r2(request) : updateRes(request);
                        reply = Base64.getEncoder().encode(CryptoUtil.encrypt(answer.toString()));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            exchange.sendResponseHeaders(reply == null ? 400 : 200, reply == null ? -1 : reply.length);
            if (reply != null) exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
    }

    public static StandInServer start() throws Exception {
        return new StandInServer();
    }

    public void stop() {
        server.stop(0);
    }

    /** The address the app posts its requests to. */
    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/policy";
    }

    /** The image a catalogue version stands for: its name repeated over length bytes. */
    public static byte[] image(String version, int length) {
        byte[] image = new byte[length], name = version.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < image.length; i++) image[i] = name[i % name.length];
        return image;
    }

    /** A shadow-area image: a whole MiB, then the 8-byte header the drive keeps ('V', the version big-endian), then a trailer. */
    private static byte[] shadowArea(String version) {
        return ByteBuffer.allocate((1 << 20) + 40).position(1 << 20).put((byte) 'V').putInt((int) Long.parseLong(version, 16)).array();
    }

    /** FWUP compares as text, BB by its characters 6-11 (what the app sends), SAREA as a number. */
    private static boolean newer(String function, String latest, String current, int sareaRadix) {
        if (function.equals("FWUP")) return latest.compareTo(current) > 0;
        if (function.equals("BB")) return Long.parseLong(latest.substring(6, 12), 16) > Long.parseLong(current, 16);
        return Long.parseLong(latest, 16) > Long.parseLong(current, sareaRadix);
    }

    private JSONObject r2(JSONObject request) throws JSONException {
        JSONArray disks = new JSONArray(), common = new JSONArray(), ssdList = request.getJSONArray("SSDLIST");
        for (int i = 0; i < ssdList.length(); i++) {
            JSONObject ssd = ssdList.getJSONObject(i);
            JSONObject model = catalogue.getJSONObject("MODELS").optJSONObject(ssd.getString("MODEL"));
            if (model == null) continue;
            String[] current = {ssd.getString("FW"), ssd.optString("BBFW"), ssd.optString("SAREA")};
            JSONArray functions = new JSONArray();
            for (int f = 0; f < FUNCTIONS.length; f++) {
                if (!current[f].isEmpty() && newer(FUNCTIONS[f], model.getString(FUNCTIONS[f]), current[f], 16)) {
                    functions.put(new JSONObject().put("FUNCNAME", FUNCTIONS[f])
                            .put("VER", PREFIXES[f] + model.getString(FUNCTIONS[f])).put("NOTICE", ""));
                }
            }
            // GENUINE 1: the app runs its genuineness check on the drive.
            disks.put(new JSONObject().put("GENUINE", 1).put("LATESTFW", model.getString("FWUP")).put("SSDFUNCLIST", functions));
        }
        String installer = catalogue.getString("INSTALLER");
        if (installer.compareTo(request.getJSONObject("SYSTEM").optString("MAGVER")) > 0) {
            common.put(new JSONObject().put("FUNCNAME", "INSTALLER").put("VER", installer).put("NOTICE", ""));
        }
        return new JSONObject().put("MSG", "R2").put("SSDLIST", disks).put("COMMON", common);
    }

    /** One UPDATERES entry per request entry: AVAIL 0 with the package's URL, key and hash, or AVAIL 1. */
    private JSONObject updateRes(JSONObject request) throws Exception {
        JSONArray requests = request.getJSONArray("UPDATEREQ"), results = new JSONArray();
        for (int i = 0; i < requests.length(); i++) {
            JSONObject req = requests.getJSONObject(i);
            String function = req.getString("FUNCNAME");
            JSONObject model = catalogue.getJSONObject("MODELS").optJSONObject(req.getString("MODEL"));
            JSONObject result = new JSONObject().put("FUNCNAME", function);
            // U1 sends the drive's shadow-area version in decimal.
            if (model == null || !newer(function, model.getString(function), req.getString("CURRENTVER"), 10)) {
                results.put(result.put("AVAIL", 1));
                continue;
            }
            byte[] key = new byte[16];
            new SecureRandom().nextBytes(key);
            String name = function + "_" + model.getString(function), path = "/fw/" + name + ".zip";
            boolean sarea = function.equals("SAREA");
            // a drive image ends in a part 64 KiB chunk; a bridge image's length goes to the bridge in 16 bits
            byte[] image = sarea ? shadowArea(model.getString(function)) : image(model.getString(function), function.equals("BB") ? 60000 : 2 * 65536 + 4096);
            byte[] zip = pack(name, sarea, image, key);
            packages.put(path, zip);
            String hex = HexFormat.of().formatHex(key), hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(zip));
            // FWUP carries KEY and HASH apart; BB and SAREA carry "<hash>_<key>" in HASH.
            results.put(result.put("AVAIL", 0).put("URL", url().replace("/policy", path)).put("KEY", hex)
                    .put("HASH", function.equals("FWUP") ? hash : hash + "_" + hex));
        }
        return new JSONObject().put("UPDATERES", results);
    }

    /**
     * A zip of FW/DSRD.enc (the manifest naming the image, encrypted whole as the native DECRYPT
     * reads it) and FW/name.enc. A shadow-area image is encrypted whole too; a drive or bridge image
     * gets the 32-byte header FirmwareUpdateTask checks and is encrypted in independent 64 KiB
     * chunks. AES-CTR is its own inverse, so CryptoUtil's decrypt is the encryption.
     */
    private static byte[] pack(String name, boolean sarea, byte[] image, byte[] key) throws IOException {
        byte[] encrypted;
        if (sarea) {
            encrypted = CryptoUtil.decrypt(image, key);
        } else {
            byte[] plain = Arrays.copyOf("_icianMAG_@*!.8&".getBytes(StandardCharsets.US_ASCII), 32 + image.length);
            System.arraycopy(image, 0, plain, 32, image.length);
            encrypted = new byte[plain.length];
            for (int i = 0; i < plain.length; i += 65536) {
                byte[] chunk = CryptoUtil.decrypt(Arrays.copyOfRange(plain, i, Math.min(plain.length, i + 65536)), key);
                System.arraycopy(chunk, 0, encrypted, i, chunk.length);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("FW/DSRD.enc"));
            zip.write(CryptoUtil.decrypt(("<IFW>" + name + (sarea ? ".img" : ".bin") + "\n").getBytes(StandardCharsets.UTF_8), key));
            zip.putNextEntry(new ZipEntry("FW/" + name + ".enc"));
            zip.write(encrypted);
        }
        return bytes.toByteArray();
    }
}
