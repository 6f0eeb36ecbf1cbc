/*
 * Translates integer error codes into fixed Russian-language messages through two independent
 * static lookups, one for a general code and one for a detailed code. Neither method keeps state
 * or depends on call order. Each is a plain switch with a default branch for codes that are not
 * listed.
 */
package ru.cynelin.agent.fiscalprinter;

public class PiritErrorMsg {

    /**
     * Never returns null. Listed codes are 0–19, 32, 33, 65–75, 80–82, 84 and 96–99. Any gap, such
     * as 20–31, 34–64, 76–79, 83 or 85–95, and any negative code falls to the default "unknown"
     * text.
     */
    public static String getErrorMessage(int errorCode) {
        switch (errorCode) {
            // Code 0 also maps to a text, so a caller always gets a message even when there is no
            // error.
            case 0:
                return "Команда выполнена без ошибок";
            case 1:
                return "Функция невыполнима при данном статусе ККМ";
            case 2:
                return "В команде указан неверный номер функции";
            case 3:
                return "Некорректный формат или параметр команды";
            case 4:
                return "Переполнение буфера коммуникационного порта";
            case 5:
                return "Таймаут при передаче байта данных";
            case 6:
                return "В протоколе указан неверный пароль";
            case 7:
                return "Ошибка контрольной суммы в команде";
            case 8:
                return "Конец бумаги";
            case 9:
                return "Принтер не готов";
            case 10:
                return "Текущая смена больше 24 часов";
            case 11:
                return "Разница во времени, ККМ и указанной в команде начала работы, больше 8 минут";
            case 12:
                return "Вводимая дата более ранняя, чем дата последней фискальной операции";
            case 13:
                return "Неверный пароль доступа к ФП";
            case 14:
                return "Отрицательный результат";
            case 15:
                return "Для выполнения команды необходимо закрыть смену";
            case 16:
                return "Нет запрошенных данных";
            case 17:
                return "Ошибка контрольной ленты";
            case 18:
                return "Ошибка отправки данных в ОФД";
            case 19:
                return "Критическая ошибка обновления";
            case 32:
                return "Фатальная ошибка ККМ";
            case 33:
                return "Нет свободного места в фискальной памяти ККМ";
            case 65:
                return "Некорректный формат или параметр команды ЭКЛЗ/ФН";
            case 66:
                return "Некорректное состояние ФН";
            case 67:
                return "Ошибка ФН";
            case 68:
                return "Ошибка криптопроцессора в составе ФН";
            case 69:
                return "Исчерпан временной ресурс использования ФН";
            case 70:
                return "ФН переполнен";
            case 71:
                return "Неверные дата или время";
            // Code 72 returns exactly the same text as code 16, so the returned string alone
            // cannot tell these two codes apart.
            case 72:
                return "Нет запрошенных данных";
            case 73:
                return "Некорректные параметры команды";
            // Codes 74, 97 and 98 fall through to one shared message, just as 80 and 99 do further
            // down.
            case 74:
            case 97:
            case 98:
                return "Нет ответа от ФН";
            case 75:
                return "Ошибка при обмене данными с ЭКЛЗ/ФН";
            case 80:
            case 99:
                return "Превышен размер данных TLV";
            case 81:
                return "Нет транспортного соединения";
            case 82:
                return "Исчерпан ресурс криптопроцессора ФН";
            case 84:
                return "Исчерпана память хранения документов для ОФД";
            case 96:
                return "Неверное сообщение от ОФД";
            // Unlisted codes, for example 20 or 83, end up here rather than throwing.
            default:
                return "Неизвестная ошибка";
        }
    }

    /**
     * Unlike getErrorMessage, this returns null for code 0. Codes 6, 10, 31, 32, anything above 34
     * and negatives return the literal "ERROR_STATE_FP". A caller that checks only for null
     * therefore detects only code 0.
     */
    public static String getDetailedErrorMessage(int errorCode) {
        switch (errorCode) {
            case 1:
                return "Не была вызвана функция \"Начало работы\"";
            case 2:
                return "Нефискальный режим";
            case 3:
                return "Архив ФН закрыт";
            case 4:
                return "ФН не зарегистрирован";
            case 5:
                return "ФН уже зарегистрирован";
            case 7:
                return "Нет изменений для перерегистрации ФН";
            case 8:
                return "Документ не был открыт";
            case 9:
                return "Предыдущий документ не закрыт";
            // This is the only null result in either method, so callers must null-check before
            // using the returned text.
            case 0:
                return null;
            // Codes 11 through 14 share a single message.
            case 11:
            case 12:
            case 13:
            case 14:
                return "Некорректное состояние документа";
            case 15:
                return "Документ закрыт в ФН";
            case 16:
                return "Документ не является продажей (приходом) или возвратом (возвратом прихода)";
            case 17:
                return "Документ не является внесением или изъятием";
            case 18:
                return "Документ не является сервисным";
            case 19:
                return "Документ является сервисным";
            case 20:
                return "Смена не открыта";
            case 21:
                return "Фатальная ошибка ФН";
            // The case labels are not in numeric order (33, 34 and 30 sit among others). This has
            // no effect on the result, because every label is distinct.
            case 33:
                return "Не задано имя кассира";
            case 22:
                return "ФН не в режиме получения документа для ОФД";
            case 23:
                return "Не задан адрес сайта ФНС";
            case 24:
                return "Не задано наименование ОФД";
            case 25:
                return "Не задан ИНН ОФД";
            case 26:
                return "Нулевой итог документа";
            case 27:
                return "Не задано место расчетов";
            case 28:
                return "Не задан номер автомата";
            case 29:
                return "Запрещено добавлять несколько предметов расчета с оплатой кредита";
            case 34:
                return "Есть неотправленные в ОФД документы";
            case 30:
                return "Не задан email отправителя чека";
            // Any code not listed above, for example 6 or 35, gets this fixed marker string
            // instead of a message.
            default:
                return "ERROR_STATE_FP";
        }
    }
}
