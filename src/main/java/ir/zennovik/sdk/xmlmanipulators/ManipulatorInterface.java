package ir.zennovik.sdk.xmlmanipulators;

import com.google.gson.JsonObject;

import org.jsoup.nodes.Document;

/**
 * A layout manipulator; manipulators are applied in getOrder order and are unique by getName.
 */
public interface ManipulatorInterface {

    Document manipulate(Document source, JsonObject data);

    String getName();

    /**
     * Lower values run first in DemoMiniApp.render.
     */
    int getOrder();
}
