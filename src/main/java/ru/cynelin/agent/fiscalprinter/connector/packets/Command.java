package ru.cynelin.agent.fiscalprinter.connector.packets;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Перечисление всех команд для работы с принтером
 */
@SuppressWarnings("unused")
public enum Command {
    /**
     * Lookups for codes absent from the map return this entry; its code -1 never matches a real
     * response code.
     */
    UNSUPPORTED(-1),                      // Неизвестная команда
    GET_STATUS(0x00, 1000),               // Запрос статуса ККТ
    /**
     * Clones reuse the original's code and timeouts but stay a separate constant, so callers can
     * choose behaviour while the wire code is identical.
     */
    GET_STATUS_AS_PING(GET_STATUS),       // Запрос статуса ККТ как пинг
    GET_COUNTERS(0x01),                   // Запрос счетчиков ККТ
    /**
     * Clone with its own timeouts: 3000 ms to read, 700 ms to ping, instead of the original's
     * values.
     */
    GET_LITE_COUNTERS(GET_COUNTERS, 3000, 700),   // Запрос урезанных счётчиков ККТ
    GET_INFO(0x02, 3000),                 // Запрос информации о ККТ
    GET_INFO_LITE(GET_INFO, 3000, 700),   // Запрос информации о ККТ
    GET_WIFI_VERSION(GET_INFO, 10000, 1000),   // Получить версию прошивки WiFi модуля
    GET_RECEIPT_DATA(0x03, 3000),         // Запрос данных документа
    GET_PRINTER_STATUS(0x04, 3000),       // Запрос расширенного статуса ККТ
    GET_SERVICE_INFO(0x05),               // Получить сервисную информацию ККТ
    GET_DETAILED_ERROR_INFO(0x06),        // Запрос полной информации об ошибке ФР

    START_WORK(0x10),                     // Начать работу
    GET_CONFIGURATION_TABLE(0x11),        // Считать конфигурационную таблицу
    SET_CONFIGURATION_TABLE(0x12),        // Записать в конфигурационную таблицу
    GET_DATE(0x13),                       // Считать дату и время ККТ
    SET_DATE(0x14),                       // Записать дату и время ККТ
    SET_LOGO(0x15),                       // Записать в память программатора логотип
    REMOVE_LOGO(0x16),                    // Удалить логотип

    PRINT_X_REPORT(0x20),                 // Напечатать отчет без гашения
    PRINT_Z_REPORT(0x21, 60000),          // Напечатать отчет с гашением
    PRINT_CONTROL_TAPE(0x22),             // Напечатать контрольную ленту
    OPEN_SHIFT_IN_FN(0x23, 20000),        // Открыть смену в ФН
    SET_KTN_DATA(0x24),                   // Синхронизировать время ККТ и передать TcpIp настройки сетевой карты

    OPEN_DOCUMENT(0x30),                  // Открыть документ
    CLOSE_DOCUMENT(0x31, 120000),         // Закрыть документ
    CANCEL_DOCUMENT(0x32, 120000),        // Аннулировать документ целиком

    PRINT_STRING(0x40),                   // Напечатать строку
    PRINT_BARCODE(0x41),                  // Напечатать штрихкод
    ADD_ITEM(0x42),                       // Добавить позицию в документ
    SUBTOTAL(0x44),                       // Получить итог чека и вид оплаты
    ADD_DISCOUNT(0x45),                   // Добавить скидку или надбавку (в %)
    ADD_PAYMENT(0x47),                    // Добавить платеж и рассчитать итоговую сумму
    ADD_MONEY_IN_OUT(0x48),            // Добавить выручку/инкассацию
    PRINT_REQUISITE(0x49),                // Напечатать реквизит
    OPEN_CHECK_COPY(0x53),                // Открыть копию чека
    PRINT_OFD_REQUISITE(0x57),            // Напечатать реквизит из массива ответа ОФД
    PRINT_CORRECTION(0x58, 30000),        // Напечатать кассовый чек коррекции
    PRINT_CURRENT_FN_REPORT(0x59, 30000), // Напечатать текущий отчет из фискальной памяти ФН

    FN_REGISTRATION(0x60, 60000),         // Регистрация в ФН / перерегистрация ККТ
    TECHNOLOGICAL_RESET(0x63, 60000),     // Технологическое обнуление
    CLOSE_FN_ARCHIVE(0x71, 60000),        // Закрыть архив ФН
    PRINT_FN_DOCUMENT(0x73),              // Напечатать документ из фискальной памяти ФН
    WRITE_OFD_ANSWER(0x77),               // Записать в буфер ответ ОФД

    GET_FN_INFO(0x78, 30000),             // Получить информацию о ФН
    SEND_OFD_DOCUMENT(0x79, 60000),       // Отправить документ или буфер в ОФД
    // Работа с Денежным ящиком
    OPEN_MONEY_DRAWER(0x80),              // Открыть денежный ящик
    STATUS_MONEY_DRAWER(0x81, 1000),      // Получить статус денежного ящика
    /**
     * Longer waits than the plain drawer status: 20000 ms read and 10000 ms ping versus 1000 and
     * the default 3000.
     */
    STATUS_MONEY_DRAWER_FOR_NORMALIZE(STATUS_MONEY_DRAWER, 20000, 10000), // Получить статус денежного ящика

    BEEP(0x82),                           // Подать звуковой сигнал

    WIFI_UPDATE_FIRMWARE(0x87, 300000),   // Просить ККТ обновить прошивку WiFi модуля

    AUTHORIZATION(0x90, 60000),           // Авторизация
    READ_EKLZ_DATA(0x91),                 // Считать данные ЕКЛЗ

    CLEAR_FN_ARCHIVE(0x9B, 60000),        // Очистить архив ФН
    RESTART(0x9C, 30000),                 // Рестарт ккм (перезагрузка принтера)
    PRINT_LAST_Z_REPORT(0xA1),            // Напечатать последний Z-отчет

    GET_KKT_CASH_INFO(0xA6),              // Получить информацию о кассе
    SET_KKT_REGISTERED(0xA8),             // Сохранить данные регистрации ККТ
    GET_KKT_REGISTERED(0xA9),             // Получить данные регистрации ККТ
    GET_KKT_REGISTER_DATA(0xA7),          // Получить данные рег.данные ККТ

    SET_RESOLVED_OFD_IP(0x9F, 1000),      // Передать ККТ IP-адрес ОФД
    KEY_ACTIVATION(0xAA, 15000),          // Активация лицензии на расширение функциональности ККТ
    ;

    /**
     * Defaults in milliseconds, used when a constructor does not set its own value.
     */
    private static final long READ_TIME_OUT = 5000; // время таймаута ожидания ответа от ККТ
    private static final long PING_TIME_OUT = 3000; // время таймаута пинга ККТ
    /**
     * Filled once in the static block; only original commands are keys, so a code maps back to the
     * original, never a clone.
     */
    private static Map<Integer, Command> codeToCommandMap = new HashMap<>();
    private int code;
    private Command clonedFrom;
    private long readTimeOut = READ_TIME_OUT;
    private long pingTimeOut = PING_TIME_OUT;

    Command(int code) {
        this.code = code;
    }

    /**
     * Copies both timeouts of the original; the original must be declared earlier, or it would
     * still be null here.
     */
    Command(Command clonedFrom) {
        this(clonedFrom, clonedFrom.getReadTimeOut(), clonedFrom.getPingTimeOut());
    }

    /**
     * Takes the code from the original and records it, which keeps the clone out of the code
     * lookup map.
     */
    Command(Command clonedFrom, long readTimeOut, long pingTimeOut) {
        this(clonedFrom.getCode(), readTimeOut, pingTimeOut);
        this.clonedFrom = clonedFrom;
    }

    Command(int code, long readTimeOut, long pingTimeOut) {
        this.code = code;
        this.readTimeOut = readTimeOut;
        this.pingTimeOut = pingTimeOut;
    }

    /**
     * Ping timeout stays at the 3000 ms default.
     */
    Command(int code, long readTimeOut) {
        this.code = code;
        this.readTimeOut = readTimeOut;
    }

    public int getCode() {
        return code;
    }

    public long getReadTimeOut() {
        return readTimeOut;
    }

    public long getPingTimeOut() {
        return pingTimeOut;
    }

    static {
        // В карту попадают только исходные команды, клоны делят с ними код
        Arrays.stream(values())
            .filter(c -> c.clonedFrom == null)
            .forEach(c -> {
                // putIfAbsent keeps the first declared command if two originals ever share a code.
                codeToCommandMap.putIfAbsent(c.getCode(), c);
            });
    }

    /**
     * Unknown codes give UNSUPPORTED rather than null, so callers need no null check.
     */
    public static Command getCommand(int command) {
        return codeToCommandMap.getOrDefault(command, UNSUPPORTED);
    }
}
