/*
 * Description of the host machine: operating system, memory, processor, screen and device fields,
 * set through chained setters that each return this instance. Equality and hashing cover all
 * eleven fields, so two instances match as map keys or set members only when every field matches.
 * Because the setters change fields that hashCode reads, an instance must not be changed while it
 * sits in a hash-based collection.
 */
package ru.cynelin.agent.server.statistics.domain;

import java.util.Objects;

public class SystemInfo {
    private String osName;
    private String osVersion;
    private String osArchitecture;
    /**
     * The int fields memory, screenWidth and screenHeight default to 0 when unset, while cpuCores
     * and cpuLogicalCores stay null.
     */
    private int memory;
    private String cpuName;
    private Integer cpuCores;
    private Integer cpuLogicalCores;
    private int screenWidth;
    private int screenHeight;
    private String deviceName;
    private String deviceVendor;

    public SystemInfo setOsName(String osName) {
        this.osName = osName;
        return this;
    }

    public SystemInfo setOsVersion(String osVersion) {
        this.osVersion = osVersion;
        return this;
    }

    public SystemInfo setOsArchitecture(String osArchitecture) {
        this.osArchitecture = osArchitecture;
        return this;
    }

    public SystemInfo setMemory(int memory) {
        this.memory = memory;
        return this;
    }

    public SystemInfo setCpuName(String cpuName) {
        this.cpuName = cpuName;
        return this;
    }

    public SystemInfo setCpuCores(Integer cpuCores) {
        this.cpuCores = cpuCores;
        return this;
    }

    public SystemInfo setCpuLogicalCores(Integer cpuLogicalCores) {
        this.cpuLogicalCores = cpuLogicalCores;
        return this;
    }

    public SystemInfo setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
        return this;
    }

    public SystemInfo setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
        return this;
    }

    public SystemInfo setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }

    public SystemInfo setDeviceVendor(String deviceVendor) {
        this.deviceVendor = deviceVendor;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing classes instead of using instanceof means a subclass instance never equals a
        // plain SystemInfo, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        SystemInfo that = (SystemInfo) o;
        // The three int fields compare with ==; the rest go through Objects.equals, which treats
        // two nulls as equal, so two fresh instances with nothing set are equal.
        return memory == that.memory &&
                screenWidth == that.screenWidth &&
                screenHeight == that.screenHeight &&
                Objects.equals(osName, that.osName) &&
                Objects.equals(osVersion, that.osVersion) &&
                Objects.equals(osArchitecture, that.osArchitecture) &&
                Objects.equals(cpuName, that.cpuName) &&
                Objects.equals(cpuCores, that.cpuCores) &&
                Objects.equals(cpuLogicalCores, that.cpuLogicalCores) &&
                Objects.equals(deviceName, that.deviceName) &&
                Objects.equals(deviceVendor, that.deviceVendor);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal instances always get equal hash
        // codes.
        return Objects.hash(osName, osVersion, osArchitecture, memory, cpuName, cpuCores, cpuLogicalCores, screenWidth, screenHeight, deviceName, deviceVendor);
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes and numbers are not; a null string prints as
        // 'null' inside the quotes.
        return "SystemInfo{" +
                "osName='" + osName + '\'' +
                ", osVersion='" + osVersion + '\'' +
                ", osArchitecture='" + osArchitecture + '\'' +
                ", memory=" + memory +
                ", cpuName='" + cpuName + '\'' +
                ", cpuCores=" + cpuCores +
                ", cpuLogicalCores=" + cpuLogicalCores +
                ", screenWidth=" + screenWidth +
                ", screenHeight=" + screenHeight +
                ", deviceName='" + deviceName + '\'' +
                ", deviceVendor='" + deviceVendor + '\'' +
                '}';
    }
}
