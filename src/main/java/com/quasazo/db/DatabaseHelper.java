package com.quasazo.db;

/**
 * Holder type of the app's database instance. PartyPlayerApplication.initDatabase prepares the
 * database directory and creates the one instance; no table is used yet.
 */
public class DatabaseHelper {
}
