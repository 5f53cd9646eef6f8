/*
 * Subclasses the support library FileProvider unchanged, giving the app its own provider class.
 */
package com.britero.HolaComoEstas;

import android.support.v4.content.FileProvider;

public class FileProviderWrapper extends FileProvider {
}
