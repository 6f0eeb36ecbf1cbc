/*
 * Runs the request/answer exchange with the printer over streams supplied by a subclass. Each
 * command is framed as a SentPacket with a rotating id and written out. The answer is found by
 * polling in() without blocking: bytes are built into packets on a shared stack until one matches
 * the request or is an unsolicited error, and an ENQ probe is sent when the line goes quiet. Each
 * reply is checked for CRC and error code, and error code 1 triggers START_WORK with the printer's
 * own date, then one retry. The stack and id generator are shared by all calls; the main
 * sendRequest is synchronized, and the other overloads go through it.
 */
package ru.cynelin.agent.fiscalprinter.connector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.agent.fiscalprinter.FiscalPrinterException;
import ru.cynelin.agent.fiscalprinter.PiritErrorMsg;
import ru.cynelin.agent.fiscalprinter.connector.packets.Command;
import ru.cynelin.agent.fiscalprinter.connector.packets.InDataPacket;
import ru.cynelin.agent.fiscalprinter.connector.packets.OutDataPacket;
import ru.cynelin.agent.fiscalprinter.connector.packets.Packet;
import ru.cynelin.agent.fiscalprinter.connector.packets.PacketStack;
import ru.cynelin.agent.fiscalprinter.connector.packets.PartialReadPacket;
import ru.cynelin.agent.fiscalprinter.connector.packets.ReadPacket;
import ru.cynelin.agent.fiscalprinter.connector.packets.SentPacket;
import ru.cynelin.utils.time.Timer;

/**
 * Реализует логику до отправки данных в поток
 */
public abstract class PiritConnector implements IPiritConnector {
    private final static Logger log = LoggerFactory.getLogger(PiritConnector.class);

    // Паттерн для поиска символов для дебаг-логов
    private static final Pattern LOG_PATTERN = Pattern.compile("[\\p{Print}]");

    // Таймаут ожидания между байтами
    private static final Duration TIME_OUT_BETWEEN_BYTES = Duration.ofMillis(200);

    /**
     * Keeps the sent and read packets of the current exchange. It is cleared once an answer is
     * taken or a ping fails.
     */
    private final PacketStack packetStack = new PacketStack();
    private final PacketIdGenerator packetId = new PacketIdGenerator();

    /**
     * in() is read only after available() reports data, so reads here never block.
     */
    abstract InputStream in();

    abstract OutputStream out();

    @Override
    public InDataPacket sendRequest(Command command) throws FiscalPrinterException {
        return sendRequest(command, null);
    }

    @Override
    public InDataPacket sendRequest(Command command, int subCommand) throws FiscalPrinterException {
        return sendRequest(command, new OutDataPacket(subCommand));
    }

    @Override
    public synchronized InDataPacket sendRequest(Command command, OutDataPacket dp) throws FiscalPrinterException {
        try {
            return sendRequestInner(command, dp);
        } catch (FiscalPrinterException fpe) {
            // Only code 1 is recovered. The date is read straight from the printer, START_WORK is
            // sent with it, and the command is repeated once. Any failure during that recovery
            // propagates, with non-printer exceptions wrapped in RuntimeException.
            if (fpe.getErrorCode() != 1) throw fpe;
            try {
                LocalDateTime date = getDateInner();
                sendRequestInner(Command.START_WORK, new OutDataPacket(date));

                return sendRequestInner(command, dp); // Повторяем нашу команду
            } catch (FiscalPrinterException fpe2) {
                throw fpe2;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

    }

    @Override
    public boolean isPiritOnline() {
        boolean result = isPiritOnlineStatus();
        log.debug("Fiscal printer is {}", result ? "online" : "offline");
        return result;
    }

    /**
     * Each attempt, a retry included, gets a fresh id from the rotation.
     */
    private InDataPacket sendRequestInner(Command command, OutDataPacket dp) throws FiscalPrinterException {
        SentPacket sentPacket = new SentPacket(command, packetId.getNext(), dp);
        sendPacket(sentPacket);

        return readDataPacket(sentPacket);
    }

    /**
     * Чтобы не зациклиться, дату запрашиваем напрямую
     */
    private LocalDateTime getDateInner() throws FiscalPrinterException {
        try {
            // Date and time are taken from fields 0 and 1 of the reply.
            return sendRequestInner(Command.GET_DATE, null).getDateAndTimeValues(0, 1);
        } catch (FiscalPrinterException fpe) {
            throw fpe;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Write and flush failures become a FiscalPrinterException, which the TCP subclass catches so
     * it can reconnect and resend.
     */
    protected void sendPacket(SentPacket toSent) throws FiscalPrinterException {
        try {
            byte[] sentData = toSent.toBytes();

            out().write(sentData);
            out().flush();
            logWrite(toSent.toString());
        } catch (FiscalPrinterException fpe) {
            log.error("Error on send packet", fpe);
            throw fpe;
        } catch (Exception e) {
            log.error("Error on send packet {}", toSent, e);
            throw new FiscalPrinterException("Error on send packet");
        }
    }

    /**
     * The sent packet is registered first, so unsolicited replies can be told apart from the
     * answer. On success the stack is cleared before validation, which drops unmatched reads. A
     * read timeout arrives as IOException and leaves as FiscalPrinterException.
     */
    private InDataPacket readDataPacket(SentPacket sentPacket) throws FiscalPrinterException {
        packetStack.addSent(sentPacket);

        try {
            ReadPacket readPacket = readPacket(sentPacket);
            packetStack.clear();
            validatePacket(sentPacket, readPacket);

            return readPacket.getDataPacket();
        } catch (FiscalPrinterException fpe) {
            log.error("Error on read packet ({})", sentPacket, fpe);
            throw fpe;
        } catch (Exception e) {
            log.error("Error on read packet ({})", sentPacket);
            throw new FiscalPrinterException("Error on read packet", e);
        }
    }

    private ReadPacket readPacket(SentPacket sentPacket) throws IOException, FiscalPrinterException {
        // The read timeout bounds the whole wait. The ping timeout sets how long the line may stay
        // silent before an ENQ probe, and that probe does not end the wait.
        Timer readPacketTimer = Timer.of(Duration.ofMillis(sentPacket.getCommand().getReadTimeOut()));
        Timer enqTimer = Timer.of(Duration.ofMillis(sentPacket.getCommand().getPingTimeOut()));

        boolean packetRead = false;
        // The loop ends only on a pass past the deadline that read nothing. Packets polled here
        // that are neither the answer nor an async error are dropped.
        while (readPacketTimer.isNotExpired() || packetRead) { // если пакет был уже прочитан, но в стэке не попался, проверяем еще раз

            ReadPacket readPacket = packetStack.pollRead();

            if (readPacket != null) {
                // Ответ на наш пакет или асинхронное сообщение об ошибке
                if (readPacket.isApplicableFor(sentPacket) || isAsyncPacketWithError(readPacket))
                    return readPacket;
            }

            // Для прошивки продлеваем ожидание ответа
            if (sentPacket.getCommand() == Command.WIFI_UPDATE_FIRMWARE) {
                // Restarting this timer on every pass means no ENQ probe is sent during this
                // command; the read timeout still applies.
                enqTimer.restart();
            }

            packetRead = readNextPacket();
            if (!packetRead && enqTimer.isExpired()) {
                checkPiritStillOnline();
                enqTimer.restart();
            }
        }

        throw new FiscalPrinterException("Error on read packet");
    }

    /**
     * Sends ENQ up to three times, waiting 200 ms each. An ACK is consumed and ends the check. A
     * SYN is consumed and retried without using up an attempt. Any other packet stays on the stack
     * for readPacket. Exceptions are only logged, and no result is reported.
     */
    private void checkPiritStillOnline() {
        try {
            Timer enqTimer = Timer.of(TIME_OUT_BETWEEN_BYTES);
            int countOfAttempts = 3;
            while (countOfAttempts > 0) {
                enqTimer.restart();
                sendData(Packet.ENQ);
                boolean needReduce = true;
                while (enqTimer.isNotExpired()) {
                    if (!readNextPacket()) {
                        continue;
                    }

                    ReadPacket packet = packetStack.peekRead();
                    if (packet == ReadPacket.ACK) {
                        packetStack.pollRead();
                        // Пирит на связи
                        return;
                    }

                    if (packet != ReadPacket.SYN) {
                        // Пирит может и есть, но не отвечает
                        return;
                    }
                    packetStack.pollRead();
                    needReduce = false;
                    break;
                }

                if (needReduce) {
                    countOfAttempts--;
                }
            }
        } catch (Exception e) {
            log.error("Error on checking Pirit is online ({})", e.getMessage());
        }
    }

    /**
     * @return true если пакет был прочитан, иначе false
     */
    private boolean readNextPacket() throws IOException, FiscalPrinterException {
        // Reads at most one byte per call. STX starts a full packet, ACK and NAK both enter the
        // stack as ReadPacket.ACK, and any other byte is discarded. With no input it yields,
        // because its callers spin on it.
        if (in().available() > 0) {
            int read = in().read();

            if (read == Packet.STX) {
                packetStack.addRead(readOutFullSTXPacket()); // Парсим полный пакет
                return true;
            } else if (read == Packet.ACK || read == Packet.NAK) { // ACK или NAK
                logDebugResponse(read);
                packetStack.addRead(ReadPacket.ACK);
                return true;
            } else { // Неизвестный ответ игнорируем
                log.debug("unexpected response (ignored)");
                logDebugResponse(read);
            }
        } else {
            Thread.yield();
        }
        return false;
    }

    private ReadPacket readOutFullSTXPacket() throws IOException, FiscalPrinterException {
        // The 200 ms timer restarts on each byte, so only a gap between bytes, not the total
        // length, can abort the packet with an IOException.
        Timer nextByteTimer = Timer.of(TIME_OUT_BETWEEN_BYTES);
        PartialReadPacket partialPacket = new PartialReadPacket();
        partialPacket.append(Packet.STX);

        while (nextByteTimer.isNotExpired()) {
            if (in().available() > 0) {
                partialPacket.append(in().read());

                if (partialPacket.isPacketComplete()) {
                    ReadPacket readPacket = partialPacket.toCompletePacket();
                    logRead(readPacket.toString());

                    return readPacket;
                } else {
                    nextByteTimer.restart(); // Тут мы получили очередной байт значит не прошел нужный интервал
                }
            } else {
                Thread.yield();
            }
        }

        if (!partialPacket.isEmpty()) { //непустой пакет
            log.warn("Incomplete packet");
            logDebugResponse(partialPacket.toString());
        }

        throw new IOException("TimeOut read of data");
    }

    /**
     * An error packet that matches nothing in the sent stack is returned in place of the answer,
     * so the caller still sees the printer's error.
     */
    private boolean isAsyncPacketWithError(ReadPacket response) {
        return packetStack.notInSent(response) &&
                response.hasError();
    }

    /**
     * Any failure counts as offline. The stack is cleared so that expected replies which never
     * arrive do not affect the next request.
     */
    private boolean isPiritOnlineStatus() {
        try {
            log.debug("Trying to connect to printer");
            sendRequest(Command.GET_STATUS_AS_PING);

            return true;
        } catch (Exception e) {
            log.error("Error on checking Pirit is online ({})", e.getMessage());
            packetStack.clear(); // считаем что нам не придут те пакеты, на которые мы расчитывали
            return false;
        }
    }

    /**
     * Проверка пакета на корректность завершения операции
     */
    private void validatePacket(SentPacket sentPacket, ReadPacket readPacket) throws FiscalPrinterException {
        // CRC is checked before the error code, so the code of a corrupted reply is never trusted.
        if (!readPacket.isCRCValid()) {
            log.error("Invalid CRC calculated ({}) on received packet {}", readPacket.getCalculatedCRC(), readPacket);

            throw new FiscalPrinterException("ошибка чтения данных");
        }

        int errorCode = readPacket.getErrorCode();
        if (errorCode != 0 && !isSpecialResponse(errorCode, readPacket.getCommand(), sentPacket.getCommand())) {
            log.error("Error {} on received packet {}", readPacket.getErrorCode(), readPacket);

            String errorMessage = null;
            // Codes 1 and 3 get a detailed lookup, which is skipped when the failing command is
            // the lookup itself so it cannot recurse. The code stays on the exception for the
            // code-1 recovery in sendRequest.
            if ((errorCode == 1 || errorCode == 3) && sentPacket.getCommand() != Command.GET_DETAILED_ERROR_INFO) {
                errorMessage = getDetailedErrorMessage();
            }

            if (errorMessage == null) {
            	errorMessage = PiritErrorMsg.getErrorMessage(errorCode);
            }
            
            throw new FiscalPrinterException(errorMessage, errorCode);
        }

    }

    private String getDetailedErrorMessage() {
        try {
            // Uses the inner send, so an error code 1 here cannot trigger START_WORK recovery,
            // whose date request would ask for details again.
            InDataPacket inDataPacket = sendRequestInner(Command.GET_DETAILED_ERROR_INFO, new OutDataPacket(0x01));
            // A detailed code of 0 means no detail, so the generic message is used. Text in field
            // 2 takes precedence over the local table.
            int detailedCode = inDataPacket.getIntValue(1);
            if (detailedCode == 0) {
                return null;
            }

            String detailedMessage = inDataPacket.getStringValueNull(2);
            if (detailedMessage != null) {
                return detailedMessage;
            }

            return PiritErrorMsg.getDetailedErrorMessage(detailedCode);
        } catch (Exception e) {
            log.error("Exception on getting detailed error", e);

            return null;
        }
    }

    /**
     * Treats some non-zero codes as success, but only when the reply's command matches the one
     * sent. Those cases are RESTART answered with its own command code, and 0x60 for the two OFD
     * transport commands.
     */
    private boolean isSpecialResponse(int errorCode, Command receivedCommand, Command expectedCommand) {
        return (receivedCommand == expectedCommand)
                && (isRestartResponse(errorCode, receivedCommand) || isOFDTransportResponse(errorCode, receivedCommand));
    }

    private boolean isOFDTransportResponse(int errorCode, Command commandCode) {
        return errorCode == 0x60 &&
                (commandCode == Command.WRITE_OFD_ANSWER || commandCode == Command.SEND_OFD_DOCUMENT);
    }

    private boolean isRestartResponse(int errorCode, Command commandCode) {
        return commandCode == Command.RESTART && (errorCode == Command.RESTART.getCode());
    }


    private void logDebugCommand(int command) {
        logWrite(PacketHelper.formatToHex(command));
    }

    private void logDebugResponse(String text) {
        logRead(convertDebugLog(text));
    }

    private void logDebugResponse(int response) {
        logRead(PacketHelper.formatToHex(response));
    }

    private void logRead(String msg) {
        log.debug("<-- {}", msg);
    }

    private void logWrite(String msg) {
        log.debug("--> {}", msg);
    }

    /**
     * Chars up to 255 that fall outside the ASCII printable range become {HH}, so FS (28) gives
     * "{1C}". Printable ASCII and chars above 255, such as Cyrillic, pass through unchanged.
     */
    public static String convertDebugLog(String text) {
        StringBuilder sb = new StringBuilder();

        for (char c : text.toCharArray()) {

            if (c <= 255 && !LOG_PATTERN.matcher(String.valueOf(c)).matches()) {
                sb.append('{').
                        append(PacketHelper.formatToHex(c)).
                        append('}');
            } else {
                sb.append(c);
            }
        }

        return sb.toString();
    }

    /**
     * Sends one control byte, such as ENQ. An IOException becomes a FiscalPrinterException so the
     * TCP subclass can reconnect.
     */
    protected void sendData(int data) throws FiscalPrinterException {
        try {
            out().write(data);
            out().flush();
            logDebugCommand(data);
        } catch (IOException e) {
            log.warn("Exception on send data", e);
            throw new FiscalPrinterException("Ошибка отправки данных");
        }
    }
}
