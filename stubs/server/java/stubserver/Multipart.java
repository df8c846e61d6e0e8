package stubserver;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A multipart/form-data request body as the stand-in reads it: the app's encrypted "param" field
 * becomes the call's params, other text fields join them, and each file part is kept in a
 * temporary file named in params.files ({part: {filename, size, path}}).
 */
class Multipart {

    final Map<String, String> fields = new LinkedHashMap<>();
    final Map<String, JSONObject> files = new LinkedHashMap<>();

    static Multipart read(String contentType, byte[] body) throws Exception {
        byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim())
                .getBytes(StandardCharsets.ISO_8859_1);
        Multipart multipart = new Multipart();
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headStart = start + boundary.length + 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            int next = indexOf(body, boundary, headStart);
            if (headEnd < 0 || next < 0) {
                break;
            }
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, next - 2);
            String name = attribute(head, "name");
            String filename = attribute(head, "filename");
            if (filename == null) {
                multipart.fields.put(name, new String(content, StandardCharsets.UTF_8));
            } else {
                File kept = File.createTempFile("upload-", "-" + filename);
                kept.deleteOnExit();
                Files.write(kept.toPath(), content);
                multipart.files.put(name, new JSONObject().put("filename", filename).put("size", content.length)
                        .put("path", kept.getPath()));
            }
            start = next;
        }
        return multipart;
    }

    /** The decoded "param" field with the other fields and the files. */
    JSONObject params() throws Exception {
        JSONObject params = StubServer.decode(fields.getOrDefault("param", ""));
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (!field.getKey().equals("param")) {
                params.put(field.getKey(), field.getValue());
            }
        }
        return params.put("files", new JSONObject(files));
    }

    private static String attribute(String head, String key) {
        String marker = " " + key + "=\"";
        int at = head.indexOf(marker);
        return at < 0 ? null : head.substring(at + marker.length(), head.indexOf('"', at + marker.length()));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }
}
