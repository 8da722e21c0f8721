/*
 * Immutable id and name pair for one state, built by SolnoniaBuisinessStateActivity from each
 * entry's id and name fields.
 */
package com.solnonia.minkspayaepslibrary;

/**
 * A state of the server's state list.
 */
public class StateListModel {

    public static class Data {
        private final int id;
        private final String name;

        public Data(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
