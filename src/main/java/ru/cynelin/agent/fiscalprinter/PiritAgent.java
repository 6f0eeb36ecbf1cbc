/*
 * Wraps an IPiritConnector with one method per device operation. Each method sends a Command, with
 * a subcommand number or an OutDataPacket of positional fields, through pc.sendRequest, then reads
 * reply fields by index from the returned InDataPacket. FiscalPrinterException is rethrown
 * unchanged, and any other exception is wrapped in RuntimeException; startWork instead swallows
 * device errors except code 12. Registration and archive closing share fillRegistrationData to
 * turn the reply into FiscalRegistrationData. lastDocumentHasOfdConfirmation first calls
 * getLastFiscalDocumentNumber and then queries the archive with that number.
 */
package ru.cynelin.agent.fiscalprinter;

import static java.lang.Long.parseLong;
import static org.apache.commons.lang3.BooleanUtils.toInteger;
import static org.apache.commons.lang3.StringUtils.EMPTY;
import static ru.cynelin.agent.common.FFDVersion.FFD_v1_2;
import static ru.cynelin.agent.common.WorkMode.AUTOMATIC;
import static ru.cynelin.agent.fiscalprinter.PiritUtils.formatCashierName;
import static ru.cynelin.agent.fiscalprinter.PiritUtils.setBit;

import java.time.LocalDate;
import java.time.LocalDateTime;

import org.apache.commons.lang3.tuple.Pair;

import ru.cynelin.agent.common.Cashier;
import ru.cynelin.agent.common.TaxMode;
import ru.cynelin.agent.common.WorkMode;
import ru.cynelin.agent.common.registration.RegistrationData;
import ru.cynelin.agent.fiscalprinter.connector.IPiritConnector;
import ru.cynelin.agent.fiscalprinter.connector.packets.Command;
import ru.cynelin.agent.fiscalprinter.connector.packets.InDataPacket;
import ru.cynelin.agent.fiscalprinter.connector.packets.OutDataPacket;

public class PiritAgent {
    /**
     * The single connector used by every request; this class adds no locking around it.
     */
    private final IPiritConnector pc;

    public PiritAgent(IPiritConnector pc) {
        this.pc = pc;
    }

    public long getLastFiscalDocumentNumber() throws FiscalPrinterException {
        try {
            // Subcommand 3 of GET_FN_INFO; reply field 1 is parsed as a long, and a non-numeric
            // value ends up wrapped in RuntimeException.
            return parseLong(pc.sendRequest(Command.GET_FN_INFO, 3).getStringValue(1));
        } catch (FiscalPrinterException fpe) {
            // Device errors keep their own type and error code; only other failures are turned
            // into unchecked exceptions.
            throw fpe;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Получение номера смены, на которой пробит последний фискальный документ
     */
    public long getShiftNumber(boolean isShiftOpened) throws FiscalPrinterException {
        try {
            long result = pc.sendRequest(Command.GET_COUNTERS, 1).getLongValue(1);
            // With no open shift the counter is reduced by one, e.g. a counter of 42 returns 41.
            return isShiftOpened ? result : result - 1;
        } catch (FiscalPrinterException fpe) {
            throw fpe;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

     public void openShift() throws FiscalPrinterException {
        try {
            // Sends the counters request and discards the reply.
            pc.sendRequest(Command.GET_COUNTERS, 1);
        }  catch (FiscalPrinterException fpe) {
            throw fpe;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Получение номера смены ККТ
     */
    public long getShiftNumber() throws FiscalPrinterException {
        try {
            return pc.sendRequest(Command.GET_COUNTERS, 1).getLongValue(1);
        } catch (FiscalPrinterException fpe) {
            throw fpe;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Установка времени и старт работы
     */
    public void startWork(LocalDateTime date) throws FiscalPrinterException {
        // Only FiscalPrinterException is caught here, so other exceptions propagate unwrapped.
        try {
            pc.sendRequest(Command.START_WORK, new OutDataPacket(date));
        } catch (FiscalPrinterException fpe) {
            // пробрасывается только ошибка с кодом 12, остальные игнорируются
            if (fpe.getErrorCode() == 12)
                throw fpe;
        }
    }

    /**
     * Открыть смену в ФН.
     */
    public void openShiftInFN(Cashier cashier) throws FiscalPrinterException {
        try {
            OutDataPacket dp = new OutDataPacket(formatCashierName(cashier, true));
            pc.sendRequest(Command.OPEN_SHIFT_IN_FN, dp);
            // Runs after the shift-open command succeeds, so a failure here propagates even though
            // the device already accepted the shift opening.
            openShift();
          } catch (FiscalPrinterException fpe) {
          throw fpe;
            } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Возвращает дату первого неотправленного в ОФД фискального документа.
     */
    public LocalDate getFirstUnsentDocumentDate() throws FiscalPrinterException {
        try {
            // Subcommand 7 returns the unsent-document information; field 4 holds the date, and
            // getOFDDocumentsCount reads field 2 of the same reply with its own request.
            return pc.sendRequest(Command.GET_FN_INFO, 7).getDateValue(4);
        } catch (FiscalPrinterException fpe) {
            throw fpe;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Возвращает количество фискальных документов, не отправленных в ОФД
     * */
    public long getOFDDocumentsCount() throws FiscalPrinterException {
        try {
            return pc.sendRequest(Command.GET_FN_INFO, 7).getLongValue(2);
        } catch (FiscalPrinterException fpe) {
            throw fpe;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Возвращает текст фискального документа из архива ФН
     */
    public String getArchiveDocument(long documentNumber) throws FiscalPrinterException {
        try {
            // Subcommand 11 followed by the document number; the archive text is read from reply
            // field 1.
            OutDataPacket dp = new OutDataPacket(11).putLongValue(documentNumber);
            return pc.sendRequest(Command.GET_FN_INFO, dp).getStringValueNull(1);
        } catch (FiscalPrinterException fpe) {
            throw fpe;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Закрытие архива ФН
     */
    public FiscalRegistrationData closeFN(Cashier cashier) throws FiscalPrinterException {
        try {
            // The reply carries the closing document's number, sign and date, extracted by
            // fillRegistrationData.
            InDataPacket dataPacket = pc.sendRequest(Command.CLOSE_FN_ARCHIVE, new OutDataPacket(formatCashierName(cashier, true)));
            return fillRegistrationData(dataPacket);
        } catch (FiscalPrinterException fpe) {
            throw fpe;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void clearFNArchive() throws FiscalPrinterException {
        try {
                // The request carries no payload.
                pc.sendRequest(Command.CLEAR_FN_ARCHIVE);
          }  catch (FiscalPrinterException fpe) {
            throw fpe;
        } catch (Exception e) {
              throw new RuntimeException(e);
        }
    }

    /**
     * Регистрация ККТ с ФН
     */
    public FiscalRegistrationData fnRegistration(RegistrationData data, int maxRequisitesLength, boolean newRegistration) throws FiscalPrinterException {
        try {
            // The device reads fields by position, so this order must be kept: subcommand from the
            // registration type, registration number, INN, tax mode mask, work mode mask, cashier
            // name.
            OutDataPacket dp = new OutDataPacket(data.getType().getCommand())
                .putStringValue(data.getRegNumber())
                .putStringValue(data.getInn())
                .putLongValue(TaxMode.toMask(data.getTaxModes()))
                .putLongValue(WorkMode.toMask(data.getWorkModes()))
                .putStringValue(formatCashierName(data.getCashier(), true));

            // When newRegistration is false, only the first six fields are sent.
            if (newRegistration) {
                Pair<String, String> organization = data.getOrganizationName(maxRequisitesLength);
                Pair<String, String> address = data.getOrganizationAddress(maxRequisitesLength);
                // Bit 0 is 1 when AUTOMATIC is among the work modes; for FFD 1.2 bits 1 to 3 add
                // marked goods, pawnshop and insurance, e.g. automatic plus marked goods gives 3.
                long automat = toInteger(data.getWorkModes().contains(AUTOMATIC));

                if (data.getFfdVersion() == FFD_v1_2) {
                    automat = setBit(automat, 1, data.isUseMarkedGoods());
                    automat = setBit(automat, 2, data.isUseLombard());
                    automat = setBit(automat, 3, data.isUseInsurance());
                }

                // In autonomous mode the provider name is sent empty and the autonomous INN
                // replaces the provider's INN.
                dp.putDateAndTimeValues(data.getDateTime())
                    .putStringValue(organization.getLeft()) // 4 - полное наименование организации
                    .putStringValue(organization.getRight())   // 5 - сокращенное наименование организации
                    .putStringValue(address.getLeft())      // 6 - адрес
                    .putStringValue(address.getRight())     // 7 - описание адреса
                    .putStringValue(data.getPaymentPlace())  // 8 - место применения
                    .putStringValue("000000000000")  // 9 - адрес в интернет
                    .putStringValue(data.isAutonomic() ? EMPTY : data.getProvider().getName())  // 10 - Наименование организации или провайдера ОФД
                    .putStringValue(data.isAutonomic() ? data.getAutonomicInn() : data.getProvider().getInn())  // 11 - ИНН ОФД.
                    .putStringValue(data.getOfdSenderEmail()) // 12 - адрес отправителя чека
                    .putStringValue(data.getOfdFnsURL()) // 13 - адрес интернет ресурса сервиса проверки чеков ФНС
                    .putLongValue(automat)
                    .putIntValue(data.getFfdVersion().getId()); // версия ФФД
            }

            return fillRegistrationData(pc.sendRequest(Command.FN_REGISTRATION, dp));
        } catch (FiscalPrinterException fpe) {
            throw fpe;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reply field 0 is the document number, field 1 the fiscal sign, and fields 2 and 3 the date
     * and time.
     */
    private FiscalRegistrationData fillRegistrationData(InDataPacket dp) {
        FiscalRegistrationData registrationData = new FiscalRegistrationData();
        registrationData.setFiscalDocumentNumber(dp.getLongValueNull(0));
        registrationData.setFiscalDocumentSign(dp.getStringValueNull(1));
        // A failed date/time parse is swallowed, so the number and sign are still returned with
        // the registration date left unset.
        try {
        registrationData.setRegistrationDateTime(dp.getDateAndTimeValues(2, 3));
        } catch (Exception e) {
        }
        return registrationData;
    }

    /**
     * Отчет о текущем состоянии расчетов
     * */
    public void printCurrentFNReport(Cashier cashier) throws FiscalPrinterException {
        try {
            OutDataPacket dp = new OutDataPacket(formatCashierName(cashier, true));
            pc.sendRequest(Command.PRINT_CURRENT_FN_REPORT, dp);
        } catch (FiscalPrinterException fpe) {
            throw fpe;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    /** Печать фискального документа из ФН
    * */
    public void printFNDocument(long docNumber) throws FiscalPrinterException {
        try {
            // The document number itself forms the packet.
            OutDataPacket dp = new OutDataPacket(docNumber);
            pc.sendRequest(Command.PRINT_FN_DOCUMENT, dp);
        } catch (FiscalPrinterException fpe) {
            throw fpe;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**Технологическое обнуление
     */
    public void technologicalReset(LocalDateTime date) throws FiscalPrinterException {
        try {
            OutDataPacket dp = new OutDataPacket(date);
            pc.sendRequest(Command.TECHNOLOGICAL_RESET, dp);
        }  catch (FiscalPrinterException fpe) {
            throw fpe;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Проверяет признак скорого заполнения памяти фискального накопителя
     */
    boolean isFnAlmostFull() throws FiscalPrinterException {
        try {
            // Subcommand 2 of GET_FN_INFO; bit 2 of reply field 3 is the almost-full flag.
            return PiritUtils.hasBit(pc.sendRequest(Command.GET_FN_INFO, 2).getIntValue(3),2);
        } catch (FiscalPrinterException fpe) {
            throw fpe;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Получить статус отправки в ОФД последнего документа
     */
    public boolean lastDocumentHasOfdConfirmation() {
        try {
            // Two round trips: the last document number is fetched first, then its archive entry
            // is requested with subcommand 11.
            OutDataPacket dp = new OutDataPacket(11).putLongValue(getLastFiscalDocumentNumber());
            // Reply field 0 equal to 1 counts as confirmed; any other value returns false.
            return pc.sendRequest(Command.GET_FN_INFO, dp).getIntValue(0) == 1;
        } catch (FiscalPrinterException fpe) {
            throw fpe;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }
}
