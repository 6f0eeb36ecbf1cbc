/*
 * Holds the parameters of one registration as a mutable object, filled through chained setters
 * that each return the same instance. The registration type is fixed when the object is built.
 * Most fields start null, but a few have defaults: both mode sets start empty, the FFD version
 * starts at FFD_v1_05, and marked goods start enabled. isAutonomic is derived from the work modes.
 * getOrganizationName and getOrganizationAddress turn the name or address into two centered lines
 * of a caller-chosen width.
 */
package ru.cynelin.agent.common.registration;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

import ru.cynelin.agent.common.Cashier;
import ru.cynelin.agent.common.FFDVersion;
import ru.cynelin.agent.common.OfdProvider;
import ru.cynelin.agent.common.TaxMode;
import ru.cynelin.agent.common.WorkMode;

public class RegistrationData {
    /**
     * Final and set only by the constructor, so a different type needs a new instance.
     */
    private final RegistrationType type;
    private String regNumber;
    private String inn;
    /**
     * Starts empty so that code reading the modes before setTaxModes is called gets an empty set
     * rather than null.
     */
    private Set<TaxMode> taxModes = Collections.emptySet();
    /**
     * Starts empty so isAutonomic can be called before setWorkModes; passing null to the setter
     * would make isAutonomic throw NullPointerException.
     */
    private Set<WorkMode> workModes = Collections.emptySet();
    private Cashier cashier;
    private LocalDateTime dateTime;
    private String name;
    private String address;
    private String paymentPlace;
    private String autonomicInn;
    private String ofdSenderEmail;
    private String ofdFnsURL;
    private String automatNumber;
    private String qrCodeURL;
    private String factoryNumber;
    private OfdProvider provider;
    private String kpp;
    /**
     * Default FFD version, kept unless setFfdVersion replaces it.
     */
    private FFDVersion ffdVersion = FFDVersion.FFD_v1_05;
    /**
     * Marked goods are enabled unless setUseMarkedGoods(false) is called; the lombard and
     * insurance flags start false.
     */
    private boolean useMarkedGoods = true;
    private boolean useLombard;
    private boolean useInsurance;

    public RegistrationData(RegistrationType type) {
        this.type = type;
    }

    public String getRegNumber() {
        return regNumber;
    }

    public RegistrationData setRegNumber(String regNumber) {
        this.regNumber = regNumber;
        return this;
    }

    public String getInn() {
        return inn;
    }

    public RegistrationData setInn(String inn) {
        this.inn = inn;
        return this;
    }

    public Set<TaxMode> getTaxModes() {
        return taxModes;
    }

    public RegistrationData setTaxModes(Set<TaxMode> taxModes) {
        // Stores the caller's set reference as given, so later changes the caller makes to that
        // set show through here.
        this.taxModes = taxModes;
        return this;
    }


    public Set<WorkMode> getWorkModes() {
        return workModes;
    }

    public RegistrationData setWorkModes(Set<WorkMode> workModes) {
        this.workModes = workModes;
        return this;
    }

    public Cashier getCashier() {
        return cashier;
    }

    public RegistrationData setCashier(Cashier cashier) {
        this.cashier = cashier;
        return this;
    }

    public LocalDateTime getDateTime() {
        return dateTime;
    }

    public RegistrationData setDateTime(LocalDateTime dateTime) {
        this.dateTime = dateTime;
        return this;
    }

    public String getName() {
        return name;
    }

    public RegistrationData setName(String name) {
        this.name = name;
        return this;
    }

    public String getAddress() {
        return address;
    }

    public RegistrationData setAddress(String address) {
        this.address = address;
        return this;
    }

    public String getPaymentPlace() {
        return paymentPlace;
    }

    public RegistrationData setPaymentPlace(String paymentPlace) {
        this.paymentPlace = paymentPlace;
        return this;
    }

    public String getAutonomicInn() {
        return autonomicInn;
    }

    public RegistrationData setAutonomicInn(String autonomicInn) {
        this.autonomicInn = autonomicInn;
        return this;
    }

    public String getOfdSenderEmail() {
        return ofdSenderEmail;
    }

    public RegistrationData setOfdSenderEmail(String ofdSenderEmail) {
        this.ofdSenderEmail = ofdSenderEmail;
        return this;
    }

    public String getOfdFnsURL() {
        return ofdFnsURL;
    }

    public RegistrationData setOfdFnsURL(String ofdFnsURL) {
        this.ofdFnsURL = ofdFnsURL;
        return this;
    }

    public RegistrationType getType() {
        return type;
    }

    /**
     * Splits the text into at most two lines, each centered to maxLength, and drops any text
     * beyond the second line. requisite must be non-null, because its length is read first.
     */
    Pair<String, String> splitRequisiteCentered(String requisite, int maxLength) {
        if (requisite.length() <= maxLength) {
            // The text fits on one line, so the second line is empty.
            return Pair.of(centerRequisite(requisite, maxLength), "");
        }

        // wrap the string at the last space that fits
        int pos = StringUtils.lastIndexOf(requisite.substring(0, maxLength), " ");
        // If there is no space, or the only space is at index 0, the code falls back to a hard cut
        // at maxLength.
        if (pos < 1 || pos > maxLength) {
            pos = maxLength;
        }
        // The space at pos is skipped after a word wrap; a hard cut keeps every character.
        // Example: "ab cdef" with maxLength 4 gives "ab " and "cdef".
        int next = pos < maxLength ? pos + 1 : pos;
        // The second line starts at next and holds at most maxLength characters. For example,
        // "abcdefghij" with maxLength 4 has no space, so the lines are "abcd" and "efgh", and "ij"
        // is lost.
        return Pair.of(centerRequisite(requisite.substring(0, pos), maxLength),
                centerRequisite(StringUtils.substring(requisite, next, next + maxLength), maxLength));
    }

    private String centerRequisite(String str, int maxLength) {
        // Blank or null input gives "" instead of a run of padding spaces, which keeps an empty
        // second line empty. StringUtils.center pads both sides with spaces and returns text
        // longer than maxLength unchanged.
        return StringUtils.isBlank(str) ? "" : StringUtils.center(str, maxLength);
    }

    public Pair<String, String> getOrganizationName(int maxLength) {
        // Throws if no name has been set, since splitRequisiteCentered reads its length.
        return splitRequisiteCentered(name, maxLength);
    }

    public Pair<String, String> getOrganizationAddress(int maxLength) {
        return splitRequisiteCentered(address, maxLength);
    }

    public boolean isAutonomic() {
        // True when the work mode set contains AUTONOMIC; RegistrationEntity uses this to decide
        // how the provider fields are copied.
        return workModes.contains(WorkMode.AUTONOMIC);
    }

    public String getAutomatNumber() {
        return automatNumber;
    }

    public RegistrationData setAutomatNumber(String automatNumber) {
        this.automatNumber = automatNumber;
        return this;
    }

    public RegistrationData setQRCodeURL(String qrCodeURL) {
        this.qrCodeURL = qrCodeURL;
        return this;
    }

    public String getQRCodeURL() {
        return qrCodeURL;
    }

    public String getFactoryNumber() {
        return factoryNumber;
    }

    public RegistrationData setFactoryNumber(String factoryNumber) {
        this.factoryNumber = factoryNumber;
        return this;
    }

    public OfdProvider getProvider() {
        return provider;
    }

    public RegistrationData setProvider(OfdProvider provider) {
        this.provider = provider;
        return this;
    }

    public String getKpp() {
        return kpp;
    }

    public RegistrationData setKpp(String kpp) {
        this.kpp = kpp;
        return this;
    }

    public FFDVersion getFfdVersion() {
        return ffdVersion;
    }

    public RegistrationData setFfdVersion(FFDVersion ffdVersion) {
        this.ffdVersion = ffdVersion;
        return this;
    }

    public boolean isUseMarkedGoods() {
        return useMarkedGoods;
    }

    public RegistrationData setUseMarkedGoods(boolean useMarkedGoods) {
        this.useMarkedGoods = useMarkedGoods;
        return this;
    }

    public boolean isUseLombard() {
        return useLombard;
    }

    public RegistrationData setUseLombard(boolean useLombard) {
        this.useLombard = useLombard;
        return this;
    }

    public boolean isUseInsurance() {
        return useInsurance;
    }

    public RegistrationData setUseInsurance(boolean useInsurance) {
        this.useInsurance = useInsurance;
        return this;
    }
}
