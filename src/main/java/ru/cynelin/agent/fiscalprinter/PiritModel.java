/*
 * Lists device models, each tied to a VikiFiscalModel, and resolves a constant either from that
 * fiscal model or from an integer index. Constants built with a suffix carry a plain index and an
 * FN index of 0. Those built without one carry only an FN index, with a plain index of 0 and a
 * four-space suffix. Both lookups fall back to UNKNOWN when nothing matches.
 */
package ru.cynelin.agent.fiscalprinter;

import java.util.stream.Stream;

public enum PiritModel {
    VIKI_PRINT_57_K(11, "K", VikiFiscalModel.VIKI_PRINT_57_K),
    VIKI_PRINT_57_PLUS_K(12, "L", VikiFiscalModel.VIKI_PRINT_57_PLUS_K),
    VIKI_PRINT_80_PLUS_K(13, "M", VikiFiscalModel.VIKI_PRINT_80_PLUS_K),
    VIKI_PRINT_57_ENVD(14, "N", VikiFiscalModel.VIKI_PRINT_57_ENVD),
    VIKI_PRINT_57_PLUS_ENVD(15, "O", VikiFiscalModel.VIKI_PRINT_57_PLUS_ENVD),
    VIKI_PRINT_80_PLUS_ENVD(16, "P", VikiFiscalModel.VIKI_PRINT_80_PLUS_ENVD),
    VIKI_PRINT_57_FN(3, VikiFiscalModel.VIKI_PRINT_57_FN),
    VIKI_PRINT_57_PLUS_FN(4, VikiFiscalModel.VIKI_PRINT_57_PLUS_FN),
    VIKI_PRINT_80_PLUS_FN(5, VikiFiscalModel.VIKI_PRINT_80_PLUS_FN),
    PIRIT_2F(8, VikiFiscalModel.PIRIT_2F),
    UNKNOWN(0, "", VikiFiscalModel.UNKNOWN);

    private int modelIndex;
    private int modelFNIndex;   // model index with FN
    private String modelSuffix;
    private VikiFiscalModel fiscalModel;

    PiritModel(int modelIndex, String modelSuffix, VikiFiscalModel fiscalModel) {
        this.modelIndex = modelIndex;
        this.modelSuffix = modelSuffix;
        this.fiscalModel = fiscalModel;
    }

    /**
     * Because this delegates with plain index 0, the three FN models, PIRIT_2F and UNKNOWN all
     * share modelIndex 0. The suffixed constants and UNKNOWN keep the default modelFNIndex of 0.
     */
    PiritModel(int modelFNIndex, VikiFiscalModel fiscalModel) {
        this(0, "    ", fiscalModel);
        this.modelFNIndex = modelFNIndex;
    }

    public int getModelIndex() {
        return modelIndex;
    }

    public int getModelFNIndex() {
        return modelFNIndex;
    }

    /**
     * Scans in declaration order and returns the first constant whose fiscal model is the same
     * reference, or UNKNOWN if none matches.
     */
    public static PiritModel getModelByFiscalModel(VikiFiscalModel fiscalModel) {
        for (PiritModel model : PiritModel.values()) {
            if (model.getFiscalModel() == fiscalModel) {
                return model;
            }
        }
        return UNKNOWN;
    }

    /**
     * The useFN flag picks which field is compared. For example, (12, false) gives
     * VIKI_PRINT_57_PLUS_K and (5, true) gives VIKI_PRINT_80_PLUS_FN. Index 0 matches several
     * constants, and findAny may return any of them.
     */
    public static PiritModel getModelByIndex(int index, boolean useFN) {
        return Stream.of(PiritModel.values())
                .filter(m -> (!useFN && m.getModelIndex() == index) || (useFN && m.getModelFNIndex() == index))
                .findAny().orElse(UNKNOWN);
    }

    public VikiFiscalModel getFiscalModel() {
        return fiscalModel;
    }

    public String getModelName() {
        return fiscalModel.getModelName();
    }

    /**
     * Returns a single letter for the K and ENVD models, four spaces for the FN models and
     * PIRIT_2F, and an empty string for UNKNOWN.
     */
    public String getModelSuffix() {
        return modelSuffix;
    }
}
