package biz.brarorex.pcng.util;

/**
 * Common base of the classes that start a program (and of BootConfig, which they all load first).
 * No locale setup is needed here on the JDK this is built for: its locale data is CLDR only, and
 * the application server moves a non-Gregorian default locale to the Gregorian calendar itself.
 */
public abstract class JreCompatibleLocaleApplication {
}
