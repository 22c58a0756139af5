/*
 * Holds a single private String field, android, with no accessors and only the default
 * constructor.
 */
package ml.lenali.kunko.models;

public class LenaTubeCreds {
    private String android;
}
