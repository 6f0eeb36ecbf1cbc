/*
 * Holds a cashier's name, tab number and INN, set through chained setters that return the same
 * instance. Both getDefault and getNullSafeName fall back to DEFAULT_NAME.
 */
package ru.cynelin.agent.common;

import org.apache.commons.lang3.StringUtils;

public class Cashier {

    public final static String DEFAULT_NAME = "Администратор";

    public static Cashier getDefault() {
        return new Cashier().setName(DEFAULT_NAME);
    }


    private String name;
    private String tabNum;
    private String inn;


    public String getName() {
        return name;
    }


    public String getTabNum() {
        return tabNum;
    }


    public Cashier setTabNum(String tabNum) {
        this.tabNum = tabNum;
        return this;
    }

    public Cashier setName(String name) {
        this.name = name;
        return this;
    }


    public String getInn() {
        return inn;
    }


    public Cashier setInn(String inn) {
        this.inn = inn;
        return this;
    }

    /**
     * Blank means null, empty or whitespace only, so "  " also yields DEFAULT_NAME.
     */
    String getNullSafeName() {
        return StringUtils.isBlank(this.name) ? Cashier.DEFAULT_NAME : this.name;
    }
}
