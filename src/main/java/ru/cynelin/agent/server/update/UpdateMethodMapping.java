/*
 * Catalogue of update-server endpoints: each constant pairs a path template, whose two
 * placeholders take a product's project and product name, with the API version that prefixes the
 * path.
 */
package ru.cynelin.agent.server.update;

import ru.cynelin.semver.Version;

public enum UpdateMethodMapping {

    CHANGELOG("projects/%s/products/%s/changelog", 1),
    CHECK("projects/%s/products/%s/updates/check", 2),
    DISTRIB("projects/%s/products/%s/distrib", 2),
    UPDATE("projects/%s/products/%s/updates", 2);

    private String method;
    /**
     * CHANGELOG is served under v1 and the other three under v2.
     */
    private int version;

    UpdateMethodMapping(String method, int version) {
        this.method = method;
        this.version = version;
    }

    public String getMethod() {
        return method;
    }

    public Integer getVersion() {
        return version;
    }

    public String getUrl(UpdateProduct product, Version version) {
        // Appends the version segment: CHECK for project "start", product "cynelin_updater" gives
        // "v2/projects/start/products/cynelin_updater/updates/check/" followed by
        // version.toComparableString().
        return "v" + this.version + "/" + String.format(getMethod(), product.getProject(), product.getProduct()) + "/" + version.toComparableString();
    }

    /**
     * Same path without the trailing version segment: DISTRIB for AGENT gives
     * "v2/projects/ComProxy/products/ComProxyAgent/distrib".
     */
    public String getUrl(UpdateProduct product) {
        return "v" + version + "/" + String.format(getMethod(), product.getProject(), product.getProduct());
    }

}
