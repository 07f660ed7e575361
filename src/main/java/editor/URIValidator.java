/*
 * One static check, which jddd.save uses to tell a repository URL from a file on disk.
 */
package editor;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Tells a URL from a local path.
 */
public class URIValidator {

    /**
     * True if the string is an absolute URI with a scheme of two or more letters, so a Windows
     * drive letter such as "C:" stays a local path.
     */
    public static boolean isValidURI(String str) {
        if (str == null) {
            return false;
        }
        try {
            URI uri = new URI(str);
            return uri.getScheme() != null && uri.getScheme().length() > 1;
        } catch (URISyntaxException e) {
            return false;
        }
    }
}
