/*
 * Mutable holder pairing a View with three integer ids in public fields.
 */
package com.quasazo.model;

import android.view.View;

public class Transition {
    public int enterTransition;
    public int exitTransition;
    public int transitionResource;
    public View view;
}
