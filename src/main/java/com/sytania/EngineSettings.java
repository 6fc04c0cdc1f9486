/*
 * The engine settings bean that AppServices registers; no code calls a member of it.
 */
package com.sytania;

public final class EngineSettings {
}
