/*
 * Holds one paid-feature license read from the device: a numeric code, a status bitmask and an
 * expiry date. The description comes from LICENSE_NAMES by code index when the code fits the
 * table, else the passed text. Status bit 0 marks an activated license and bit 1 separates active
 * from expired. getLicenseName maps codes to display names, and getForbiddenText uses it to build
 * the message shown when the feature may not be used. Equality and hashing use only code and
 * expiry date.
 */
package ru.cynelin.agent.fiscalprinter;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import lombok.Getter;
import org.apache.commons.lang3.StringUtils;

public class LicenseInfo {
    public static final int TAX_20 = 1;
    public static final int FFD_1_05 = 3;
    public static final int SALE_MARKED = 4;
    public static final int FFD_1_1 = 6;

    public static final int ALL = 0;
    public static final int EDO = 5;
    public static final int RENEW_SUBSCRIPTION = 8;
    public static final int EGAIS_MRP = 9;
    public static final int EGAIS_ACCEPTANCE = 10;
    public static final int INTERNET_TRADING = 11;

    /**
     * Six codes: 0, 5, 8, 9, 10 and 11.
     */
    public static final List<Integer> CYNELIN_KEY_CODES = Arrays.asList(ALL, EDO, RENEW_SUBSCRIPTION,
        EGAIS_MRP, EGAIS_ACCEPTANCE, INTERNET_TRADING);


    /**
     * Indexed by license code, so entry order matters: twelve names cover codes 0 to 11.
     */
    private static final String[] LICENSE_NAMES = {
        "Всё включено",
        "НДС 20%",
        "Дримкас ОФД",
        "ФФД 1.05 с 1 июля 2019",
        "Продажа маркированной продукции",
        "Приемка маркированной продукции",
        "ФФД 1.1",
        "Дрикас Старт",
        "Подписка на Дримкас Ключ",
        "ЕГАИС контроль МРЦ",
        "Документооборот ЕГАИС",
        "Применение ККТ в интернете"
    };

    @Getter
    private final Integer code;
    private final String description;
    private final int status;
    @Getter
    private final LocalDate expireDate;

  public LicenseInfo(Integer code, int status, String description, LocalDate expireDate) {
        this.code = code;
        this.status = status;
        // For codes inside the table the description argument is ignored and the table name is
        // used.
        this.description = code < LICENSE_NAMES.length ? LICENSE_NAMES[code] : description;
        this.expireDate = expireDate;
    }

    public LicenseInfo(int code) {
        // Status 0 sets neither bit, so the license counts as not activated and not expired.
        this(code, 0 /* не активно */, null, null);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LicenseInfo that = (LicenseInfo) o;
        // Status and description are left out, so two licenses with the same code and expiry but
        // different status are equal.
        return Objects.equals(code, that.code) &&
            Objects.equals(expireDate, that.expireDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(code, expireDate);
    }

    public String getDescription() {
        return description;
    }

    public boolean isActivated() {
        return PiritUtils.hasBit(status, 0);
    }

    public boolean isActive() {
        // Active requires both bit 0 and bit 1; status 3 is active, status 1 is expired.
        return PiritUtils.hasBit(status, 0) && PiritUtils.hasBit(status, 1);
    }

    public boolean isExpired() {
        return PiritUtils.hasBit(status, 0) && !PiritUtils.hasBit(status, 1);
    }

    /**
     * Codes past the table build a throwaway LicenseInfo with a null description, so the blank
     * fallback applies, e.g. code 15 gives "Услуга №15".
     */
    public static String getLicenseName(int i) {
        if (i > LICENSE_NAMES.length - 1)
            return StringUtils.defaultIfBlank(new LicenseInfo(i).getDescription(), "Услуга №" + i);
        // Codes 1, 3, 4, 6 and 8 share one group name, codes 5, 9 and 10 share another, and the
        // remaining table codes (0, 2, 7, 11) return their own table names.
        switch (i) {
            case LicenseInfo.TAX_20:
            case LicenseInfo.FFD_1_05:
            case LicenseInfo.SALE_MARKED:
            case LicenseInfo.FFD_1_1:
            case LicenseInfo.RENEW_SUBSCRIPTION:
                return "Дримкас Ключ";
            case LicenseInfo.EDO:
            case LicenseInfo.EGAIS_MRP:
            case LicenseInfo.EGAIS_ACCEPTANCE:
                return "Дримкас Учёт";
            default:
                return LICENSE_NAMES[i];
        }
    }

    public String getForbiddenText() {
        if(isActive())
            return "";
        // Non-breaking spaces keep the words of the phrase on one line; the expired text is chosen
        // only when bit 0 is set without bit 1, otherwise the not-activated text is used.
        return String.format(isExpired()
                ? "Платная\u00a0функция\u00a0«%s» истекла"
                : "Платная\u00a0функция\u00a0«%s» не\u00a0активирована",
            getLicenseName(code));
    }
}
