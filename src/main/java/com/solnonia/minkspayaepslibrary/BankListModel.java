/*
 * Immutable pair of id and bank name, one per entry of the bank list. SolnoniaBanksListsActivity
 * builds it from each entry's id and bank_name fields.
 */
package com.solnonia.minkspayaepslibrary;

/**
 * A bank of the server's bank list.
 */
public class BankListModel {

    public static class Data {
        private final int id;
        private final String bank_name;

        public Data(int id, String bank_name) {
            this.id = id;
            this.bank_name = bank_name;
        }

        public int getId() {
            return id;
        }

        public String getBank_name() {
            return bank_name;
        }
    }
}
