/*
 * Holds the relative file-system paths and the user-facing message texts shared across the agent,
 * as static final values on a class that cannot be instantiated. The paths are relative, so they
 * resolve against the process working directory when they are used. Each download target is
 * derived from DOWNLOADS_PATH, which is derived from AGENT_PATH, so changing the agent directory
 * moves all of them. Some message texts contain format placeholders such as %s and %d that a
 * caller must fill, while the rest are shown as they are.
 */
package ru.cynelin.agent.settings;

import java.nio.file.Path;
import java.nio.file.Paths;

public class Constants {

    /**
     * The private constructor stops instantiation, so the class only carries constants.
     */
    private Constants() {
    }


    /**
     * Paths.get("") gives the empty path, and making it absolute yields the working directory.
     */
    public static final Path CURRENT_DIR = Paths.get("");

    /**
     * Relative path jre/bin/java, resolved against the working directory rather than looked up on
     * the system PATH.
     */
    public static final Path JAVA_PATH = Paths.get("jre", "bin", "java");
    /**
     * Private, so it is reachable only through derived paths, for example DOCUMENTS_PATH becomes
     * agent/documents.
     */
    private static final Path AGENT_PATH = Paths.get("agent");
    public static final Path TASKS_PATH = Paths.get("tasks");

    public static final Path DOCUMENTS_PATH = AGENT_PATH.resolve( "documents");
    public static final Path DOWNLOADS_PATH = AGENT_PATH.resolve( "downloads");

    /**
     * These must stay below DOWNLOADS_PATH because static fields initialise in textual order. For
     * example, this one resolves to agent/downloads/client_update.zip.
     */
    public static final Path AGENT_UPDATE_PATH = DOWNLOADS_PATH.resolve( "client_update.zip");
    public static final Path KKT_UPDATE_PATH =DOWNLOADS_PATH.resolve(  "firmware_new.bin");
    public static final Path WIFI_UPDATE_PATH =DOWNLOADS_PATH.resolve(  "wifi_new.bin");
    public static final Path COMPROXY_UPDATE_PATH = DOWNLOADS_PATH.resolve(  "comproxy_update.zip");


    /**
     * The extension includes its leading dot, so it can be appended straight to a base name.
     */
    public static final String TASK_EXTENSION = ".tsk";
    public static final String AGENT_NAME = "CYNELIN_AGENT";
    public static final String AGENT_READABLE_NAME = "Дримкас Агент";
    public static final String COM_PROXY_OFFLINE = "Нет связи со службой маршрутизации ComProxy";
    public static final String PRINTER_OFFLINE = "Нет связи с ККТ";
    public static final String PRINTER_ONLINE = "ККТ подключена";
    /**
     * This template takes a number (%d) followed by a word (%s).
     */
    public static final String FN_NEAR_EXPIRED = "Срок действия ФН истекает через %d %s";
    public static final String FN_EXPIRED = "Срок действия ФН истёк";
    public static final String FN_NEAR_FULL = "ФН заполнен более чем на 90%";
    /**
     * The %s value is placed on a new line after the fixed text.
     */
    public static final String FR_CONNECTED_SUCCESSFUL = "ККТ подключена к «Кабинету Дримкас»\n%s";
    public static final String FR_UNCONNECTED_SUCCESSFUL = "ККТ отключена от «Кабинета Дримкас»";
    public static final String UPDATE_ERROR = "Ошибка работы с сервером обновлений";
    public static final String UPDATE_OK = "Связь с сервером обновлений установлена";
    /**
     * Ends with a newline so that item lines built from UPDATE_READY_ITEM (name %s, version %s)
     * can follow.
     */
    public static final String UPDATE_READY = "Доступно обновление:\n";
    public static final String UPDATE_READY_ITEM = "«%s» (версия %s)";
    public static final String NO_FREE_UPDATE = "Обновление недоступно. %s";
    public static final String UPDATE_SUCCESS = "Обновление успешно установлено";
    public static final String UPDATE_FAIL = "Ошибка установки обновления";
    public static final String NEED_UPDATE_AGENT = "Для работы с «Кабинетом Дримкас» необходимо обновить Агента";
    public static final String UPDATE_IN_PROGRESS = "Установка обновления.\nНе выключайте устройство, Агент может быть перезапущен";
    public static final String UPDATE_DOWNLOAD = "Начата загрузка обновлений\nНе выключайте устройство, Агент может быть перезапущен";
    public static final String NETWORK_DISCONNECT = "Нет доступа к Интернету. Проверьте подключение";
    public static final String REGISTRATION_ERROR = "Ошибка регистрации ККТ:\n%s";
    public static final String CLOSE_FN_ERROR = "Ошибка закрытия ФН:\n%s";
    public static final String KABINET_CONNECTED = "Связь с «Кабинетом Дримкас» установлена";
    public static final String WRONG_FNS_URL = "В ККТ указан некорректный адрес ФНС «%s». Выполните перерегистрацию в Кабинете Дримкас";
    /**
     * Joining two literals with + forms a single compile-time constant that contains an embedded
     * line break.
     */
    public static final String CLOSE_MESSAGE = "Вы уверены, что хотите выключить Дримкас Агент? Если Дримкас Агент будет выключен,\n" +
            "Вы не сможете получать обновления и работать с «Кабинетом Дримкас»";
    public static final String CANT_STOP_COMPROXY = "Не удалось остановить службу ComProxy";
    public static final String COM_PROXY_STARTED = "Служба ComProxy запущена";
    public static final String COM_PROXY_STARTED_AND_UPDATED = "Служба ComProxy обновлена и запущена";
    public static final String COM_PROXY_STOPPED = "Служба ComProxy остановлена";
    public static final String CANT_START_COMPROXY = "Не удалось запустить службу ComProxy";
}
