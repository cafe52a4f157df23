package elmevan.apps.autostampcamera.photostamp.utils;

import c.i.c.b_2;

/**
 * This class declares no members, so all behaviour comes from its superclass.
 */
public class GenericFileProvider extends b_2 {}
