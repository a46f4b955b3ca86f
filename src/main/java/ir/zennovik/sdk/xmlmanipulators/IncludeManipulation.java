package ir.zennovik.sdk.xmlmanipulators;

import com.google.gson.JsonObject;

import ir.zennovik.sdk.FileUtils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

/**
 * Runs at order 0, so includes are expanded before qualifier and mustache substitution.
 */
public class IncludeManipulation implements ManipulatorInterface {
    @Override
    public Document manipulate(Document source, JsonObject data) {

        //get all include elements
        Elements includeNodes = source.select("include");

        //for each include node
        for (Element includeNode : includeNodes) {

            String layoutPath = includeNode.attr("layout");
            //the layouts this include was expanded from, as |path| entries
            String parents = includeNode.attr("parents");
            try {
                //read layout file in a string
                String file = FileUtils.readFile(layoutPath);
                //if parent node exist in HTML, and the layout is not one that this include came from
                if (includeNode.parent() != null && !parents.contains("|" + layoutPath + "|")) {

                    //parse layout HTML and convert to document
                    Document document = Jsoup.parse(file, Parser.xmlParser());

                    //for each node in each <include> tag
                    for (Element nodeData : includeNode.children()) {

                        //if node have <src> attr then load file (wildcard for layout)
                        if (nodeData.hasAttr("src")) {
                            // src wins over value when a child has both; the key attribute is
                            // matched as plain text.
                            String dataFile = FileUtils.readFile(nodeData.attr("src"));
                            document.html(
                                    document.html()
                                            .replaceAll("\\{\\{" + Pattern.quote(nodeData.attr("key")) + "}}", Matcher.quoteReplacement(dataFile))
                            );

                        } else if (nodeData.hasAttr("value")) {
                            document.html(
                                    document.html()
                                            .replaceAll("\\{\\{" + Pattern.quote(nodeData.attr("key")) + "}}", Matcher.quoteReplacement(nodeData.attr("value")))
                            );
                        }
                    }
                    // The filled layout goes in as markup right after the include, so any include
                    // inside it is found on the next pass, marked with the layouts it came from.
                    document.select("include").attr("parents", parents + "|" + layoutPath + "|");
                    includeNode.after(document.html());
                }
            } catch (URISyntaxException | IOException e) {
                e.printStackTrace();
            }
            //remove <include> tag after processing, also when its layout could not be read
            includeNode.remove();
        }

        //re manipulate if modified document has another <include> tag
        if (source.select("include").size() > 0) {
            // Repeats until no include is left; an include of a layout it came from is dropped.
            manipulate(source, data);
        }

        return source;
    }

    @Override
    public String getName() {
        return "includeManipulator";
    }

    @Override
    public int getOrder() {
        return 0;
    }
}
