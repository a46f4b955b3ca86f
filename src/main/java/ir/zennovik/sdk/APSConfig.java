package ir.zennovik.sdk;

/**
 * The application's configuration, stored by ZennovikApplication.run.
 */
public class APSConfig {
}
