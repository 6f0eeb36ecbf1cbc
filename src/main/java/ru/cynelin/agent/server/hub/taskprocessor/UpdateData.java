package ru.cynelin.agent.server.hub.taskprocessor;

import java.util.function.Supplier;

import ru.cynelin.agent.server.hub.task.SoftwareType;
import ru.cynelin.agent.server.update.UpdateProduct;
import ru.cynelin.semver.Version;

/**
 * Pairs a software type with an update product and version that are read through suppliers on
 * every getter call. A supplier that computes its value therefore yields the value current at the
 * time of the call. The convenience constructors wrap fixed values in constant suppliers.
 */
public class UpdateData {
    private final SoftwareType softwareType;
    private final Supplier<UpdateProduct> product;
    private final Supplier<Version> version;

    public UpdateData(SoftwareType softwareType, Supplier<UpdateProduct> product, Supplier<Version> version) {
        this.softwareType = softwareType;
        this.product = product;
        this.version = version;
    }

    public UpdateData(SoftwareType softwareType,
                      UpdateProduct product,
                      Supplier<Version> version) {
        this(softwareType, () -> product, version);
    }

    public UpdateData(SoftwareType softwareType, UpdateProduct product, Version version) {
        this(softwareType, product, () -> version);
    }

    public SoftwareType getSoftwareType() {
        return softwareType;
    }

    public Version getVersion() {
        return version.get();
    }

    public UpdateProduct getProduct() {
        return product.get();
    }
}
