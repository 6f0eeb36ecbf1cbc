/*
 * Contract for a printer connection: open it, send a command with an optional subcommand or data
 * packet and receive the parsed answer, check the link, and close it. Closing through
 * AutoCloseable lets callers use try-with-resources.
 */
package ru.cynelin.agent.fiscalprinter.connector;

import ru.cynelin.agent.fiscalprinter.FiscalPrinterException;
import ru.cynelin.agent.fiscalprinter.connector.packets.Command;
import ru.cynelin.agent.fiscalprinter.connector.packets.InDataPacket;
import ru.cynelin.agent.fiscalprinter.connector.packets.OutDataPacket;

public interface IPiritConnector extends AutoCloseable {
    InDataPacket sendRequest(Command command) throws FiscalPrinterException;

    default InDataPacket sendStatusRequest() throws FiscalPrinterException {
        return sendRequest(Command.GET_STATUS);
    }

    InDataPacket sendRequest(Command command, int subCommand) throws FiscalPrinterException;

    InDataPacket sendRequest(Command command, OutDataPacket dp) throws FiscalPrinterException;

    void open() throws FiscalPrinterException;

    @Override
    void close();

    boolean connected();

    boolean isPiritOnline();
}
