package com.garmerex.android.squeezectrl;

/**
 * Type of SqueezeCtrl.config; MenuManager only reads it into locals.
 */
public final class AppConfig {
}
