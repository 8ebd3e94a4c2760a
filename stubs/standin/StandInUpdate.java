/*
 * Stand-in for the upgrade server, which no run can reach: the version query
 * (Update/VersionQuery.ashx), the upgrade reports (Report/UpdateReport.ashx) and the files it
 * serves (update/files/...): the portal's web-resource bundle and the set-top box's upgrade
 * package. Both are built from the "updates" section of stubs/standin/data.json; the package is
 * served encrypted as the app decrypts it, with the app's own app.proxy.CryptoUtils.
 */
package standin;

import app.proxy.CryptoUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;

import fi.iki.elonen.NanoHTTPD;

import standin.StandInServer.Call;
import standin.StandInServer.Reply;

/**
 * The upgrade server part. Queries and answers travel Base64-encoded: the query is the "data"
 * parameter ("update_type=..&.."), the answer Base64 of a JSON object. update_type 5 asks for the
 * operator's ("oid") resource bundle, update_type 1 for the upgrade package; any other type, or an
 * operator other than the node's, is answered with status 1 and no package.
 */
final class StandInUpdate {

    static final String FILES = "update/files/";

    private final StandInServer server;
    private byte[] bundle;
    private byte[] plainPackage;
    private byte[] encryptedPackage;

    StandInUpdate(StandInServer server) {
        this.server = server;
    }

    Reply answer(String last, Call call) {
        if (call.path.contains("/" + FILES)) {
            return file(last);
        }
        if ("UpdateReport.ashx".equals(last)) {
            server.report("UpdateReport", call);
            JsonObject ok = new JsonObject();
            ok.addProperty("status", 0);
            return base64(ok);
        }
        return base64(versionQuery(call));
    }

    private JsonObject versionQuery(Call call) {
        JsonObject updates = server.data.section("updates");
        String type = call.param("update_type");
        if ("5".equals(type)) {
            JsonObject res = updates.getAsJsonObject("resource");
            String oid = call.param("oid");
            if (res == null || !oid.equals(StandInData.str(server.data.section("node"), "NodeId"))) {
                return noPackage("no resource bundle for operator " + oid);
            }
            byte[] zip = bundle();
            String name = StandInData.str(res, "name");
            JsonObject o = describe(res, zip, call.base + FILES + name + ".zip");
            o.addProperty("updateType", 5);
            return o;
        }
        if ("1".equals(type)) {
            JsonObject app = updates.getAsJsonObject("package");
            if (app == null) {
                return noPackage("no upgrade package");
            }
            String suffix = StandInData.str(app, "suffix");
            JsonObject o = describe(app, plainPackage(),
                    call.base + FILES + StandInData.str(app, "name") + suffix + encryptSuffix());
            o.addProperty("suffix", suffix);
            o.addProperty("updateType", 1);
            return o;
        }
        return noPackage("unknown update type " + type);
    }

    /** The reply for a package: its data-file fields, its size and MD5 and where to fetch it. */
    private static JsonObject describe(JsonObject entry, byte[] content, String url) {
        JsonObject o = new JsonObject();
        o.addProperty("status", 0);
        o.addProperty("msg", "");
        o.addProperty("name", StandInData.str(entry, "name"));
        o.addProperty("type", StandInData.str(entry, "type"));
        o.addProperty("version", StandInData.str(entry, "version"));
        o.addProperty("description", StandInData.str(entry, "description"));
        o.addProperty("interval", StandInData.num(entry, "interval", 600));
        o.addProperty("silent", StandInData.num(entry, "silent", 0));
        o.addProperty("necessary", StandInData.num(entry, "necessary", 0));
        o.addProperty("isCommunity", 0);
        o.addProperty("communityPkgName", "");
        o.addProperty("md5sum", md5(content));
        o.addProperty("size", content.length);
        o.addProperty("url", url);
        return o;
    }

    private static JsonObject noPackage(String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("status", 1);
        o.addProperty("msg", msg);
        o.addProperty("name", "");
        o.addProperty("type", "");
        o.addProperty("version", "");
        o.addProperty("description", "");
        o.addProperty("interval", 0);
        o.addProperty("silent", 0);
        o.addProperty("necessary", 0);
        o.addProperty("isCommunity", 0);
        o.addProperty("communityPkgName", "");
        o.addProperty("md5sum", "");
        o.addProperty("size", 0);
        o.addProperty("updateType", 0);
        return o;
    }

    private Reply file(String name) {
        JsonObject updates = server.data.section("updates");
        JsonObject res = updates.getAsJsonObject("resource");
        JsonObject app = updates.getAsJsonObject("package");
        if (res != null && name.equals(StandInData.str(res, "name") + ".zip")) {
            return new Reply(NanoHTTPD.Response.Status.OK, "application/zip", bundle());
        }
        if (app != null && name.equals(StandInData.str(app, "name") + StandInData.str(app, "suffix") + encryptSuffix())) {
            return new Reply(NanoHTTPD.Response.Status.OK, "application/octet-stream", encryptedPackage());
        }
        return Reply.notFound();
    }

    private String encryptSuffix() {
        return StandInData.str(server.data.section("updates").getAsJsonObject("package"), "encryptSuffix");
    }

    /** The resource bundle: a zip of the data file's resource "files" (path: text). */
    private synchronized byte[] bundle() {
        if (bundle == null) {
            bundle = zip(server.data.section("updates").getAsJsonObject("resource").getAsJsonObject("files"));
        }
        return bundle;
    }

    /** The upgrade package as installed: a zip of the data file's package "files". */
    private synchronized byte[] plainPackage() {
        if (plainPackage == null) {
            plainPackage = zip(server.data.section("updates").getAsJsonObject("package").getAsJsonObject("files"));
        }
        return plainPackage;
    }

    /** The upgrade package as served: DES-encrypted with the app's package key. */
    private synchronized byte[] encryptedPackage() {
        if (encryptedPackage == null) {
            try {
                encryptedPackage = CryptoUtils.createDesCipher(Cipher.ENCRYPT_MODE, CryptoUtils.DES_KEY)
                        .doFinal(plainPackage());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return encryptedPackage;
    }

    private static byte[] zip(JsonObject files) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, JsonElement> e : files.entrySet()) {
                ZipEntry entry = new ZipEntry(e.getKey());
                entry.setTime(0L);
                zip.putNextEntry(entry);
                zip.write(e.getValue().getAsString().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Reply base64(JsonObject o) {
        return Reply.text("text/plain; charset=utf-8",
                Base64.getEncoder().encodeToString(o.toString().getBytes(StandardCharsets.UTF_8)));
    }
}
