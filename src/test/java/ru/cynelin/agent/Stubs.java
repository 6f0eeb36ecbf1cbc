package ru.cynelin.agent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.fasterxml.jackson.databind.JsonNode;

import org.apache.commons.io.FileUtils;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import ru.cynelin.agent.configuration.AgentConfiguration;
import ru.cynelin.agent.server.ServerMapper;

/**
 * Starts the stand-ins of stubs/ on free ports of 127.0.0.1 and, once per test run, the agent's
 * own Spring context pointed at them from agent.ini and ComProxy.ini in the working directory.
 */
public final class Stubs {

    public static final Path ROOT = Paths.get(System.getProperty("project.root", ".."));
    public static final Path DATA = Paths.get("stub-data").toAbsolutePath();
    public static final int DEVICE_PORT = freePort();
    public static final int HUB_PORT = freePort();
    public static final int UPDATE_PORT = freePort();
    public static final int STATISTICS_PORT = freePort();
    /** Where agent.ini has the WiFi printers looked for; the hub's port answers, but not as a printer. */
    public static final int[] WIFI_PORTS = {freePort(), freePort(), HUB_PORT};
    private static Process device;
    private static Process hub;
    private static AnnotationConfigApplicationContext context;

    private Stubs() {
    }

    public static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs stubs/&lt;script&gt; with python3 and waits for its first line, printed once it listens.
     */
    public static Process start(String script, String... args) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList("python3", ROOT.resolve("stubs").resolve(script).toString()));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line = reader.readLine();
        if (line == null || !line.contains("127.0.0.1")) {
            throw new IllegalStateException(script + " did not start: " + line);
        }
        new Thread(() -> reader.lines().forEach(l -> { })).start();
        return process;
    }

    public static Process startDevice(int port, String... options) throws IOException {
        List<String> args = new ArrayList<>(Arrays.asList(String.valueOf(port), "--state", DATA.resolve("device-" + port + ".json").toString()));
        args.addAll(Arrays.asList(options));
        return start("device.py", args.toArray(new String[0]));
    }

    /** (Re)starts the register the agent's context talks to, keeping its saved state. */
    public static synchronized void startDevice(String... options) throws Exception {
        stopDevice();
        device = startDevice(DEVICE_PORT, options);
    }

    public static synchronized void stopDevice() throws Exception {
        if (device != null) {
            device.destroy();
            device.waitFor(10, TimeUnit.SECONDS);
            device = null;
        }
        // The ComProxy stand-in may have started the register itself.
        new ProcessBuilder("pkill", "-f", "device.py " + DEVICE_PORT).start().waitFor();
        waitFor(() -> {
            try (java.net.Socket socket = new java.net.Socket("127.0.0.1", DEVICE_PORT)) {
                return false;
            } catch (IOException e) {
                return true;
            }
        });
    }

    /** (Re)starts the hub stand-in; it keeps its state but forgets every handshake. */
    public static synchronized void startHub() throws Exception {
        if (hub != null) {
            hub.destroy();
            hub.waitFor(10, TimeUnit.SECONDS);
        }
        hub = start("hub.py", String.valueOf(HUB_PORT), "--data", DATA.resolve("hub").toString());
    }

    public static JsonNode hubState() throws IOException {
        return ServerMapper.INSTANCE.getMapper().readTree(new URL("http://127.0.0.1:" + HUB_PORT + "/state"));
    }

    /** Queues a task for the hub's next poll. */
    public static void dropTask(String type, String data) throws IOException {
        Files.write(DATA.resolve("hub/tasks/" + System.nanoTime() + ".json"),
                ("{\"type\":\"" + type + "\",\"data\":" + data + "}").getBytes(StandardCharsets.UTF_8));
    }

    public static synchronized AnnotationConfigApplicationContext context() throws Exception {
        if (context == null) {
            Files.createDirectories(DATA);
            Files.deleteIfExists(DATA.resolve("device-" + DEVICE_PORT + ".json"));
            startDevice("--fns-url", "nalog.example");
            FileUtils.deleteDirectory(DATA.resolve("hub").toFile());
            startHub();
            Path agentUpdates = Files.createDirectories(DATA.resolve("updates/ComProxy/ComProxyAgent"));
            Files.write(agentUpdates.resolve("1.1.0.json"), "{\"version\":\"1.1.0\",\"file\":\"agent.zip\"}".getBytes(StandardCharsets.UTF_8));
            Files.write(agentUpdates.resolve("agent.zip"), new byte[]{1, 2, 3});
            start("update.py", String.valueOf(UPDATE_PORT), "--data", DATA.resolve("updates").toString());
            start("statistics.py", String.valueOf(STATISTICS_PORT), "--data", DATA.resolve("statistics").toString());
            // The ComProxy service stand-in lays out its folder on the first query; its route goes to our register.
            new ProcessBuilder("wmic", "service", "get", "PathName").start().waitFor();
            Files.write(DATA.resolve("comproxy/ComProxy.ini"), ("agent_data_port = " + DEVICE_PORT + "\nphysical_port = COM3\n")
                    .getBytes(StandardCharsets.UTF_8));
            Files.write(Paths.get("agent.ini"), String.join("\n",
                    "hub_host = http://127.0.0.1", "hub_port = " + HUB_PORT, "hub_password = agent-secret",
                    "update_host = http://127.0.0.1", "update_port = " + UPDATE_PORT,
                    "statistics_host = http://127.0.0.1", "statistics_port = " + STATISTICS_PORT,
                    "wifi_hosts = 127.0.0.1", "wifi_ports = " + WIFI_PORTS[0] + "," + WIFI_PORTS[1] + "," + WIFI_PORTS[2],
                    "poll_interval = 3600", "cash_info_interval = 3600", "check_updates_interval = 3600",
                    "hub_online_interval = 3600", "hub_offline_interval = 3600",
                    "check_fns_url_init_delay = 60", "check_fns_url_interval = 60", "").getBytes(StandardCharsets.UTF_8));
            context = new AnnotationConfigApplicationContext(AgentConfiguration.class);
        }
        return context;
    }

    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (condition.getAsBoolean()) return true;
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }
}
