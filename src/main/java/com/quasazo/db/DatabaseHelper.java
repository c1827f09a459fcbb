package com.quasazo.db;

/**
 * Holder type of the app's database instance. PartyPlayerApplication only prepares the database
 * directory; no table is used yet.
 */
public class DatabaseHelper {
}
