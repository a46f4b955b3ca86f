/*
 * Tests the include, global mustache and qualifier manipulators on small documents parsed with
 * jsoup's XML parser. The qualifier tests depend on the class-path values dirs read by
 * QualifierManager: values, values-hdpi, values-night and a dir qualified by night and v29. The
 * layouts tests depend on files under layouts such as main.xml and self.xml.
 */
package ir.zennovik.sdk.xmlmanipulators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;
import org.junit.Test;

public class ManipulatorsTest {

    private static Document xml(String code) {
        return Jsoup.parse(code, Parser.xmlParser());
    }

    @Test
    public void includesAreFilledFromValueAndSrcAndExpandedWhenNested() {
        // main.xml includes header.xml with a value child and a src child
        Document page = new IncludeManipulation().manipulate(xml("<root><include layout=\"layouts/main.xml\"/></root>"), null);

        assertTrue(page.select("include").isEmpty());
        // The reference stays raw because IncludeManipulation alone does not resolve @@ values.
        assertEquals("@@strings/subtitle", page.select("header").attr("subtitle"));
        assertEquals("Hello from the body", page.select("header > text").attr("value"));
    }

    @Test
    public void anUnreadableOrSelfIncludeIsDroppedAndTheRestRendered() {
        // The unreadable include is removed, while its sibling kept is still rendered.
        Document page = new IncludeManipulation().manipulate(xml("<root><include layout=\"layouts/missing.xml\"/><kept/></root>"), null);

        assertTrue(page.select("include").isEmpty());
        assertEquals(1, page.select("kept").size());

        // self.xml includes itself: it is expanded once
        page = new IncludeManipulation().manipulate(xml("<root><include layout=\"layouts/self.xml\"/></root>"), null);
        assertTrue(page.select("include").isEmpty());
        // Exactly one self element shows that the self include was expanded once and then stopped.
        assertEquals(1, page.select("self").size());
    }

    @Test
    public void globalKeysAreReplacedEverywhereAndUnsetKeysStay() {
        GlobalMustacheManipulator manipulator = new GlobalMustacheManipulator();
        manipulator.addKeyValue("app_name", "Demo");
        Document page = manipulator.manipulate(xml("<a name=\"{{app_name}}\">{{app_name}} {{unset}}</a>"), null);

        assertEquals("Demo", page.select("a").attr("name"));
        // Only set keys are replaced, in attributes and text alike, and an unset key stays as
        // literal text.
        assertEquals("Demo {{unset}}", page.select("a").text());
    }

    private static Document resolve(String density, String nightMode, int androidVersion) {
        // Size normal, ratio long and zennovik_version 1 are fixed, so only density, night mode
        // and Android version vary between cases.
        JsonObject device = new Gson().fromJson("{\"size\":\"normal\",\"ratio\":\"long\",\"density\":\"" + density
                + "\",\"night_mode\":\"" + nightMode + "\",\"android_version\":" + androidVersion + ",\"zennovik_version\":1}", JsonObject.class);
        return resolve(device);
    }

    private static Document resolve(JsonObject data) {
        // Each call builds a new manipulator over the same two references, title and subtitle.
        return new QualifierManipulator().manipulate(xml("<a title=\"@@strings/title\" subtitle=\"@@strings/subtitle\"/>"), data);
    }

    @Test
    public void theMostSpecificMatchingDirWins() {
        // At version 30 the night and v29 dir matches, since 29 <= 30, and it sorts first because
        // it has two qualifiers.
        assertEquals("Demo by night on v29", resolve("mdpi", "night", 30).select("a").attr("title"));
    }

    @Test
    public void dirsWhoseQualifiersDoNotMatchAreNotUsed() {
        // At 28, v29 fails and values-night answers. With notnight no night dir matches, so the
        // default values dir answers.
        assertEquals("Demo by night", resolve("mdpi", "night", 28).select("a").attr("title"));
        assertEquals("Demo", resolve("mdpi", "notnight", 30).select("a").attr("title"));
    }

    @Test
    public void aMissingIdOrFileFallsBackToTheDefaultDir() {
        // values-night has no subtitle; values-hdpi, checked before values-night, has no strings file
        Document page = resolve("hdpi", "night", 28);

        assertEquals("Demo by night", page.select("a").attr("title"));
        assertEquals("Have a good day", page.select("a").attr("subtitle"));
    }

    @Test
    public void nullDataUsesTheDefaultDir() {
        // Null data skips the device match and reads the default dir only.
        assertEquals("Demo", resolve(null).select("a").attr("title"));
    }

    @Test
    public void dataMissingAKeyLeavesTheLayoutAsItCame() {
        JsonObject device = new Gson().fromJson("{\"night_mode\":\"night\"}", JsonObject.class);
        // With size and the other keys absent, no lookup happens, and even the default dir's title
        // is not applied.
        assertEquals("@@strings/title", resolve(device).select("a").attr("title"));
    }
}
