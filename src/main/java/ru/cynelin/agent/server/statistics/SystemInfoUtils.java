/*
 * Gathers host details for statistics: screen size through AWT; OS, CPU and computer-product data
 * from wmic queries run through the injected CommandLine; and free disk space. Each query asks for
 * /value output and pipes it through findstr to drop blank lines, leaving key=value lines that a
 * switch maps onto SystemInfo setters. Each section catches and logs its own failure, so a failing
 * query leaves only its own fields unset and getSystemInfo still returns an object.
 */
package ru.cynelin.agent.server.statistics;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.agent.configuration.ApplicationContextProvider;
import ru.cynelin.agent.server.statistics.domain.SystemInfo;
import ru.cynelin.agent.utils.commandline.CommandLine;

public class SystemInfoUtils {
  private static final Logger LOG = LoggerFactory.getLogger(SystemInfoUtils.class);

  private static final String OS_CAPTION = "Caption";
  private static final String OS_VERSION = "Version";
  private static final String OS_ARCHITECTURE = "OSArchitecture";
  private static final String OS_MEMORY = "TotalVisibleMemorySize";
  private static final String CPU_NAME = "Name";
  private static final String CPU_CORES = "NumberOfCores";
  private static final String CPU_LOGICAL_CORES = "NumberOfLogicalProcessors";
  private static final String CSPRODUCT_NAME = "Name";
  private static final String CSPRODUCT_VENDOR = "Vendor";

  private static final String OS_COMMAND
      = String.format("wmic os get %s,%s,%s,%s /value | findstr /r /v \"^$\"", OS_CAPTION, OS_VERSION, OS_ARCHITECTURE,
            OS_MEMORY);
  private static final String CPU_COMMAND
      = String.format("wmic cpu get %s,%s,%s /value | findstr /r /v \"^$\"", CPU_NAME, CPU_CORES, CPU_LOGICAL_CORES);
  private static final String CSPRODUCT_COMMAND
      = String.format("wmic csproduct get %s,%s /value | findstr /r /v \"^$\"", CSPRODUCT_VENDOR, CSPRODUCT_NAME);
  private static final int TIMEOUT = 5000;
  /**
   * Set by the listener in the static block and null until then; a query run before that throws,
   * and the exception is caught and logged.
   */
  private static CommandLine commandLine;

  static {
    ApplicationContextProvider.addListener(CommandLine.class, (cl) -> commandLine = cl);
  }

  public static SystemInfo getSystemInfo() {
    SystemInfo info = new SystemInfo();

    setScreenSize(info);

    setOsInfo(info);

    setCpuInfo(info);

    setCsInfo(info);

    return info;
  }

  private static void setOsInfo(SystemInfo info) {
    try {
      commandLine.execCommand(OS_COMMAND, TIMEOUT)
          .stream()
          .map(s -> s.split("="))
          .forEach(s -> {
            // Lines are split on "=", so a value containing "=" is cut at the first one, and a key
            // with no value throws, which leaves the rest of the OS fields unset.
            switch (s[0]) {
              case OS_CAPTION:
                  info.setOsName(StringUtils.trim(s[1]));
                  break;
              case OS_VERSION:
                  info.setOsVersion(s[1]);
                  break;
              case OS_MEMORY:
                  // Divided by 1024 with integer division, so 8388608 becomes 8192; a non-numeric
                  // value throws and ends this section.
                  info.setMemory(Integer.valueOf(s[1]) / 1024);
                  break;
              case OS_ARCHITECTURE:
                  info.setOsArchitecture(s[1]);
                  break;
            }
          });
    } catch (Exception e) {
      LOG.error("Exception on get os info: {}", e.getMessage());
    }
  }

  private static void setCpuInfo(SystemInfo info) {
    try {
      commandLine.execCommand(CPU_COMMAND, TIMEOUT)
          .stream()
          .map(s -> s.split("="))
          .forEach(s -> {
            // The CPU and csproduct queries share the key Name, which is why each query has its
            // own switch; if several lines share a key, the later line overwrites the earlier
            // value.
            switch (s[0]) {
              case CPU_CORES:
                info.setCpuCores(Integer.valueOf(s[1]));
                break;
              case CPU_LOGICAL_CORES:
                info.setCpuLogicalCores(Integer.valueOf(s[1]));
                break;
              case CPU_NAME:
                info.setCpuName(s[1]);
                break;
            }
          });
    } catch (Exception e) {
      LOG.error("Exception on get cpu info: {}", e.getMessage());
    }
  }

  private static void setCsInfo(SystemInfo info) {
    try {
      commandLine.execCommand(CSPRODUCT_COMMAND, TIMEOUT)
          .stream()
          .map(s -> s.split("="))
          .forEach(s -> {
            switch (s[0]) {
              case CSPRODUCT_NAME:
                info.setDeviceName(s[1]);
                break;
              case CSPRODUCT_VENDOR:
                info.setDeviceVendor(s[1]);
                break;
            }
          });
    } catch (Exception e) {
      LOG.error("Exception on get csproduct info: {}", e.getMessage());
    }
  }

  private static void setScreenSize(SystemInfo info) {
    try {
      // Throws in a headless environment; the catch leaves the screen fields unset.
      Dimension systemScreen = Toolkit.getDefaultToolkit().getScreenSize();
      info.setScreenWidth(systemScreen.width)
          .setScreenHeight(systemScreen.height);
    } catch (Exception e) {
      LOG.error("Exception on get screen size: {}", e.getMessage());
    }
  }

  public static Long getFreeSpace() {
    try {
      // Usable space of the file store that holds the working directory, in whole megabytes:
      // 5368709120 bytes gives 5120.
      return Files.getFileStore(Paths.get("")).getUsableSpace() / (1024 * 1024);
    } catch (Exception e) {
      LOG.error("Exception on get free space: {}", e.getMessage());
      // Null marks the value as unknown, as distinct from zero.
      return null;
    }
  }
}
