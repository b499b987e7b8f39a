/*
 * The backend stand-in's side of the svc_sec_v2 wire format (see stubs/native/svc_sec_v2.c, the
 * stand-in of the app's native codec): request bodies are Base64 of "k=v&...&appid=..&svr_code=..&tag=..",
 * common answers Base64 of the text, device answers Base64 of the device's svr_code, a newline and the text.
 */
package stub.backend;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

final class SvcWire {
    private SvcWire() {
    }

    /** The fields of a request body; %XX escapes are decoded, all else is kept as sent. */
    static Map<String, String> openRequest(String body) {
        String text = new String(Base64.getDecoder().decode(body.trim()), StandardCharsets.UTF_8);
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) fields.put(pair.substring(0, eq), unescape(pair.substring(eq + 1)));
        }
        return fields;
    }

    static String sealCommon(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Sealed for the device that sent the request (its svr_code). */
    static String sealDevice(String text, Map<String, String> request) {
        return sealCommon(request.getOrDefault("svr_code", "") + "\n" + text);
    }

    private static String unescape(String s) {
        if (s.indexOf('%') < 0) return s;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
