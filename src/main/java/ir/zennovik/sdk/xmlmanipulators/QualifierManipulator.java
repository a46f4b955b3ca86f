package ir.zennovik.sdk.xmlmanipulators;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

public class QualifierManipulator implements ManipulatorInterface {

    @Override
    public Document manipulate(Document source, JsonObject data) {
        try {
            //convert document to code string for manipulate on strings
            String code = source.toString();
            List<QualifierManager.QualifierDir> candidateDirs;

            //if data is not null extract data and get candidate dirs from qualifier manager
            if (data != null) {
                // Every one of these keys must exist in data, or the call throws and the method
                // returns the source as it came.
                candidateDirs = QualifierManager.getInstance().getCandidateDirs(
                        data.get("size").getAsString(),
                        data.get("ratio").getAsString(),
                        data.get("density").getAsString(),
                        data.get("night_mode").getAsString(),
                        data.get("android_version").getAsInt(),
                        data.get("zennovik_version").getAsInt()
                );
            } else {
                candidateDirs = QualifierManager.getInstance().getDefaultDir();
            }

            Pattern p = Pattern.compile("@@(.*?\\/.*?)\"");
            Matcher m = p.matcher(code);

            //for each @@ tag in layout
            while (m.find()) {

                String key = m.group(1);
                // The key needs a file/id form; a dir without that file is passed over.
                String[] split = key.split("/");
                String value = "";

                //for each dir in candidates
                for (QualifierManager.QualifierDir dir : candidateDirs) {
                    //search in selected dir file for mustache key
                    Document file = dir.getFiles().get(split[0]);
                    if (file == null) {
                        continue;
                    }
                    Elements elements = file.select("#" + split[1]);
                    if (elements.size() > 0) {
                        // A value attribute wins over the element text.
                        if (elements.get(0).hasAttr("value")) {
                            value = elements.get(0).attr("value");
                        } else {
                            value = elements.get(0).text();
                        }
                        break;
                    }
                }
                //replace mustache element with value
                code = code.replaceAll("@@" + Pattern.quote(key), Matcher.quoteReplacement(value));
            }
            return Jsoup.parse(code, Parser.xmlParser());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return source;
    }

    @Override
    public String getName() {
        return "Qualifier Manipulator";
    }

    @Override
    public int getOrder() {
        return 1;
    }
}
