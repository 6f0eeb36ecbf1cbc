package ru.cynelin.agent.server.hub.domain.documents;

/**
 * Cashier of a registration document: name and INN.
 */
public class DocumentCashierData {
    private String name;
    private String inn;

    public DocumentCashierData() {
    }

    public DocumentCashierData(String name, String inn) {
        this.name = name;
        this.inn = inn;
    }

    public String getName() {
        return name;
    }

    public String getInn() {
        return inn;
    }
}
