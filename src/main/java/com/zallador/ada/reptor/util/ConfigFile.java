/*
 * Declares an empty public class with no fields or methods.
 */
package com.zallador.ada.reptor.util;

public class ConfigFile {
}
