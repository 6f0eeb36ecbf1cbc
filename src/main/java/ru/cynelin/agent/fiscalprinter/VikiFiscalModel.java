/*
 * Lists printer models, each with a display name, a name used in the KKT registry, and a firmware
 * family.
 */
package ru.cynelin.agent.fiscalprinter;

public enum VikiFiscalModel {

    VIKI_PRINT_57_K("VIKI Print 57 K"),
    VIKI_PRINT_57_PLUS_K("VIKI Print 57 Plus K"),
    VIKI_PRINT_80_PLUS_K("VIKI Print 80 Plus K"),
    VIKI_PRINT_57_ENVD("VIKI Print 57 ЕНВД"),
    VIKI_PRINT_57_PLUS_ENVD("VIKI Print 57 Plus ЕНВД"),
    VIKI_PRINT_80_PLUS_ENVD("VIKI Print 80 Plus ЕНВД"),
    VIKI_PRINT_57_FN("Вики Принт 57 Ф", "ВИКИ ПРИНТ 57 Ф", FirmwareType.fm16),
    VIKI_PRINT_57_PLUS_FN("Вики Принт 57 Плюс Ф", "ВИКИ ПРИНТ 57 ПЛЮС Ф", FirmwareType.fm16),
    VIKI_PRINT_80_PLUS_FN("Вики Принт 80 Плюс Ф", "ВИКИ ПРИНТ 80 ПЛЮС Ф", FirmwareType.fm16),

    PIRIT_2F("Пирит 2Ф","ПИРИТ 2Ф",FirmwareType.pirit2f),

    UNKNOWN("Неизвестная модель");

    /**
     * Set once by the constructor and exposed unchanged through the getters.
     */
    private String modelName;

    private String kktRegistryName;

    private FirmwareType firmwareType;

    VikiFiscalModel(String modelName, String kktRegistryName, FirmwareType firmwareType) {
        this.modelName = modelName;
        this.kktRegistryName = kktRegistryName;
        this.firmwareType = firmwareType;
    }

    /**
     * Models built with this constructor have a null registry name and FirmwareType.UNKNOWN. Only
     * the three Ф models and PIRIT_2F set both values.
     */
    VikiFiscalModel(String modelName) {
        this(modelName, null, FirmwareType.UNKNOWN);
    }

    public String getModelName() {
        return modelName;
    }

    public String getKktRegistryName() {
        return kktRegistryName;
    }

    public FirmwareType getFirmwareType() {
        return firmwareType;
    }
}
