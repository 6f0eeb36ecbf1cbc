/*
 * Serializable, mutable set of registration parameters built through setters that return this for
 * chaining. Collections start as empty sets, ffdVersion as FFD_v1_05 and the three use flags as
 * false. Setters store the given set itself and getters return the stored one, so caller and
 * object share it. equals compares eight fields and hashCode seven of them; neither looks at
 * ffdVersion, the use flags, the OISM settings or fnsURL.
 */
package ru.cynelin.agent.server.hub.domain.cash_info;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import ru.cynelin.agent.common.FFDVersion;
import ru.cynelin.agent.common.OfdProvider;
import ru.cynelin.agent.common.OfdSettings;
import ru.cynelin.agent.common.TaxMode;

public class KKTRegistrationInfo implements Serializable{
  /**
   * Fixed UID ties deserialization to this value; changing it makes earlier serialized instances
   * unreadable.
   */
  private static final long serialVersionUID = -1000L;

  private String registryNumber;
  /**
   * Empty EnumSet start means getTaxModes returns a non-null set until setTaxModes replaces it,
   * possibly with null.
   */
  private Set<TaxMode> taxModes = EnumSet.noneOf(TaxMode.class);
  private boolean autonomic;
  private String senderEmail;
  private OfdProvider ofdProvider;
  private Set<HubWorkMode> workMode = EnumSet.noneOf(HubWorkMode.class);
  /**
   * Plain HashSet, so duplicate agents are decided by HubAgent's equals and hashCode.
   */
  private Set<HubAgent> agents = new HashSet<>();
  private String automaticDeviceNumber;
  /**
   * Default used when setFfdVersion is never called.
   */
  private FFDVersion ffdVersion = FFDVersion.FFD_v1_05;
  /**
   * The three boxed flags start false, but their setters accept null, so the getters may return
   * null afterwards.
   */
  private Boolean useMarking = false;
  private Boolean useLombard = false;
  private Boolean useInsurance = false;
  private String oismHost;
  private Integer oismPort;
  /**
   * Stored raw; read it through getFnsURL, which supplies a default for blank values.
   */
  private String fnsURL;


  public KKTRegistrationInfo setSenderEmail(String senderEmail) {
    this.senderEmail = senderEmail;
    return this;
  }


  public String getSenderEmail() {
    return senderEmail;
  }

  public String getRegistryNumber()
  {
    return registryNumber;
  }

  public KKTRegistrationInfo setRegistryNumber(String registryNumber)
  {
    this.registryNumber = registryNumber;
    return this;
  }


  public Set<TaxMode> getTaxModes()
  {
    return taxModes;
  }

  public KKTRegistrationInfo setTaxModes(Set<TaxMode> taxModes)
  {
    this.taxModes = taxModes;
    return this;
  }

  public boolean isAutonomic()
  {
    return autonomic;
  }

  public KKTRegistrationInfo setAutonomic(boolean autonomic)
  {
    this.autonomic = autonomic;
    return this;
  }

  public OfdProvider getOfdProvider()
  {
    return ofdProvider;
  }

  public KKTRegistrationInfo setOfdProvider(OfdProvider ofdProvider)
  {
    this.ofdProvider = ofdProvider;
    return this;
  }

  public Set<HubWorkMode> getWorkMode()
  {
    return workMode;
  }

  public KKTRegistrationInfo setWorkMode(Set<HubWorkMode> workMode)
  {
    this.workMode = workMode;
    return this;
  }

  public Set<HubAgent> getAgents()
  {
    return agents;
  }

  public KKTRegistrationInfo setAgents(Set<HubAgent> agents)
  {
    this.agents = agents;
    return this;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    KKTRegistrationInfo that = (KKTRegistrationInfo) o;
    // Compares the primitive flag first, then the reference fields null-safely through
    // Objects.equals.
    return autonomic == that.autonomic &&
        Objects.equals(registryNumber, that.registryNumber) &&
        Objects.equals(taxModes, that.taxModes) &&
        Objects.equals(senderEmail, that.senderEmail) &&
        Objects.equals(ofdProvider, that.ofdProvider) &&
        Objects.equals(workMode, that.workMode) &&
        Objects.equals(agents, that.agents) &&
        Objects.equals(automaticDeviceNumber, that.automaticDeviceNumber);
  }

  @Override
  public int hashCode()
  {
    // Leaves out automaticDeviceNumber, which equals does check; equal objects still hash alike
    // because every hashed field is also compared.
    return Objects.hash(registryNumber, taxModes, autonomic, senderEmail, ofdProvider, workMode, agents);
  }

  public String getAutomaticDeviceNumber() {
    return automaticDeviceNumber;
  }

  public FFDVersion getFfdVersion() {
    return ffdVersion;
  }

  public KKTRegistrationInfo setFfdVersion(FFDVersion ffdVersion) {
    this.ffdVersion = ffdVersion;
    return this;
  }

  public Boolean getUseMarking()
  {
    return useMarking;
  }

  public KKTRegistrationInfo setUseMarking(Boolean useMarking)
  {
    this.useMarking = useMarking;
    return this;
  }

  public Boolean getUseLombard()
  {
    return useLombard;
  }

  public KKTRegistrationInfo setUseLombard(Boolean useLombard)
  {
    this.useLombard = useLombard;
    return this;
  }

  public Boolean getUseInsurance()
  {
    return useInsurance;
  }

  public KKTRegistrationInfo setUseInsurance(Boolean useInsurance)
  {
    this.useInsurance = useInsurance;
    return this;
  }

  public String getOismHost()
  {
    return oismHost;
  }

  public KKTRegistrationInfo setOismHost(String oismHost)
  {
    this.oismHost = oismHost;
    return this;
  }

  public Integer getOismPort()
  {
    return oismPort;
  }

  public KKTRegistrationInfo setOismPort(Integer oismPort)
  {
    this.oismPort = oismPort;
    return this;
  }

  public String getFnsURL() {
    // Null, empty or whitespace-only values fall back to OfdSettings.DEFAULT_FNS_URL, so after
    // setFnsURL of a blank string this returns the default rather than the blanks.
    return StringUtils.defaultIfBlank(fnsURL, OfdSettings.DEFAULT_FNS_URL);
  }

  public KKTRegistrationInfo setFnsURL(String fnsURL) {
    this.fnsURL = fnsURL;
    return this;
  }
}
