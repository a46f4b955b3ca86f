/*
 * Fills {{key}} placeholders from values stored with addKeyValue, working on the document's
 * serialized text and parsing the result back as XML. Placeholders with no stored value stay as
 * written. Any exception is printed and null is returned in place of a document.
 */
package ir.zennovik.sdk.xmlmanipulators;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;

public class GlobalMustacheManipulator implements ManipulatorInterface {

    Map<String, String> globalKeyMap = new HashMap<>();

    @Override
    public Document manipulate(Document source, JsonObject data) {

        try {
            //convert document to code string for manipulate on strings
            String code = source.toString();

            // The lazy match means that in "{{a}} and {{b}}" it finds "a" and "b" separately
            // rather than one span.
            Pattern p = Pattern.compile("\\{\\{.+?}}");
            Matcher m = p.matcher(code);

            while (m.find()) {
                // The key is taken as written and matched as plain text in the replaceAll below.
                String key = m.group().replaceAll("\\{\\{", "").replaceAll("}}", "");
                //replace mustache element with value
                if (globalKeyMap.containsKey(key)) {
                    // Replaces every occurrence at once, with $ and \ in the value kept literal;
                    // the matcher still scans the unmodified text.
                    code = code.replaceAll("\\{\\{" + Pattern.quote(key) + "}}", Matcher.quoteReplacement(globalKeyMap.get(key)));
                }
            }
            return Jsoup.parse(code, Parser.xmlParser());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String getName() {
        return "Global Mustache Manipulator";
    }

    @Override
    public int getOrder() {
        return 2;
    }

    public void addKeyValue(String key, String value) {
        globalKeyMap.put(key, value);
    }
}
