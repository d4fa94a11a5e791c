/*
 * Declares an empty class with no fields or methods.
 */
package com.zallador.ada.reptor.util;

public class SessionManager {
}
