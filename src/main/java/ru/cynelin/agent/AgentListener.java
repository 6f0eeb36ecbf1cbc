package ru.cynelin.agent;

import java.awt.TrayIcon;

import ru.cynelin.agent.fiscalprinter.LicenseInfo;

/**
 * Receives the agent's state changes; the tray GUI is the listener.
 */
public interface AgentListener {

    void kktConnected(String message, Boolean register);

    void connectToKktError(String message);

    void changeKktRegister(String message, boolean register);

    void kabinetRegistrationError(String message);

    void kabinetUnregistrationError(String message);

    void updateStatusChanged(String message, Boolean exists, TrayIcon.MessageType messageType);

    void kabinetStatusChanged(String message, TrayIcon.MessageType messageType);

    void networkStatusChanged(String message, boolean networkOk, TrayIcon.MessageType messageType);

    void showNotify(String message, TrayIcon.MessageType messageType);

    void showFNNotify(String fnNotify, TrayIcon.MessageType messageType);

    void kabinetConnectionChanged(String message, boolean ok);

    void updateConnectionChanged(String message, boolean ok, TrayIcon.MessageType messageType);

    void licenseNotify(LicenseInfo licenseInfo, String message, TrayIcon.MessageType messageType);

    void updateDownload(boolean inProgress);
}
