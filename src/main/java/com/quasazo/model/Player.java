/*
 * Plain holder for one player's values in public fields, with no parsing; the constructor zeroes
 * the id and owner flag, and every other field keeps the Java default of 0 or null.
 */
package com.quasazo.model;

public class Player {

    // ------------------------------------------------------------------------------------------------------------
    // HELPER CLASS TO TRANSPORT Player DATA
    // ------------------------------------------------------------------------------------------------------------
    public Player() {

        player_id = 0;
        player_is_owner = 0;
    }

    public int player_id;
    public int player_name;
    public String player_description;
    public int player_del;
    public String player_crypt_password;
    public String player_last_signal;
    public int player_vhost_name;

    public String player_image;

    public int player_is_owner;
}
