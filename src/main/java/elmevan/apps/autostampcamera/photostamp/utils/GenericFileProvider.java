/*
 * Registers app files as shareable content URIs under this class's name.
 */
package elmevan.apps.autostampcamera.photostamp.utils;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {}
