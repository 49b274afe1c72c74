/*
 * Declares an abstract class with no fields or methods.
 */
package site.synoria.gestures;

public abstract class EmptyBase {}
