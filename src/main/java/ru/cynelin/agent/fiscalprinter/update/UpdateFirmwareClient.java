package ru.cynelin.agent.fiscalprinter.update;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Stand-alone manual tool that downloads a firmware file over HTTP (the URL given as the first
 * argument, or the written one) to a fixed local folder and prints each chunk read.
 */
public class UpdateFirmwareClient {

    private final static int SIZE = 4096;

    public static void main(String[] args) throws Exception {
        String url = args.length > 0 ? args[0] : "http://203.0.113.52:8085/FM16_665.4.2.bin";

        // The file name is taken from the text after the last slash of the URL; an existing file
        // with that name is removed first.
        Path fileName = Paths.get("D:", "2", StringUtils.substringAfterLast(url, "/"));
        FileUtils.deleteQuietly(fileName.toFile());
        int i = 0;
        try (
                BufferedInputStream in = new BufferedInputStream(new URL(url).openStream());
                FileOutputStream fileOutputStream = new FileOutputStream(fileName.toFile())
        ) {
            byte dataBuffer[] = new byte[SIZE];
            int bytesRead;
            // Writes only bytesRead bytes, because the last read may fill just part of the buffer.
            while ((bytesRead = in.read(dataBuffer, 0, SIZE)) != -1) {
                System.out.printf("%03d readed %d bytes%n", ++i, bytesRead);
                fileOutputStream.write(dataBuffer, 0, bytesRead);
            }
        }
    }
}
