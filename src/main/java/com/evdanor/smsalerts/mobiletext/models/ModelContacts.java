package com.evdanor.smsalerts.mobiletext.models;

/**
 * A phone contact as the contact picker lists it: display name and number.
 */
public class ModelContacts {

    private final String name;
    private final String number;

    /**
     * Both values are stored as given, so a null name or number from the cursor stays null.
     */
    public ModelContacts(String name, String number) {
        this.name = name;
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }
}
