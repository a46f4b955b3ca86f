/*
 * Builds, once per process, an index of the class-path values dirs and their parsed XML files,
 * then answers which dirs apply to a device. The constructor sorts the qualified dirs by
 * descending qualifier count and then by name, so values-hdpi comes before values-night and a dir
 * with two qualifiers comes before both. getCandidateDirs keeps that order, drops every dir with a
 * qualifier the device does not satisfy, and appends the default dir last as the final fallback.
 */
package ir.zennovik.sdk.xmlmanipulators;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;

/**
 * Reads the value dirs of the class-path folder res once: res/values is the default dir, and each
 * res/values-q1-q2... dir holds values for devices that match all of its qualifiers.
 */
public class QualifierManager {

    /**
     * Created lazily by getInstance, which is synchronized so that concurrent first calls build a
     * single instance.
     */
    private static QualifierManager instance;

    private QualifierDir defaultDir;
    private List<QualifierDir> qualifiedDirs = new ArrayList<>();

    public static synchronized QualifierManager getInstance() {
        if (instance == null) {
            instance = new QualifierManager();
        }
        return instance;
    }

    private QualifierManager() {
        URL res = QualifierManager.class.getClassLoader().getResource("res");
        // Without a res folder both fields stay empty, so getCandidateDirs returns an empty list.
        if (res == null) {
            return;
        }
        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(Paths.get(res.toURI()), "values*")) {
            for (Path dir : dirs) {
                QualifierDir qualifierDir = new QualifierDir(dir);
                // A dir whose name has nothing after values, such as values itself, becomes the
                // default. If several such dirs exist, the last one iterated replaces the earlier
                // ones.
                if (qualifierDir.qualifiers.isEmpty()) {
                    defaultDir = qualifierDir;
                } else {
                    qualifiedDirs.add(qualifierDir);
                }
            }
        } catch (URISyntaxException | IOException e) {
            // A failure while listing or parsing stops the scan: dirs read before it are kept, the
            // rest are skipped, and the sort below still runs.
            e.printStackTrace();
        }
        //more qualifiers first, then by name
        qualifiedDirs.sort(Comparator.comparingInt((QualifierDir dir) -> -dir.qualifiers.size()).thenComparing(dir -> dir.name));
    }

    public List<QualifierDir> getDefaultDir() {
        // Gives an empty list rather than null, so callers can addAll the result without a check.
        return defaultDir == null ? Collections.<QualifierDir>emptyList() : Collections.singletonList(defaultDir);
    }

    /**
     * the dirs whose qualifiers all match, most specific first, then the default dir
     */
    public List<QualifierDir> getCandidateDirs(String size, String ratio, String density, String nightMode, int androidVersion, int zennovikVersion) {
        // A dir qualifier matches if it equals one of these four strings, or is v or z plus digits
        // not above the given version. For example, a dir qualified by night and v29 matches
        // nightMode night with androidVersion 30, but not with 28.
        List<String> given = Arrays.asList(size, ratio, density, nightMode);
        List<QualifierDir> candidates = new ArrayList<>();
        for (QualifierDir dir : qualifiedDirs) {
            boolean matches = true;
            for (String qualifier : dir.qualifiers) {
                // The &= keeps checking every qualifier, and a single miss excludes the dir.
                matches &= given.contains(qualifier) || isVersionUpTo(qualifier, "v", androidVersion)
                        || isVersionUpTo(qualifier, "z", zennovikVersion);
            }
            if (matches) {
                candidates.add(dir);
            }
        }
        // The default dir goes last, after every matching qualified dir.
        candidates.addAll(getDefaultDir());
        return candidates;
    }

    private static boolean isVersionUpTo(String qualifier, String prefix, int version) {
        // matches needs the whole string to be the prefix plus digits, so v alone or v29a fails. A
        // digit string beyond int range, such as v2147483648, makes parseInt throw
        // NumberFormatException.
        return qualifier.matches(prefix + "\\d+") && Integer.parseInt(qualifier.substring(1)) <= version;
    }

    /**
     * One values dir: its name, its qualifiers and its XML files keyed by file name.
     */
    public static class QualifierDir {

        private String name;
        private List<String> qualifiers;
        private Map<String, Document> files = new HashMap<>();

        QualifierDir(Path dir) throws IOException {
            name = dir.getFileName().toString();
            // values-night-v29 splits into values, night and v29, and dropping the first part
            // leaves night and v29 as the qualifiers.
            List<String> parts = Arrays.asList(name.split("-"));
            qualifiers = parts.subList(1, parts.size());
            try (DirectoryStream<Path> xmlFiles = Files.newDirectoryStream(dir, "*.xml")) {
                for (Path file : xmlFiles) {
                    String fileName = file.getFileName().toString();
                    // The key drops the four characters of .xml, so strings.xml is stored as
                    // strings. The glob above guarantees that suffix.
                    files.put(fileName.substring(0, fileName.length() - 4), Jsoup.parse(file.toFile(), "UTF-8", "", Parser.xmlParser()));
                }
            }
        }

        /**
         * Returns the map itself, so a caller's changes affect later lookups.
         */
        public Map<String, Document> getFiles() {
            return files;
        }
    }
}
