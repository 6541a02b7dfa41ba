/*
 * Feeds vmess, vless, trojan and shadowsocks links to NGParser.initConfig and checks the
 * "outboundBean" JSON it leaves under current_config in the NGConfig preferences. It also checks
 * the country entry that setConfigCountry writes. Helpers build base64 vmess links and read back
 * the stored config. The tests cover field mapping per scheme, TLS and path defaults, port
 * parsing, the boolean result, and that a failing link stores nothing.
 */
package com.dorralor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NGParserTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Uses the same file name and mode as NGConfig.setPrefs, so reads see what the parser stored.
     */
    private SharedPreferences prefs() {
        return context.getSharedPreferences("NGConfig", Context.MODE_PRIVATE);
    }

    /**
     * Ignores initConfig's result and reads current_config back. If the import failed, nothing is
     * stored and the JSON parse throws, which fails the calling test.
     */
    private JSONObject importLink(String link) throws Exception {
        NGParser.initConfig(context, link);
        return new JSONObject(prefs().getString("current_config", null)).getJSONObject("outboundBean");
    }

    /**
     * NO_WRAP keeps the encoded text on one line, so no newline ends up inside the link.
     */
    private static String b64(String s) {
        return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
    }

    /**
     * Builds a base64 vmess link from a fixed JSON body. extra must start with a comma or be
     * empty; for example ",\"path\":\"/ray\"" adds one field before the closing brace.
     */
    private static String vmess(String extra) {
        return "vmess://" + b64("{\"add\":\"v.example.com\",\"port\":443,\"id\":\"uuid-1\",\"aid\":\"0\",\"net\":\"ws\"" + extra + "}");
    }

    @Test
    public void importsVmess() throws Exception {
        // Checks that aid "0" becomes integer alterId 0, that sni feeds tlsSettings.serverName,
        // and that host goes to the ws Host header.
        JSONObject out = importLink(vmess(",\"tls\":\"tls\",\"path\":\"/ray\",\"host\":\"h.example.com\",\"sni\":\"s.example.com\""));
        JSONObject server = out.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0);
        JSONObject stream = out.getJSONObject("streamSettings");
        assertEquals("vmess", out.getString("protocol"));
        assertEquals("v.example.com", server.getString("address"));
        assertEquals(443, server.getInt("port"));
        assertEquals("uuid-1", server.getJSONArray("users").getJSONObject(0).getString("id"));
        assertEquals(0, server.getJSONArray("users").getJSONObject(0).getInt("alterId"));
        assertEquals("ws", stream.getString("network"));
        assertEquals("tls", stream.getString("security"));
        assertEquals("s.example.com", stream.getJSONObject("tlsSettings").getString("serverName"));
        assertEquals("h.example.com", stream.getJSONObject("wsSettings").getJSONObject("headers").getString("Host"));
        assertEquals("/ray", stream.getJSONObject("wsSettings").getString("path"));
    }

    @Test
    public void importsVless() throws Exception {
        // User and host:port come from the authority, and transport and security from the query.
        // encryption comes out as "none" although the link carries no such field.
        JSONObject out = importLink("vless://uuid-2@l.example.com:8443?type=ws&security=tls&path=/ray#name");
        JSONObject server = out.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0);
        JSONObject stream = out.getJSONObject("streamSettings");
        assertEquals("vless", out.getString("protocol"));
        assertEquals("l.example.com", server.getString("address"));
        assertEquals(8443, server.getInt("port"));
        assertEquals("uuid-2", server.getJSONArray("users").getJSONObject(0).getString("id"));
        assertEquals("none", server.getJSONArray("users").getJSONObject(0).getString("encryption"));
        assertEquals("ws", stream.getString("network"));
        assertEquals("tls", stream.getString("security"));
    }

    @Test
    public void importsTrojan() throws Exception {
        // The user part before '@' becomes the password.
        JSONObject out = importLink("trojan://secret@t.example.com:443?security=tls#home");
        JSONObject server = out.getJSONObject("settings").getJSONArray("servers").getJSONObject(0);
        assertEquals("trojan", out.getString("protocol"));
        assertEquals("t.example.com", server.getString("address"));
        assertEquals("443", server.getString("port"));
        assertEquals("secret", server.getString("password"));
    }

    @Test
    public void importsShadowsocks() throws Exception {
        // The base64 part decodes to "aes-256-gcm:pa:ss". Splitting at the first colon gives
        // method aes-256-gcm and password "pa:ss", so colons inside the password survive.
        JSONObject out = importLink("ss://" + b64("aes-256-gcm:pa:ss") + "@s.example.com:8388#home");
        JSONObject server = out.getJSONObject("settings").getJSONArray("servers").getJSONObject(0);
        assertEquals("shadowsocks", out.getString("protocol"));
        assertEquals("s.example.com", server.getString("address"));
        assertEquals("8388", server.getString("port"));
        assertEquals("aes-256-gcm", server.getString("method"));
        assertEquals("pa:ss", server.getString("password"));
    }

    @Test
    public void storesCountry() {
        // The value lands under key "country" in the shared preference file.
        NGParser.setConfigCountry(context, "DE");
        assertEquals("DE", prefs().getString("country", null));
    }

    @Test
    public void initConfigReturnsTrueOnlyWhenImported() {
        // An http link returns false and stores nothing. Each minimal link in the loop, one per
        // scheme, must return true, and the link text is the failure message.
        assertFalse(NGParser.initConfig(context, "http://example.com"));
        assertNull(prefs().getString("current_config", null));
        for (String link : new String[]{vmess(""), "vless://u@h:443?type=ws#n", "trojan://p@h:443", "ss://" + b64("m:p") + "@h:1"}) {
            assertTrue(link, NGParser.initConfig(context, link));
        }
    }

    @Test
    public void vmessWithoutTlsHasNoSecurity() throws Exception {
        // An empty tls value and a missing tls key both give security "none" and no tlsSettings,
        // while the Host header is still applied.
        for (String link : new String[]{vmess(",\"tls\":\"\",\"host\":\"h.example.com\""), vmess(",\"host\":\"h.example.com\"")}) {
            JSONObject stream = importLink(link).getJSONObject("streamSettings");
            assertEquals("none", stream.getString("security"));
            assertEquals("h.example.com", stream.getJSONObject("wsSettings").getJSONObject("headers").getString("Host"));
            assertFalse(stream.has("tlsSettings"));
        }
    }

    @Test
    public void vmessEmptyPathBecomesSlash() throws Exception {
        // An empty ws path is replaced by "/", and a non-empty one is kept.
        assertEquals("/", importLink(vmess(",\"path\":\"\"")).getJSONObject("streamSettings").getJSONObject("wsSettings").getString("path"));
        assertEquals("/ray", importLink(vmess(",\"path\":\"/ray\"")).getJSONObject("streamSettings").getJSONObject("wsSettings").getString("path"));
    }

    @Test
    public void vlessKeepsPathFromLink() throws Exception {
        // Without a path parameter, the vless ws path defaults to "/".
        assertEquals("/ray", importLink("vless://u@example.com:443?type=ws&security=tls&path=/ray#home").getJSONObject("streamSettings").getJSONObject("wsSettings").getString("path"));
        assertEquals("/", importLink("vless://u@example.com:443?type=ws&security=tls#home").getJSONObject("streamSettings").getJSONObject("wsSettings").getString("path"));
    }

    @Test
    public void vlessPortBeforeSlash() throws Exception {
        // The "/" after the port must not leak into it: "443/" still gives port 443.
        JSONObject out = importLink("vless://uuid-2@l.example.com:443/?type=ws&security=tls#name");
        assertEquals(443, out.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getInt("port"));
    }

    @Test
    public void badLinkStoresNothing() {
        // aid "x" is not a number, so the import returns false and leaves current_config unset.
        assertFalse(NGParser.initConfig(context, "vmess://" + b64("{\"add\":\"v.example.com\",\"port\":443,\"id\":\"u\",\"aid\":\"x\",\"net\":\"ws\"}")));
        assertNull(prefs().getString("current_config", null));
    }

    @Test
    public void shadowsocksSecretWithoutColon() throws Exception {
        // A secret with no colon still imports, with an empty method and password.
        JSONObject server = importLink("ss://" + b64("nocolon") + "@s.example.com:8388")
                .getJSONObject("settings").getJSONArray("servers").getJSONObject(0);
        assertEquals("", server.getString("method"));
        assertEquals("", server.getString("password"));
    }
}
