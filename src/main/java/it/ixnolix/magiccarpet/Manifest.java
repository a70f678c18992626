/*
 * Holds one permission name as a string constant, grouped under a nested class.
 */
package it.ixnolix.magiccarpet;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "it.ixnolix.magiccarpet.permission.C2D_MESSAGE";
    }
}
