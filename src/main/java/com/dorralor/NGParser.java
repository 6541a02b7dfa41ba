/*
 * Turns a proxy share link for one of four protocols into a JSON configuration and stores it as
 * text under the "current_config" preference through NGConfig.setPrefs. initConfig picks an
 * importer by the link's scheme prefix. Each importer decodes or splits the link and builds a
 * config object with fixed header fields and an "outboundBean" holding mux, settings and
 * streamSettings. It then writes that object indented by two spaces, so each import overwrites the
 * one stored before. Importer errors are printed and rethrown as RuntimeException, which
 * initConfig catches and turns into false.
 */
package com.dorralor;

import android.content.Context;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

public class NGParser {

    /**
     * Writes the given value under the "country" preference key, with no checks here on null or
     * empty input.
     */
    public static void setConfigCountry(Context context, String country) {
        NGConfig.setPrefs(context, "country", country);
    }

    public static boolean initConfig(Context context, String link) {

        try {
            // The scheme checks are one else-if chain. A link that is imported and stored returns
            // true; a link of no known scheme, or one whose init method rethrows its error, returns false.
            if (link.startsWith("vmess://")) {
                initVMESS(context, link);
            } else if (link.startsWith("vless://")) {
                initVLESS(context, link);
            } else if (link.startsWith("trojan://")) {
                initTrojan(context, link);
            } else if (link.startsWith("ss://")) {
                initSocks(context, link);
            } else {
                return false;
            }
            return true;

        } catch (Exception e) {
            // The trace is printed and control falls to the final return false, so callers only
            // see the boolean.
            e.printStackTrace();
        }
        return false;
    }


    public static void initVMESS(Context context, String link) {

        try {
            byte[] decodedBytes = Base64.decode(link.replace("vmess://", ""), Base64.DEFAULT);
            String decodedString = new String(decodedBytes, "UTF-8");
            JSONObject decodedJSon = new JSONObject(decodedString);
            JSONObject config = new JSONObject();
            config.put("addedTime", System.currentTimeMillis());
            config.put("configType", "VMESS");
            // Every importer here writes configVersion 3, a remarks of "myConfig" and an empty
            // subscriptionId.
            config.put("configVersion", 3);
            config.put("remarks", "myConfig");
            config.put("subscriptionId", "");
            // A path that is absent or empty becomes "/", so the later wsSettings always
            // carry a non-empty path.
            String path = decodedJSon.has("path") && !decodedJSon.getString("path").equals("") ? decodedJSon.getString("path") : "/";
            String host = decodedJSon.optString("host").equals("") ? decodedJSon.getString("add") : decodedJSon.getString("host");
            String sni = decodedJSon.optString("sni").equals("") ? host : decodedJSon.getString("sni");

            JSONObject out = new JSONObject();
            JSONObject out_mux = new JSONObject();
            JSONObject out_settings = new JSONObject();
            JSONObject out_stream = new JSONObject();

            out_mux.put("concurrency", 8);
            out_mux.put("enabled", false);
            out.put("mux", out_mux);

            out.put("protocol", "vmess");
            out.put("tag", "proxy");

            JSONArray obj_vnext = new JSONArray();
            JSONObject obj_vnext_item = new JSONObject();
            // getString and getInt throw when "add" or "port" is missing, which aborts the whole
            // import.
            obj_vnext_item.put("address", decodedJSon.getString("add"));
            obj_vnext_item.put("port", decodedJSon.getInt("port"));

            JSONArray obj_users = new JSONArray();
            JSONObject obj_users_item = new JSONObject();
            JSONObject obj_wsSettings = new JSONObject();
            JSONObject obj_headers = new JSONObject();

            // The aid value is parsed as an integer, so "0" gives 0, while "" or "abc" makes
            // parseInt throw and fails the import.
            obj_users_item.put("alterId", Integer.parseInt(decodedJSon.getString("aid")));
            // When scy is present its value is used as given, even if empty; only an absent key
            // yields "auto".
            obj_users_item.put("security", decodedJSon.has("scy") ? decodedJSon.getString("scy") : "auto");
            obj_users_item.put("id", decodedJSon.getString("id"));
            obj_users_item.put("level", 0);
            obj_users_item.put("encryption", "");
            obj_users_item.put("flow", "");

            obj_users.put(obj_users_item);

            obj_vnext_item.put("users", obj_users);
            obj_vnext.put(obj_vnext_item);

            out_settings.put("vnext", obj_vnext);
            out_stream.put("network", decodedJSon.getString("net"));

            // TLS is turned on only for a present, non-empty tls value. The server name is the link's
            // sni, else its host, else the connect address; the Host header is its host, else the
            // connect address with TLS and empty without.
            if (decodedJSon.has("tls")) {

                if (!decodedJSon.getString("tls").equals("")) {
                    out_stream.put("security", "tls");

                    JSONObject obj_tls_setting = new JSONObject();
                    obj_tls_setting.put("allowInsecure", false);
                    obj_tls_setting.put("serverName", sni);

                    out_stream.put("tlsSettings", obj_tls_setting);
                    obj_headers.put("Host", host);
                    obj_wsSettings.put("headers", obj_headers);

                    obj_wsSettings.put("path", path);

                } else {
                    out_stream.put("security", "none");
                    // optString returns "" for an absent key, so without TLS the Host header is
                    // the raw host value or empty.
                    obj_headers.put("Host", decodedJSon.optString("host"));
                    obj_wsSettings.put("headers", obj_headers);
                    obj_wsSettings.put("path", path);
                }
            } else {
                out_stream.put("security", "none");
                obj_headers.put("Host", decodedJSon.optString("host"));
                obj_wsSettings.put("headers", obj_headers);
                obj_wsSettings.put("path", path);
            }

            out_stream.put("wsSettings", obj_wsSettings);

            out.put("settings", out_settings);
            out.put("streamSettings", out_stream);

            config.put("outboundBean", out);
            // The whole config is stored as one pretty-printed string; nothing is returned to the
            // caller.
            NGConfig.setPrefs(context, "current_config", config.toString(2));

        } catch (Exception e) {
            e.printStackTrace();
            // Wrapping in RuntimeException lets initConfig report the failure as false.
            throw new RuntimeException(e);
        }

    }

    public static void initVLESS(Context context, String link) {
        try {

            String[] parts = link.replace("vless://", "").replace("?", "#").split("@");
            String uuid = parts[0];

            // The address is the text before the first colon and the port the text after it; in
            // the example these are "h.example" and "443".
            String hostport = parts[1].split("#")[0];
            String address = hostport.split(":")[0];
            String port = hostport.split(":")[1];


            // The second '#' segment holds the query, "type=ws&security=tls&path=/ws" in the
            // example, and the remark after it is dropped. A link with neither query nor remark
            // has no such segment, and the index throws.
            String stringQueryData = parts[1].split("#")[1];
            String[] arrayQueryData = stringQueryData.split("&");

            String security = "";
            String type = "";
            String path = "";
            // Keys are matched by prefix, and each value is the pair with its "key=" text removed.
            // Values are not URL-decoded, so "path=%2Fws" stays "%2Fws".
            for (String pair : arrayQueryData) {
                if (pair.startsWith("type")) {
                    type = pair.replace("type=", "");
                }
                if (pair.startsWith("security")) {
                    security = pair.replace("security=", "");
                }
                if (pair.startsWith("path")) {
                    path = pair.replace("path=", "");
                    if (path.contains("#")) {
                        path = path.split("#")[0];
                    }
                }
            }

            JSONObject config = new JSONObject();
            config.put("addedTime", System.currentTimeMillis());
            config.put("configType", "VLESS");
            config.put("configVersion", 3);

            JSONObject out = new JSONObject();

            JSONObject out_mux = new JSONObject();
            out_mux.put("concurrency", 8);
            out_mux.put("enabled", false);
            out.put("mux", out_mux);
            out.put("protocol", "vless");

            JSONObject out_setting = new JSONObject();

            JSONArray out_setting_vnext = new JSONArray();
            JSONObject out_setting_vnext_obj0 = new JSONObject();
            out_setting_vnext_obj0.put("address", address);
            // A slash before the query is removed before parsing. For example,
            // "h.example:443/?type=ws" yields port text "443/", which becomes 443.
            out_setting_vnext_obj0.put("port", Integer.parseInt(port.replace("/", "").trim()));

            JSONArray out_setting_vnext_obj0_users = new JSONArray();
            JSONObject out_setting_vnext_obj0_users_obj0 = new JSONObject();
            out_setting_vnext_obj0_users_obj0.put("encryption", "none");
            out_setting_vnext_obj0_users_obj0.put("flow", "");
            out_setting_vnext_obj0_users_obj0.put("id", uuid);
            // VLESS users get level 8, where the VMESS importer writes level 0.
            out_setting_vnext_obj0_users_obj0.put("level", 8);
            out_setting_vnext_obj0_users_obj0.put("security", "auto");
            out_setting_vnext_obj0_users.put(out_setting_vnext_obj0_users_obj0);
            out_setting_vnext_obj0.put("users", out_setting_vnext_obj0_users);
            out_setting_vnext.put(out_setting_vnext_obj0);
            out_setting.put("vnext", out_setting_vnext);
            out.put("settings", out_setting);

            JSONObject stream = new JSONObject();
            stream.put("network", type);
            // The query's security value becomes the stream security; the user encryption is "none".
            stream.put("security", security);

            JSONObject out_stream_wssettings = new JSONObject();
            JSONObject out_stream_wssettings_headers = new JSONObject();
            out_stream_wssettings_headers.put("Host", "");
            out_stream_wssettings.put("headers", out_stream_wssettings_headers);
            // An absent path query gives "/", matching the VMESS default.
            out_stream_wssettings.put("path", path.equals("") ? "/" : path);

            stream.put("wsSettings", out_stream_wssettings);

            out.put("streamSettings", stream);
            out.put("tag", "proxy");


            config.put("outboundBean", out);
            config.put("remarks", "myConfig");
            config.put("subscriptionId", "");
            NGConfig.setPrefs(context, "current_config", config.toString(2));

        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }


    }

    public static void initTrojan(Context context, String link) {

        try {
            String[] parts = link.replace("trojan://", "").split("@");
            String[] hostport = parts[1].split(":");

            String address = "";
            String port = "";
            String password = parts[0];

            // Without this, a query or remark would stay attached to the port, e.g. "443?sni=x#name".
            if (hostport[1].contains("#") || hostport[1].contains("?")) {
                port = hostport[1].split("[?#]")[0];
            } else {
                port = hostport[1];
            }
            address = hostport[0];

            JSONObject config = new JSONObject();
            config.put("addedTime", System.currentTimeMillis());
            config.put("configType", "TROJAN");
            config.put("configVersion", 3);

            JSONObject out = new JSONObject();

            JSONObject out_mux = new JSONObject();
            out_mux.put("concurrency", 8);
            out_mux.put("enabled", false);
            out.put("mux", out_mux);
            out.put("protocol", "trojan");

            JSONObject out_setting = new JSONObject();

            JSONArray out_setting_servers = new JSONArray();
            JSONObject out_setting_servers_obj0 = new JSONObject();

            out_setting_servers_obj0.put("address", address);
            out_setting_servers_obj0.put("level", 8);
            // method and ota are fixed values written for every Trojan server entry.
            out_setting_servers_obj0.put("method", "chacha20-poly1305");
            out_setting_servers_obj0.put("ota", false);
            out_setting_servers_obj0.put("password", password);
            // The port is stored as a string here, unlike the integer port of the VMESS and VLESS
            // outputs.
            out_setting_servers_obj0.put("port", port);


            out_setting_servers.put(out_setting_servers_obj0);

            out_setting.put("servers", out_setting_servers);
            out.put("settings", out_setting);

            JSONObject stream = new JSONObject();
            stream.put("network", "tcp");
            // Trojan output always uses TCP with TLS, whatever the link carries.
            stream.put("security", "tls");

            JSONObject out_stream_tlssettings = new JSONObject();
            out_stream_tlssettings.put("allowInsecure", false);
            out_stream_tlssettings.put("serverName", "");

            stream.put("tlsSettings", out_stream_tlssettings);

            out.put("streamSettings", stream);
            out.put("tag", "proxy");


            config.put("outboundBean", out);
            config.put("remarks", "myConfig");
            config.put("subscriptionId", "");
            NGConfig.setPrefs(context, "current_config", config.toString(2));

        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

    }

    public static void initSocks(Context context, String link) {

        try {
            String[] parts = link.replace("ss://", "").split("@");
            String[] hostport = parts[1].split(":");

            String address = "";
            String port = "";
            String secret = parts[0];
            String method = "";
            String password = "";

            port = hostport[1].split("#")[0];
            address = hostport[0];


            // The secret is Base64 of "method:password". Splitting the password with limit 2 keeps
            // any later colons, so "aes-256-gcm:pa:ss" gives method "aes-256-gcm" and password
            // "pa:ss".
            byte[] decodedBytes = Base64.decode(secret, Base64.DEFAULT);
            String secretdecoded = new String(decodedBytes, "UTF-8");
            // A decoded secret without a colon leaves method and password empty instead of
            // failing.
            if (secretdecoded.contains(":")) {
                method = secretdecoded.split(":")[0];
                password = secretdecoded.split(":", 2)[1];
            }


            JSONObject config = new JSONObject();
            config.put("addedTime", System.currentTimeMillis());
            config.put("configType", "SHADOWSOCKS");
            config.put("configVersion", 3);

            JSONObject out = new JSONObject();

            JSONObject out_mux = new JSONObject();
            out_mux.put("concurrency", 8);
            out_mux.put("enabled", false);
            out.put("mux", out_mux);
            out.put("protocol", "shadowsocks");

            JSONObject out_setting = new JSONObject();

            JSONArray out_setting_servers = new JSONArray();
            JSONObject out_setting_servers_obj0 = new JSONObject();

            out_setting_servers_obj0.put("address", address);
            out_setting_servers_obj0.put("level", 8);
            out_setting_servers_obj0.put("method", method);
            out_setting_servers_obj0.put("ota", false);
            out_setting_servers_obj0.put("password", password);
            out_setting_servers_obj0.put("port", port);


            out_setting_servers.put(out_setting_servers_obj0);

            out_setting.put("servers", out_setting_servers);
            out.put("settings", out_setting);

            JSONObject stream = new JSONObject();
            stream.put("network", "tcp");
            // Shadowsocks output carries an empty security value and no tlsSettings or wsSettings.
            stream.put("security", "");

            out.put("streamSettings", stream);
            out.put("tag", "proxy");


            config.put("outboundBean", out);
            config.put("remarks", "myConfig");
            config.put("subscriptionId", "");
            NGConfig.setPrefs(context, "current_config", config.toString(2));

        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

    }
}
