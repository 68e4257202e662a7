package a8.hermes;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class URIUtils {

    /**
     * Encodes a query-string component as JavaScript's encodeURIComponent does: a space becomes
     * %20, and ! ' ( ) ~ are left as they are.
     */
    public static String encodeURIComponent(String s) {
        try {
            return URLEncoder.encode(s, Constants.utf8)
                    .replace("+", "%20")
                    .replace("%21", "!")
                    .replace("%27", "'")
                    .replace("%28", "(")
                    .replace("%29", ")")
                    .replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
