/*
 * Fixed set of update targets, each a project and product name pair used to fill the path
 * templates of UpdateMethodMapping. The constructor is private, so the six constants are the only
 * instances and can be compared by identity; equals is not overridden.
 */
package ru.cynelin.agent.server.update;

public class UpdateProduct {

    private static final String START_PROJECT = "start";
    private static final String COMPROXY_PROJECT = "ComProxy";
    private static final String CONNECT_PROJECT = "connect";
    private static final String FISGO_PROJECT = "fisgo";

    /**
     * AGENT and COMPROXY share the ComProxy project and differ only by product name, as FM16 and
     * PIRIT firmware do under the connect project.
     */
    public static final UpdateProduct CYNELIN_UPDATER = new UpdateProduct(START_PROJECT, "cynelin_updater");
    public static final UpdateProduct AGENT = new UpdateProduct(COMPROXY_PROJECT, "ComProxyAgent");
    public static final UpdateProduct COMPROXY = new UpdateProduct(COMPROXY_PROJECT, "ComProxy");
    public static final UpdateProduct FM16_FIRMWARE = new UpdateProduct(CONNECT_PROJECT, "fm16");
    public static final UpdateProduct PIRIT_FIRMWARE = new UpdateProduct(CONNECT_PROJECT, "pirit2f");
    public static final UpdateProduct WIFI_FIRMWARE = new UpdateProduct(FISGO_PROJECT, "wifi-module");

    private final String project;
    private final String product;

    private UpdateProduct(String project, String product) {
        this.project = project;
        this.product = product;
    }

    public String getProject() {
        return project;
    }

    public String getProduct() {
        return product;
    }

}
