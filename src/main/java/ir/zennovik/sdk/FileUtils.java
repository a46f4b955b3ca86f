package ir.zennovik.sdk;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileUtils {

    /**
     * read a class-path resource as UTF-8 text
     *
     * @param path resource path from the class-path root
     */
    public static String readFile(String path) throws URISyntaxException, IOException {
        // The path is taken from the class-path root, with no leading slash.
        URL resource = FileUtils.class.getClassLoader().getResource(path);
        if (resource == null) {
            throw new FileNotFoundException(path);
        }
        // Paths.get only accepts file URIs, so a resource packed inside a jar throws
        // FileSystemNotFoundException.
        return new String(Files.readAllBytes(Paths.get(resource.toURI())), StandardCharsets.UTF_8);
    }
}
